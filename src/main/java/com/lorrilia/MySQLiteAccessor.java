/*
 * The applet exposes database operations to its caller and hands each one to a worker object
 * through threadCommunicator.invokeMethod, naming the target method by string.
 * getThreadCommunicatorClass supplies MySQLiteAccessorThread as that worker, so each string has to
 * match a public method there. Calls that return a boolean turn a null reply into false before
 * unboxing. Calls that return a String cast the reply directly, so a null reply comes back as
 * null. setDatabaseType has to succeed before the other calls, because the worker delegates them
 * to the accessor that call selects.
 */
package com.lorrilia;

public class MySQLiteAccessor extends JABApplet {

    public MySQLiteAccessor() {
        version = "01.001.0004";
    }
    @Override
    public void init() {
        super.init();
        System.out.println("MySQLiteAccessor Version:  01.001.004");
    }
    public boolean setDatabaseType(String databaseClassName) {
        Object objectreturn = this.threadCommunicator.invokeMethod("setDatabaseType", databaseClassName);
        
        // A null reply is mapped to false here so that the unboxing cast below cannot throw
        // NullPointerException; the other boolean wrappers follow the same pattern.
        if(objectreturn == null){
            return false;
        }
        return (Boolean) objectreturn;
    }
    public boolean connectToDatabase(String databaseName, String userName, String password, String connectionName, String externalIP, String databaseType) {
        // The target is the worker's connectToDatabaseExternal, not connectToDatabase, and all six
        // arguments are forwarded in the same order.
        Object objectreturn = this.threadCommunicator.invokeMethod("connectToDatabaseExternal", databaseName, userName, password, connectionName, externalIP, databaseType);
        
        if(objectreturn == null){
            return false;
        }
        return (Boolean) objectreturn;
    }
    public boolean connectToDatabase(String databaseName, String userName, String password, String connectionName, String host) {
        // The worker's connectToDatabase takes a single data source, so only databaseName is sent;
        // userName, password, connectionName and host are not passed on.
        Object objectreturn = this.threadCommunicator.invokeMethod("connectToDatabase", databaseName);
        
        if(objectreturn == null){
            return false;
        }
        return (Boolean) objectreturn;
    }
    public String getIndexes(String tableName){
        return (String) this.threadCommunicator.invokeMethod("getIndexes", tableName);
    }
    public String getTableNames() {
        return (String) this.threadCommunicator.invokeMethod("getTableNames");
    }

    public String getColumnTypes(){
        return (String) this.threadCommunicator.invokeMethod("getColumnTypes");
    }

    public String executeBatch(String batch){
        return (String) this.threadCommunicator.invokeMethod("executeBatch", batch);
    }

    public String executeParameterizedStatement(String batch, String values){
        return (String) this.threadCommunicator.invokeMethod("executeParameterizedStatement", batch, values);
    }

    public String getVendor(){
        return (String) this.threadCommunicator.invokeMethod("getVendor");
    }

    public String executeStatement(String sql){
        return (String) this.threadCommunicator.invokeMethod("executeStatement", sql);
    }

    public boolean closeConnection(String databaseName, String connectionName) {
        Object objectreturn = this.threadCommunicator.invokeMethod("closeConnection", databaseName, connectionName);
        
        if(objectreturn == null){
            return false;
        }
        return (Boolean) objectreturn;
    }
    public void closeConnections() {
        // The worker's reply is discarded, so the caller gets no indication of whether closing
        // succeeded.
        this.threadCommunicator.invokeMethod("closeConnections");
    }
    public boolean switchToConnection(String connectionName) {
        Object objectreturn = this.threadCommunicator.invokeMethod("switchToConnection", connectionName);
        
        if(objectreturn == null){
            return false;
        }
        return (Boolean) objectreturn;
    }
    public boolean switchToDatabase(String databaseName) {
        Object objectreturn = this.threadCommunicator.invokeMethod("switchToDatabase", databaseName);
        
        if(objectreturn == null){
            return false;
        }
        return (Boolean) objectreturn;
    }
    public String currentDatabase() {
        return (String) this.threadCommunicator.invokeMethod("currentDatabase");
    }

    public String getErrorMessage(){
        return (String) this.threadCommunicator.invokeMethod("getErrorMessage");
    }

    @Override
    Class getThreadCommunicatorClass() {
        return MySQLiteAccessorThread.class;
    }
}
