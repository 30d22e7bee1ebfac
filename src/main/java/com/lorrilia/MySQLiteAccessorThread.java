/*
 * The worker keeps the currently selected IDatabaseAccessor and carries out the calls the applet
 * forwards by name. setDatabaseType loads a class from the dblib package by reflection and caches
 * one instance per type name, so switching back to a type reuses the same object and its state.
 * Almost every other method delegates straight to that accessor, so a type must be selected first.
 * connectToDatabase also validates the file name and places the file under a SQLiteDatabases
 * folder in a sandbox. errorMessage holds the reason a name check failed, for getErrorMessage to
 * report.
 */
package com.lorrilia;

import ThreadCommunication.DBThread;

import dblib.IDatabaseAccessor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MySQLiteAccessorThread extends DBThread {

    /**
     * The accessor is null until setDatabaseType succeeds; a failed selection leaves the previous
     * accessor in place.
     */
    private IDatabaseAccessor database;
    private String databaseClassName;
    /**
     * In this class only checkNameConvention assigns this field, and a later successful call does
     * not reset it.
     */
    public String errorMessage = "";
    /**
     * The key is the type name exactly as passed, giving one accessor instance per name.
     */
    private HashMap<String, IDatabaseAccessor> databaseObjectCache = new HashMap<String, IDatabaseAccessor>();
    protected IDatabaseAccessor getDatabase(){
        return database;
    }
    /**
     * Selects the accessor class in dblib by name, reusing a cached instance
     * when that type was already selected.
     *
     * @param databaseType simple class name inside the dblib package
     * @return true if the accessor could be selected
     */
    public Boolean setDatabaseType(String databaseType) {
        // This is assigned before the try block, so it holds the requested name even when loading
        // fails.
        databaseClassName = databaseType;
        try {
            if (databaseObjectCache.containsKey(databaseType)) {
                database = databaseObjectCache.get(databaseType);
            } else {
                // A type name X loads dblib.X, which needs a no-argument constructor; a class that
                // does not implement IDatabaseAccessor throws ClassCastException, which none of
                // the catch clauses handle.
                database = (IDatabaseAccessor) Class.forName("dblib." + databaseClassName).newInstance();
                // Only successfully created instances are cached, so a failed type is attempted
                // again on the next call.
                databaseObjectCache.put(databaseType, database);
            }
            return true;
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            // Error: violates access rules (if you don't call setAccessible) 
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            // Error: the name specifies no class 
            ex.printStackTrace();
        }
        // This is reached only after one of the three caught exceptions, whose stack trace has
        // already gone to standard error.
        return false;
    }

    /**
     * For example, "my_data2.db" passes; "my-data.db" fails at '-'; "a.b.db" fails at the second
     * dot; an empty string fails the suffix check.
     */
    public boolean checkNameConvention(String databaseName){
        boolean oneDecimal = false;
        if(!databaseName.endsWith(".db")){
            errorMessage = "Error: Database does not end in .db";
            return false;
        }
        proofLoop:
        for(int i = 0; i < databaseName.length(); i++){
            if(databaseName.charAt(i) >= 'a' && databaseName.charAt(i) <= 'z'){
                continue proofLoop;
            }
            if(databaseName.charAt(i) >= 'A' && databaseName.charAt(i) <= 'Z'){
                continue proofLoop;
            }
            if(databaseName.charAt(i) == '_'){
                continue proofLoop;
            }
            // Only the first dot is accepted. Because the name must end in ".db", any dot that
            // comes before the extension causes the extension's own dot to be rejected.
            if(databaseName.charAt(i) == '.' && !oneDecimal){
                oneDecimal = true;
                continue proofLoop;
            }
            if(databaseName.charAt(i) >= '0' && databaseName.charAt(i) <= '9'){
                continue proofLoop;
            }
            errorMessage = "Error: Database name does not follow proper convention - only letters and underscores are allowed.";
            return false;
            
        }
        return true;
    }
    
    
    
     /**
      * The value comes straight from System.getProperty, which returns null for a key that is not
      * set.
      */
     public String getSystemProperty(String key) {
        return System.getProperty(key);   
    }
    public Boolean connectToDatabaseExternal(String databaseName, String userName, String password, String connectionName, String externalIP, String databaseType) {
        // No name check or sandbox path is applied here; all six arguments go unchanged to the
        // selected accessor.
        return getDatabase().connectToDatabase(databaseName, userName, password, connectionName, externalIP, databaseType);
    }
    public Boolean connectToDatabase(String dataSource) {
        if(!checkNameConvention(dataSource)){
            return false;
        }
        DBFileSystemObject sandbox = new DBFileSystemObject();
        //Set Sandbox folder
        sandbox.init();
        String sqliteFolder = "SQLiteDatabases";
        // The folder is created only when it is missing, so repeated connects reuse it.
        if(!sandbox.folderExists(sqliteFolder)){
            sandbox.createFolder(sqliteFolder);
        }
        //Place the database file inside the sandbox folder
        dataSource = sandbox.getSandbox()+sqliteFolder+"/" + dataSource;
        // The full path is passed as the second argument, and the other four arguments are single
        // spaces.
        return getDatabase().connectToDatabase(" ", dataSource, " ", " ", " ");
    }

     /**
     * @return the errorMessage
     */
    public String getErrorMessage(){
        return errorMessage;
    }

    /**
     * An empty string is returned both when there is no current connection and when metadata
     * lookup fails. In the failure case the exception is logged at SEVERE level.
     */
    public String getVendor(){
        try {
            Connection conn = getDatabase().getCurrentConnection();
            if (conn == null) {
                return "";
            }
            DatabaseMetaData dbm = conn.getMetaData();
            return dbm.getDatabaseProductName();
        } catch (Exception ex) {
            Logger.getLogger(MySQLiteAccessorThread.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }
    public String getIndexes(String tableName) {
        return getDatabase().getIndexes(tableName);
    }

    public String getTableNames() {
        return getDatabase().getTableNames();
    }

    public String getColumnTypes() {
        return getDatabase().getColumnTypes();
    }

    public String executeBatch(String batch) {
        return getDatabase().executeBatch(batch);
    }
    
    public String executeParameterizedStatement(String batch, String values) {
        return getDatabase().executeParameterizedStatement(batch, values);
    }
    
    public String executeStatement(String sql) {
        return getDatabase().executeStatement(sql);
    }

    public Boolean closeConnection(String databaseName, String connectionName) {
        return getDatabase().closeConnection(databaseName, connectionName);
    }

    /**
     * Only the currently selected accessor is told to close; other accessors held in the cache are
     * not touched.
     */
    public void closeConnections() {
         getDatabase().closeConnections();
    }

    public Boolean switchToConnection(String connectionName) {
        return getDatabase().switchToConnection(connectionName);
    }
    public Boolean switchToDatabase(String databaseName) {
        return getDatabase().switchToDatabase(databaseName);
    }
    public String currentDatabase() {
        return getDatabase().currentDatabase();
    }
}
