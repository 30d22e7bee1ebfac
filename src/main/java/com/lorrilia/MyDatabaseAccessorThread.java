/*
 * Adds calls to the SQLite accessor worker: registering the computer, opening connections on a
 * named host, reading which columns auto-increment, and moving rows between connections. The
 * auto-increment checks read result-set metadata from an empty query on the current connection.
 * Row moves go one row at a time, copying each row to the target and only then deleting it from
 * the source.
 */
package com.lorrilia;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The work behind MyDatabaseAccessor's calls: MySQLiteAccessorThread's, with registration, direct
 * connections on a host, auto-increment checks and moving rows between two connections.
 */
public class MyDatabaseAccessorThread extends MySQLiteAccessorThread {

    /**
     * Set by isComputerRegistered and read by getLicenseByteArray, which therefore needs that call
     * first.
     */
    private JABRegistrationManager manager;

    public String isComputerRegistered() {
        manager = new JABRegistrationManager(getParentApplet());
        return manager.isComputerRegistered();
    }

    public String getLicenseByteArray() {
        return manager.getLicenseByteArray();
    }

    public Boolean connectToDatabaseExternal(String dataSource, String user, String password, String connectionId, String host) {
        // The same call under a second name, with the same argument order.
        return connectToDatabase(dataSource, user, password, connectionId, host);
    }

    /**
     * A direct connection of the selected type on that host.
     */
    public Boolean connectToDatabase(String dataSource, String user, String password, String connectionId, String host) {
        // The database object takes the host first, unlike this method's argument order.
        return getDatabase().connectToDatabase(host, dataSource, user, password, connectionId);
    }

    /**
     * The name of the table's auto-increment column, "" when it has none.
     */
    public String checkForAutoIncrementTable(String tableName) {
        ArrayList columns = getAutoIncrementColumns(tableName);
        // Answers the first auto-increment column in the table's column order; a table without
        // one, or a failed query, answers the empty string.
        return columns.isEmpty() ? "" : (String) columns.get(0);
    }

    public Boolean checkForAutoIncrementColumn(String tableName, String columnName) {
        return getAutoIncrementColumns(tableName).contains(columnName);
    }

    private ArrayList getAutoIncrementColumns(String tableName) {
        ArrayList columns = new ArrayList();
        try {
            // The always-false where clause returns no rows but still carries the column metadata.
            ResultSet rs = getDatabase().getCurrentConnection().createStatement()
                    .executeQuery("select * from " + tableName + " where 1=2");
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                if (md.isAutoIncrement(i)) {
                    columns.add(md.getColumnName(i));
                }
            }
            rs.close();
        } catch (SQLException ex) {
            // Errors are logged, and the list is returned as far as it was filled.
            Logger.getLogger(MyDatabaseAccessorThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        return columns;
    }

    /**
     * Moves the rows named in recordNumbers, {table: [record numbers]} keyed by each table's
     * &lt;table&gt;_rn column, from the source connection into the same table of the target
     * connection; true when every row moved.
     */
    public Boolean moveTableRns(String sourceFilePath, String sourceConnectionId, String targetFilePath,
            String targetConnectionId, String recordNumbers) {
        // The database object's simple class name serves as the connection type for both lookups.
        String type = getDatabase().getClass().getSimpleName();
        Object source = getDatabase().getConnection(type, sourceFilePath, sourceConnectionId);
        Object target = getDatabase().getConnection(type, targetFilePath, targetConnectionId);
        // A lookup that yields anything other than a JDBC connection, null included, fails the
        // move before any row is touched.
        if (!(source instanceof Connection) || !(target instanceof Connection)) {
            return false;
        }
        try {
            JSONObject tables = new JSONObject(recordNumbers);
            // Example: {"person": [3, 7]} moves person_rn 3, then 7. The first missing row or SQL
            // error stops the loop, rows already moved stay moved, and an empty object answers
            // true.
            for (String table : tables.keySet()) {
                JSONArray rns = tables.getJSONArray(table);
                for (int i = 0; i < rns.length(); i++) {
                    if (!moveRow((Connection) source, (Connection) target, table, rns.get(i).toString())) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            Logger.getLogger(MyDatabaseAccessorThread.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    private boolean moveRow(Connection source, Connection target, String table, String rn) throws SQLException {
        String key = table + "_rn";
        // The record number is bound as a string, whatever the key column's type.
        PreparedStatement select = source.prepareStatement("select * from " + table + " where " + key + " = ?");
        select.setString(1, rn);
        ResultSet rs = select.executeQuery();
        if (!rs.next()) {
            select.close();
            return false;
        }
        ResultSetMetaData md = rs.getMetaData();
        ArrayList columns = new ArrayList();
        ArrayList marks = new ArrayList();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            columns.add(md.getColumnName(i));
            marks.add("?");
        }
        // Every source column, key included, is inserted under the same name, so the target row
        // keeps its record number.
        PreparedStatement insert = target.prepareStatement("insert into " + table + " ("
                + StringUtil.join(columns, ",") + ") values (" + StringUtil.join(marks, ",") + ")");
        for (int i = 1; i <= md.getColumnCount(); i++) {
            insert.setObject(i, rs.getObject(i));
        }
        // Closing the select also closes its result set, so this comes only after every value has
        // been copied into the insert.
        select.close();
        insert.executeUpdate();
        insert.close();
        // The delete runs only after the insert succeeded; a failing insert throws before this,
        // leaving the source row in place.
        PreparedStatement delete = source.prepareStatement("delete from " + table + " where " + key + " = ?");
        delete.setString(1, rn);
        delete.executeUpdate();
        delete.close();
        return true;
    }
}
