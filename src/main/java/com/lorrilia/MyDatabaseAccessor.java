/*
 * Exposes database operations to the hosting page as applet methods. Nearly every public call
 * checks registration, and some also check license flags, before passing a method name and its
 * arguments to threadCommunicator.invokeMethod. Boolean calls mostly turn a null reply into false,
 * and string calls return the reply cast to String. The database type can be preset through the
 * databaseType applet parameter during init, and it still passes the same license gate as a direct
 * setDatabaseType call.
 */
package com.lorrilia;

public class MyDatabaseAccessor extends JABApplet {

    public MyDatabaseAccessor() {
        // Printed by start, so the console shows which build is running.
        version = "05.001.0053";
    }

    public void init() {
        super.init();
        // An absent parameter leaves the type untouched. A present one goes through
        // setDatabaseType, so an unlicensed or unknown name is silently ignored.
        String databaseTypeStr = getParameter("databaseType");
        if (databaseTypeStr != null) {
            setDatabaseType(databaseTypeStr);
        }
    }

    /**
     * Each isXEnabled method returns false for an unregistered copy without reading any flag.
     * Otherwise it accepts only the exact string "1" at one license position: 4 here, and 0 to 3
     * for SQLite, ODBC, MySQL and SQL Server below.
     */
    public boolean isJABDatabaseServiceEnabled() {
        if (!getRegistered()) return false;
        String jabDatabaseServiceFlag = getLicenseByte(4);
        return jabDatabaseServiceFlag.equals("1");
    }

    public boolean isSQLiteEnabled() {
        if (!getRegistered()) return false;
        String sqliteEnabledFlag = getLicenseByte(0);
        return sqliteEnabledFlag.equals("1");
    }

    public boolean isODBCEnabled() {
        if (!getRegistered()) return false;
        String odbcEnabledFlag = getLicenseByte(1);
        return odbcEnabledFlag.equals("1");
    }

    public boolean isMySQLEnabled() {
        if (!getRegistered()) return false;
        String mysqlEnabledFlag = getLicenseByte(2);
        return mysqlEnabledFlag.equals("1");
    }

    public boolean isSQLServerEnabled() {
        if (!getRegistered()) return false;
        String sqlserverEnabledFlag = getLicenseByte(3);
        return sqlserverEnabledFlag.equals("1");
    }

    public boolean isSybaseEnabled() {
        if (!getRegistered()) return false;
        return false;
    }

    public void start() {
        System.out.println("MyDatabaseAccessor version: " + version);
    }

    /**
     * Each name is trimmed and lowercased before matching, so " MySQL " selects isMySQLEnabled.
     * Any other name, including an empty one, yields false.
     */
    private boolean isDatabaseTypeEnabled(String databaseType) {
        if (databaseType.trim().toLowerCase().equals("sqlite")) {
            return isSQLiteEnabled();
        }
        if (databaseType.trim().toLowerCase().equals("odbc")) {
            return isODBCEnabled();
        }
        if (databaseType.trim().toLowerCase().equals("mysql")) {
            return isMySQLEnabled();
        }
        if (databaseType.trim().toLowerCase().equals("sqlserver")) {
            return isSQLServerEnabled();
        }
        if (databaseType.trim().toLowerCase().equals("sybase")) {
            return isSybaseEnabled();
        }
        return false;
    }

    public boolean setDatabaseType(String className) {
        // The license check comes first, so a refused type never reaches the worker.
        if (!isDatabaseTypeEnabled(className)) return false;
        Object result = threadCommunicator.invokeMethod("setDatabaseType", className);
        // A missing reply counts as failure rather than being cast.
        if (result == null) return false;
        return (Boolean) result;
    }

    public boolean connectToDatabase(String dataSource, String user, String password, String connectionId, String externalIP, String databaseType) {
        if (!getRegistered()) return false;
        Object result;
        if (!isJABDatabaseServiceEnabled()) {
            result = threadCommunicator.invokeMethod("connectToDatabaseExternal", dataSource, user, password, connectionId, "127.0.0.1");
        } else {
            result = threadCommunicator.invokeMethod("connectToDatabaseExternal", dataSource, user, password, connectionId, externalIP, databaseType);
        }
        if (result == null) return false;
        return (Boolean) result;
    }

    public boolean connectToDatabase(String dataSource, String user, String password, String connectionId, String host) {
        if (!getRegistered()) return false;
        // This overload needs license position 5 set to "1". It calls the worker's
        // connectToDatabase rather than connectToDatabaseExternal.
        String jabCommunityProSwtEnabledFlag = getLicenseByte(5);
        if (!jabCommunityProSwtEnabledFlag.equals("1")) {
            System.out.println("Your version of JAB does not support this feature.");
            return false;
        }
        Object result = threadCommunicator.invokeMethod("connectToDatabase", dataSource, user, password, connectionId, host);
        if (result == null) return false;
        return (Boolean) result;
    }

    public String getErrorMessage() {
        // This is the only call here with no registration check, so an error text can be read even
        // when the copy is unregistered.
        return (String) threadCommunicator.invokeMethod("getErrorMessage");
    }

    public String getIndexes(String tableName) {
        // The string getters return null when unregistered, so a null result may also come from a
        // null worker reply.
        if (!getRegistered()) return null;
        return (String) threadCommunicator.invokeMethod("getIndexes", tableName);
    }

    public String getTableNames() {
        if (!getRegistered()) return null;
        return (String) threadCommunicator.invokeMethod("getTableNames");
    }

    public String getColumnTypes() {
        if (!getRegistered()) return null;
        return (String) threadCommunicator.invokeMethod("getColumnTypes");
    }

    public String executeBatch(String commandList) {
        if (!getRegistered()) return null;
        return (String) threadCommunicator.invokeMethod("executeBatch", commandList);
    }

    public String executeParameterizedStatement(String command, String parameters) {
        if (!getRegistered()) return null;
        return (String) threadCommunicator.invokeMethod("executeParameterizedStatement", command, parameters);
    }

    public String getVendor() {
        if (!getRegistered()) return null;
        return (String) threadCommunicator.invokeMethod("getVendor");
    }

    public String executeStatement(String command) {
        if (!getRegistered()) return null;
        return (String) threadCommunicator.invokeMethod("executeStatement", command);
    }

    public boolean closeConnection(String databaseFilePath, String connectionId) {
        if (!getRegistered()) return false;
        Object result = threadCommunicator.invokeMethod("closeConnection", databaseFilePath, connectionId);
        if (result == null) return false;
        return (Boolean) result;
    }

    public void closeConnections() {
        if (!getRegistered()) return;
        // The reply is discarded, and callers get no success indication.
        threadCommunicator.invokeMethod("closeConnections");
    }

    public boolean switchToConnection(String connectionId) {
        if (!getRegistered()) return false;
        Object result = threadCommunicator.invokeMethod("switchToConnection", connectionId);
        if (result == null) return false;
        return (Boolean) result;
    }

    public boolean switchToDatabase(String databaseFilePath) {
        if (!getRegistered()) return false;
        Object result = threadCommunicator.invokeMethod("switchToDatabase", databaseFilePath);
        if (result == null) return false;
        return (Boolean) result;
    }

    public String currentDatabase() {
        if (!getRegistered()) return null;
        return (String) threadCommunicator.invokeMethod("currentDatabase");
    }

    public String checkAutoIncrement(String tableName) {
        if (!getRegistered()) return null;
        String checkAutoIncrement = (String) threadCommunicator.invokeMethod("checkForAutoIncrementTable", tableName);
        // Returns null when unregistered or when the worker replies with an empty string. For
        // example, a reply of "" becomes null, while a reply of "id" is returned as is.
        return (!checkAutoIncrement.equals("") ? checkAutoIncrement : null);
    }

    public boolean checkAutoIncrement(String tableName, String columnName) {
        if (!getRegistered()) return false;
        // The reply is cast straight to Boolean, with no null-to-false step as in
        // switchToConnection.
        return (Boolean) threadCommunicator.invokeMethod("checkForAutoIncrementColumn", tableName, columnName);
    }

    public boolean moveTableRns(String sourceFilePath, String sourceConnectionId, String targetFilePath, String targetConnectionId, String recordNumbers) {
        if (!getRegistered()) return false;
        // recordNumbers is forwarded as a single string, together with source and target file
        // paths and connection ids.
        return (Boolean) threadCommunicator.invokeMethod("moveTableRns", sourceFilePath, sourceConnectionId, targetFilePath, targetConnectionId, recordNumbers);
    }

    /**
     * This package-private hook returns MyDatabaseAccessorThread as the thread-communicator class
     * for this applet.
     */
    Class getThreadCommunicatorClass() {
        return MyDatabaseAccessorThread.class;
    }
}
