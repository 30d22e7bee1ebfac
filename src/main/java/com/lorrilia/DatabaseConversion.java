/*
 * Copies tables, indexes and rows from one JDBC database to another, possibly of a different
 * product. start opens two source connections (one for reads, one for metadata) and a target
 * connection with auto-commit off. It resolves an ODBC type key to Sybase or SQL Server by product
 * name and builds the column converter from the resolved keys. createTables then issues one CREATE
 * TABLE per source table and recreates its indexes, and moveData streams each table's rows into
 * prepared INSERTs while a Swing window shows progress. All target work is committed once at the
 * end. The fields total_tables and current_table tie table creation, SQLite index replay and the
 * progress labels together.
 */
package com.lorrilia;

import lorrilia.ArrayUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DatabaseConversion
{

    /**
     * Connection settings for both sides. sourceType and targetType start as the caller's key
     * strings and are overwritten by getColumnTypeKey once each connection is open.
     */
    private String sourceName;
    private String sourceUser;
    private String sourcePassword;
    private String sourceType;
    private String targetName;
    private String targetUser;
    private String targetPassword;
    private String targetType;
    /**
     * Type keys for the static maps below. Lookups use HashMap equality, so a caller must pass
     * these exact, case-sensitive strings; any other value finds no driver and no URL.
     */
    private static final String SQLITE = "SQLite";
    private static final String MYSQL = "MySQL";
    private static final String SYBASE = "Sybase";
    private static final String SQLSERVER = "SQLServer";
    private static final String ODBC = "ODBC";
    /**
     * Built once when the class is initialised. The compile-time constant keys are usable here
     * because the static factory methods read only those constants.
     */
    private static final HashMap driverMap = getDriverMap();
    /**
     * Two-level map: source key, then target key, then a map from source type name to target type
     * name. getColumnTypeMap(String, String) reads it and falls back to an empty map.
     */
    private static final HashMap columnTypeMap = getColumnTypeMap();
    private static final HashMap autoIncrementMap = getAutoIncrementMap();
    /**
     * Progress state shared by createTables, getIndexMap and moveData. The fields are volatile, so
     * any thread reading them sees the latest write.
     */
    private volatile boolean finished;
    private volatile int total_tables;
    private volatile int current_table;
    private volatile int total_rows;
    /**
     * The frame is created with the object but stays empty and hidden until
     * ProgressBarConstruction fills and shows it.
     */
    private JFrame frame = new JFrame();
    private JPanel topPanel;
    private JLabel total_tables_label;
    private JLabel current_table_label;
    private JLabel rows_label;
    /**
     * Assigned in start only after both connections have resolved their type keys;
     * getCreateTableSQL depends on it.
     */
    private DatabaseColumnConversion dbColumnConversion;

    private static HashMap getAutoIncrementMap()
    {
        HashMap map = new HashMap();
        map.put(SQLITE, getSQLiteColumnTypeMap());
        map.put(MYSQL, new HashMap());
        map.put(SYBASE, new HashMap());
        return map;
    }

    /**
     * Example: with source key MySQL and target key SQLite, the inner map sends "varchar" to
     * "text" and "bigint" to "integer".
     */
    private static HashMap getColumnTypeMap()
    {
        HashMap map = new HashMap();
        map.put(SQLITE, getSQLiteColumnTypeMap());
        map.put(MYSQL, getMySQLColumnTypeMap());
        map.put(SYBASE, getSybaseColumnTypeMap());
        return map;
    }

    /**
     * An ODBC target reuses the SQL Server mapping, so an ODBC key left unresolved still gets SQL
     * Server type names for MySQL sources.
     */
    private static HashMap getMySQLColumnTypeMap()
    {
        HashMap map = new HashMap();
        map.put(SQLITE, getMySQLToSQLiteColumnMap());
        map.put(MYSQL, getMySQLToMySQLColumnMap());
        map.put(SQLSERVER, getMySQLToSQLServerColumnMap());
        map.put(ODBC, getMySQLToSQLServerColumnMap());
        return map;
    }

    /**
     * An empty inner map means every Sybase type name passes to a SQLite target unchanged.
     */
    private static HashMap getSybaseColumnTypeMap()
    {
        HashMap map = new HashMap();
        map.put(SQLITE, new HashMap());
        map.put(MYSQL, getSybaseToMySQLColumnMap());
        return map;
    }

    private static HashMap getSQLiteColumnTypeMap()
    {
        HashMap map = new HashMap();
        map.put(MYSQL, new HashMap());
        map.put(SQLITE, new HashMap());
        map.put(SYBASE, getSQLiteToSybaseColumnMap());
        return map;
    }

    /**
     * Keys are lowercase type names and mapColumnType matches them exactly, so "VARCHAR" or
     * "int(11)" would find no entry.
     */
    private static HashMap getMySQLToSQLiteColumnMap()
    {
        HashMap map = new HashMap();
        map.put("varchar", "text");
        map.put("bigint", "integer");
        map.put("int", "integer");
        map.put("int unsigned", "integer");
        map.put("integer unsigned", "integer");
        map.put("bigint unsigned", "integer");
        map.put("tinyint unsigned", "integer");
        map.put("char", "text");
        return map;
    }

    /**
     * Even when both sides are MySQL, several types are rewritten: varchar widens to mediumtext,
     * char becomes a fixed char(100), and the bigint variants narrow to int.
     */
    private static HashMap getMySQLToMySQLColumnMap()
    {
        HashMap map = new HashMap();
        map.put("varchar", "mediumtext");
        map.put("char", "char(100)");
        map.put("bigint", "int");
        map.put("bigint unsigned", "int");
        map.put("int", "int");
        map.put("tinyint unsigned", "int");
        map.put("int unsigned", "int");
        return map;
    }

    private static HashMap getMySQLToSQLServerColumnMap()
    {
        HashMap map = new HashMap();
        map.put("longblob", "varbinary(max)");
        map.put("varchar", "varchar(max)");
        map.put("char", "char(100)");
        map.put("int unsigned", "int");
        map.put("tinyint unsigned", "int");
        map.put("tinyint", "int");
        map.put("bigint", "bigint");
        map.put("bigint unsigned", "bigint");
        return map;
    }

    private static HashMap getSybaseToMySQLColumnMap()
    {
        HashMap map = new HashMap();
        map.put("long binary", "longblob");
        map.put("unsigned int", "bigint");
        map.put("numeric", "bigint");
        return map;
    }

    private static HashMap getSQLiteToSybaseColumnMap()
    {
        HashMap map = new HashMap();
        map.put("blob", "long binary");
        map.put("integer", "bigint");
        return map;
    }

    private static HashMap getUrlMap(String host)
    {
        HashMap map = new HashMap();
        map.put(SQLITE, "jdbc:sqlite:");
        map.put(MYSQL, "jdbc:mysql://" + host + "/");
        map.put(SYBASE, "jdbc:odbc:");
        map.put(SQLSERVER, "jdbc:sqlserver://" + host + ";databaseName=");
        map.put(ODBC, "jdbc:odbc:");
        return map;
    }

    /**
     * getConnection loads this class by name before connecting. The Sybase and ODBC keys share the
     * JDBC-ODBC bridge driver.
     */
    private static HashMap getDriverMap()
    {
        HashMap map = new HashMap();
        map.put(SQLITE, "org.sqlite.JDBC");
        map.put(MYSQL, "com.mysql.jdbc.Driver");
        map.put(SYBASE, "sun.jdbc.odbc.JdbcOdbcDriver");
        map.put(SQLSERVER, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        map.put(ODBC, "sun.jdbc.odbc.JdbcOdbcDriver");
        return map;
    }
    /**
     * When false, start creates tables and indexes but copies no rows. The field has package
     * access, so only code in this package can change it.
     */
    boolean moveData = true;
    /**
     * Only the ten-argument constructor replaces these localhost defaults.
     */
    private String sourceHost = "localhost";
    private String targetHost = "localhost";
    private Connection sourceConnection;
    private Connection targetConnection;
    /**
     * getPrimaryKeyColumn runs its metadata queries here, not on sourceConnection. This matters
     * for a MySQL source, whose streaming result set in moveDataForTable allows no other query on
     * its own connection until it is closed.
     */
    private Connection metaConnection;

    public DatabaseConversion(String sourceHost, String sourceName, String sourceUser, String sourcePassword, String sourceType,
            String targetHost, String targetName, String targetUser, String targetPassword, String targetType)
    {
        this.sourceHost = sourceHost;
        this.sourceName = sourceName;
        this.sourceUser = sourceUser;
        this.sourcePassword = sourcePassword;
        this.sourceType = sourceType;
        this.targetHost = targetHost;
        this.targetName = targetName;
        this.targetUser = targetUser;
        this.targetPassword = targetPassword;
        this.targetType = targetType;

    }

    /**
     * Leaves both hosts at "localhost", which matters only for the MySQL and SQL Server URLs.
     */
    public DatabaseConversion(String sourceName, String sourceUser, String sourcePassword, String sourceType, String targetName, String targetUser, String targetPassword, String targetType)
    {
        this.sourceName = sourceName;
        this.sourceUser = sourceUser;
        this.sourcePassword = sourcePassword;
        this.sourceType = sourceType;
        this.targetName = targetName;
        this.targetUser = targetUser;
        this.targetPassword = targetPassword;
        this.targetType = targetType;
    }

    /**
     * Returns null for an unknown key. Class.forName(null) then throws NullPointerException, which
     * setupSourceConnection does not catch, so the exception reaches start's catch-all and start
     * returns false.
     */
    String getDriver(String type)
    {
        if (driverMap.containsKey(type))
        {
            return (String) driverMap.get(type);
        }

        return null;
    }

    /**
     * Rebuilds the URL map on each call because the host is baked into the prefixes. An unknown
     * key yields null.
     */
    String getUrl(String host, String type, String datasource)
    {
        if (getUrlMap(host).containsKey(type))
        {
            return getUrlMap(host).get(type) + datasource;
        }

        return null;
    }

    /**
     * Supplies the keyword that getCreateTableSQL appends after PRIMARY KEY. Any target that is
     * neither MySQL nor SQL Server gets SQLite's AUTOINCREMENT.
     */
    private String getAutoIncrement(Connection conn)
    {
        if (isMySQL(conn))
        {
            return "AUTO_INCREMENT";
        }
        if (isSQLServer(conn))
        {
            return "IDENTITY(1,1)";
        }

        return "AUTOINCREMENT";
    }

    /**
     * Matches the whole product name in lowercase, not a substring. A metadata failure is logged
     * and counts as not Sybase.
     */
    private boolean isConnectionSybase(Connection conn)
    {
        try
        {
            DatabaseMetaData meta = conn.getMetaData();

            String productName = meta.getDatabaseProductName();

            return productName.toLowerCase().equals("adaptive server anywhere");
        }
        catch (SQLException ex)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * The substring test accepts both the spaced and unspaced spellings of the product name.
     */
    private boolean isSQLServer(Connection conn)
    {
        try
        {
            DatabaseMetaData meta = conn.getMetaData();

            String productName = meta.getDatabaseProductName();

            return productName.toLowerCase().contains("sql server") || productName.toLowerCase().contains("sqlserver");
        }
        catch (SQLException ex)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * Runs a temporary connection option statement on each Sybase connection. A failure is only
     * logged, so getConnection still returns the connection.
     */
    void authenticateSybase(Connection conn)
    {
        try
        {
            String authString = "SET TEMPORARY OPTION CONNECTION_AUTHENTICATION='Company=Example Company;Application=ExampleApp;Signature=SIGNATURE_PLACEHOLDER'";
            Statement statement = conn.createStatement();

            statement.execute(authString);
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Driver and URL come from the unresolved type key. Exceptions from loading the driver or
     * connecting go to the caller; only the Sybase step swallows its own errors.
     */
    Connection getConnection(String host, String datasource, String user, String password, String type)
            throws ClassNotFoundException, SQLException
    {

        Class.forName(getDriver(type));

        Connection conn = DriverManager.getConnection(getUrl(host, type, datasource), user, password);

        if (isConnectionSybase(conn))
        {
            authenticateSybase(conn);
        }

        return conn;
    }

    /**
     * Both source connections use the same settings. The type key is resolved after connecting
     * because getColumnTypeKey inspects the live connection's product name.
     */
    boolean setupSourceConnection()
    {
        try
        {
            sourceConnection = getConnection(sourceHost, sourceName, sourceUser, sourcePassword, sourceType);
            metaConnection = getConnection(sourceHost, sourceName, sourceUser, sourcePassword, sourceType);
            sourceType = getColumnTypeKey(sourceType, sourceConnection);

            return true;
        }
        catch (ClassNotFoundException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    boolean setupTargetConnection()
    {
        try
        {
            targetConnection = getConnection(targetHost, targetName, targetUser, targetPassword, targetType);
            // With auto-commit off, every CREATE TABLE, CREATE INDEX and INSERT stays pending
            // until commitTarget or rollbackTarget in start. This holds only where the target
            // keeps DDL inside transactions.
            targetConnection.setAutoCommit(false);
            targetType = getColumnTypeKey(targetType, targetConnection);

            return true;
        }
        catch (ClassNotFoundException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * The source is opened first; if it fails, no target connection is attempted.
     */
    boolean setupConnections()
    {
        System.out.println("Setting up source connection.");

        if (!setupSourceConnection())
        {
            return false;
        }

        System.out.println("Finished setting up source connection.");

        System.out.println("Setting up target connection.");

        if (!setupTargetConnection())
        {
            return false;
        }

        System.out.println("Finished setting up target connection.");

        return true;
    }

    /**
     * A rollback error is only logged, so start still returns false with whatever the target kept.
     */
    void rollbackTarget()
    {
        try
        {
            targetConnection.rollback();
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    boolean commitTarget()
    {
        try
        {
            targetConnection.commit();
            return true;
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * A substring match on the lowercase product name, so any product name containing "mysql"
     * counts.
     */
    boolean isMySQL(Connection conn)
    {
        try
        {
            DatabaseMetaData meta = conn.getMetaData();

            String productName = meta.getDatabaseProductName();

            return productName.toLowerCase().contains("mysql");
        }
        catch (SQLException ex)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * MySQL gets the plain "begin" form; every other target gets "begin transaction".
     */
    String getBeginTransactionStatement(Connection conn)
    {
        if (isMySQL(conn))
        {
            return "begin";
        }

        return "begin transaction";
    }

    boolean beginTransactionTarget()
    {
        try
        {
            String begin = getBeginTransactionStatement(targetConnection);
            targetConnection.createStatement().execute(begin);

            return true;
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * Returns a map from index name to column name to {"position", "isAsc", "isUnique"}.
     * Primary-key indexes are left out because CREATE TABLE already declares the key. The branch
     * is chosen by the resolved sourceType.
     */
    HashMap<String, HashMap> getIndexMap(Connection connection, String table) throws SQLException
    {

        // The MySQL branch asks getIndexInfo for every index, not only unique ones, with
        // approximate statistics allowed. Each result row describes one column of one index, so
        // the same index name appears once per column.
        if (sourceType.equals(MYSQL))
        {
            ResultSet indexRS = connection.getMetaData().getIndexInfo(connection.getCatalog(), null, table, false, true);
            HashMap<String, HashMap> indexMap = new HashMap<String, HashMap>();
            System.out.println("tableIndexClustered = 1");
            System.out.println("tableIndexHashed = 2");
            System.out.println("tableIndexOther = 3");
            System.out.println("tableIndexStatistic = 0");
            int index_no = 0;

            while (indexRS.next())
            {
                index_no++;

                String indexName = indexRS.getString("INDEX_NAME");
                String indexType = indexRS.getString("TYPE");
                System.out.println("Index: " + indexName + ".  Index type: " + indexType);

                // MySQL reports the primary-key index under the name PRIMARY. The test trims and
                // lowercases the name before comparing.
                if (indexName.toLowerCase().trim().equals("primary"))
                {
                    continue;
                }

                if (!indexMap.containsKey(indexName))
                {
                    indexMap.put(indexName, new HashMap());
                }

                String columnName = indexRS.getString("COLUMN_NAME");

                // Each column entry stores its position as a Short, isAsc as true when ASC_OR_DESC
                // is "A", and isUnique as the inverse of NON_UNIQUE. A second row for the same
                // index and column overwrites these values.
                if (!indexMap.get(indexName).containsKey(columnName))
                {
                    indexMap.get(indexName).put(columnName, new HashMap());
                }

                ((HashMap) indexMap.get(indexName).get(columnName)).put("position", indexRS.getShort("ORDINAL_POSITION"));
                ((HashMap) indexMap.get(indexName).get(columnName)).put("isAsc", indexRS.getString("ASC_OR_DESC").equals("A"));
                ((HashMap) indexMap.get(indexName).get(columnName)).put("isUnique", !indexRS.getBoolean("NON_UNIQUE"));
            }

            indexRS.close();
            return indexMap;
        }

        // The SQL Server branch queries sourceConnection directly, whatever connection is passed
        // in.
        if (sourceType.equals(SQLSERVER))
        {
            // Index columns of the table from the SQL Server catalog views; the index type is not selected
            PreparedStatement stmt = sourceConnection.prepareStatement("SELECT sys.tables.name as table_name, sys.columns.name as column_name, "
                    + "sys.indexes.name as index_name,"
                    + "sys.indexes.is_unique, sys.indexes.is_primary_key, sys.index_columns.is_descending_key, "
                    + "sys.index_columns.key_ordinal "
                    + "FROM sys.tables, sys.indexes, sys.index_columns, sys.columns "
                    + "WHERE (sys.tables.object_id = sys.indexes.object_id "
                    + "AND sys.tables.object_id = sys.index_columns.object_id "
                    + "AND sys.tables.object_id = sys.columns.object_id "
                    + "AND sys.indexes.index_id = sys.index_columns.index_id "
                    + "AND sys.index_columns.column_id = sys.columns.column_id) AND sys.tables.name = ?");
            stmt.setString(1, table);
            ResultSet indexRS = stmt.executeQuery();

            HashMap<String, HashMap> indexMap = new HashMap<String, HashMap>();

            while (indexRS.next())
            {
                // Columns are read by position: 2 is the column name, 3 the index name, 4
                // is_unique, 5 is_primary_key, 6 is_descending_key and 7 key_ordinal.
                String indexName = indexRS.getString(3);
                System.out.println("Creating index " + indexName);

                // The primary-key index is skipped.
                if (indexRS.getBoolean(5))
                {
                    continue;
                }

                if (!indexMap.containsKey(indexName))
                {
                    indexMap.put(indexName, new HashMap());
                }

                String columnName = indexRS.getString(2);

                if (!indexMap.get(indexName).containsKey(columnName))
                {
                    indexMap.get(indexName).put(columnName, new HashMap());
                }
                // Any is_descending_key text other than "0" makes the column descending.
                String descending = indexRS.getString(6);
                boolean asc;
                if (descending.equals("0"))
                {
                    asc = true;
                }
                else
                {
                    asc = false;
                }


                String pos = indexRS.getString(7);
                // key_ordinal is parsed as an int. A NumberFormatException here is not an
                // SQLException, so createIndexes does not catch it and it reaches start's
                // catch-all.
                int position = Integer.parseInt(pos);
                ((HashMap) indexMap.get(indexName).get(columnName)).put("position", position);
                ((HashMap) indexMap.get(indexName).get(columnName)).put("isAsc", asc);
                ((HashMap) indexMap.get(indexName).get(columnName)).put("isUnique", indexRS.getBoolean(4));
            }

            indexRS.close();
            stmt.close();
            return indexMap;
        }

        // Otherwise the stored SQLite index statements are replayed on the target once the last table exists
        if (current_table == this.total_tables)
        {
            // This holds only when current_table equals total_tables, which in createTables is
            // the creation of the last table in the SQLite loop. The empty map returned below
            // means createIndexes adds nothing further for that table.
            Statement stmt = sourceConnection.createStatement();
            // sqlite_master lists the index statements of every table in the source, so replaying
            // them once, during the last table, creates each index a single time and only after
            // all tables it refers to exist.
            ResultSet indexRS = stmt.executeQuery("SELECT sql FROM sqlite_master WHERE type = 'index'");

            while (indexRS.next())
            {
                // Indexes SQLite made for a UNIQUE or non-integer PRIMARY KEY constraint have no
                // statement.
                if (indexRS.getString(1) == null)
                {
                    continue;
                }
                // Each stored statement runs verbatim on the target, so the target must accept
                // SQLite's CREATE INDEX syntax. One failing statement throws SQLException and
                // fails the last table.
                stmt = targetConnection.createStatement();
                stmt.execute(indexRS.getString(1));
                System.out.println("Creating indexes");
            }

            stmt.close();
            indexRS.close();
        }

        // Only the SQLite path, and any source type other than MySQL or SQL Server, reaches this
        // line, so those types always return an empty map.
        HashMap<String, HashMap> indexMap = new HashMap<String, HashMap>();
        return indexMap;
    }

    /**
     * Issues one CREATE INDEX per index name, in HashMap order. The first failing statement stops
     * the loop and returns false, and the indexes not yet issued are not created.
     */
    boolean createIndexes(String table)
    {
        try
        {
            HashMap<String, HashMap> indexMap = getIndexMap(sourceConnection, table);
            Set indexNames = indexMap.keySet();
            Iterator indexIterator = indexNames.iterator();

            while (indexIterator.hasNext())
            {
                String indexName = (String) indexIterator.next();
                String sql = getIndexSQL(indexName, table, indexMap.get(indexName));

                Logger.getLogger(DatabaseConversion.class.getName()).log(Level.INFO, null, sql);

                Statement statement = targetConnection.createStatement();
                statement.execute(sql);
                statement.close();
            }

            return true;
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * Builds "create index <name> on <table>(a ASC , b DESC)", or "create unique index ..." for a
     * unique index. Columns appear in the order of their stored position, and names are unquoted.
     */
    String getIndexSQL(String indexName, String tableName, HashMap<String, HashMap> indexMap)
    {
        // Uniqueness is read from whichever column entry the map yields first. This is enough
        // because both branches of getIndexMap copy one per-index flag into every column. The map
        // is never empty, since getIndexMap adds a column whenever it adds an index.
        boolean unique = Boolean.TRUE.equals(indexMap.values().iterator().next().get("isUnique"));
        String indexSQL = "create " + (unique ? "unique " : "") + "index " + indexName + " on " + tableName;
        ArrayList<String> columnSet = new ArrayList<String>(indexMap.keySet());
        // The cast to Number accepts both the Short stored by the MySQL branch and the Integer
        // stored by the SQL Server branch. Example: entries b at position 2 and a at position 1
        // are emitted as "a ASC" then "b DESC".
        columnSet.sort(Comparator.comparingInt(
                column -> ((Number) indexMap.get(column).get("position")).intValue()));
        ArrayList columnsOrdered = new ArrayList();
        Iterator columnIterator = columnSet.iterator();

        while (columnIterator.hasNext())
        {
            String columnName = (String) columnIterator.next();
            HashMap columnMap = indexMap.get(columnName);

            String ascOrDesc = ((Boolean) columnMap.get("isAsc")) ? "ASC" : "DESC";

            columnsOrdered.add(columnName + " " + ascOrDesc);
        }

        indexSQL += "(" + ArrayUtil.implode(columnsOrdered.toArray(), " , ") + ")";
        return indexSQL;
    }

    /**
     * Pads only one-character input. Example: "7" becomes "07", while "12" and the empty string
     * come back unchanged.
     */
    String leadZero(String subject)
    {
        if (subject.length() == 1)
        {
            subject = "0" + subject;
        }
        return subject;
    }

    /**
     * Builds a yyyyMMdd stamp for the log file name. Calendar.MONTH counts from zero, so month
     * index 2 is written as "03".
     */
    String getDate()
    {
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String month = leadZero(String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1));
        String day = leadZero(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));

        return year + month + day;
    }

    /**
     * Redirects System.out to a log file named after today's date. FileOutputStream truncates an
     * existing file, so a second run on the same day replaces that day's log. If the directory
     * cannot be created, opening the stream throws FileNotFoundException, which is logged, and
     * output stays on the console.
     */
    void setupLogging()
    {
        PrintStream p = null;
        try
        {
            new File("C:\\DBJSLibrary\\").mkdir();
            File logFile = new File("C:\\DBJSLibrary\\DatabaseConverter_" + this.getDate() + ".log");

            if (!logFile.exists())
            {
                try
                {
                    logFile.createNewFile();
                }
                catch (IOException ex)
                {
                    Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
                    return;
                }
            }

            // Auto-flush is on, so each println reaches the file at once.
            p = new PrintStream(new FileOutputStream(logFile), true);

            // The stream stays open: it is now System.out
            System.setOut(p);

            System.out.println("Log file initiated.");
        }
        catch (FileNotFoundException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
    }

    /**
     * The order matters. Type keys are resolved while connecting, and DatabaseColumnConversion
     * must be built from the resolved keys before createTables uses it. Any failure, the final
     * commit's included, returns false without committing; a failed table or row rolls the target
     * back, but targets that commit DDL implicitly, such as MySQL, keep the tables already created.
     */
    boolean start()
    {

        try
        {

            if (!setupConnections())
            {
                return false;
            }

            // DatabaseColumnConversion receives the resolved keys, e.g. "SQLServer" rather than
            // "ODBC" for an ODBC source that reports SQL Server.
            dbColumnConversion = new DatabaseColumnConversion(sourceType, targetType);


            if (!createTables())
            {
                rollbackTarget();
                return false;
            }

            // This tests the boolean field of the same name; the call inside invokes the method.
            if (moveData)
            {
                if (!moveData())
                {
                    rollbackTarget();
                    return false;
                }
            }
            if (!commitTarget())
            {
                return false;
            }
        }
        catch (Exception e)
        {
            // This also catches runtime exceptions, such as the NullPointerException from an
            // unknown type key. This path returns false without calling rollbackTarget.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The lookup always goes through metaConnection, a source connection, whatever connection is
     * passed. Only the first row is read, and JDBC orders primary-key rows by COLUMN_NAME, so a
     * composite key (order_id, line_no) yields "line_no". A table without a key, or an error,
     * gives null.
     */
    private String getPrimaryKeyColumn(Connection conn, String table)
    {
        try
        {
            ResultSet rs = metaConnection.getMetaData().getPrimaryKeys(null, null, table);

            if (!rs.next())
            {
                rs.close();
                return null;
            }

            String primaryKey = rs.getString("COLUMN_NAME");

            rs.close();

            return primaryKey;
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Only the ODBC key is resolved. Example: an ODBC data source that reports a SQL Server
     * product becomes "SQLServer", while an unrecognised product keeps "ODBC", which has no source
     * entry in columnTypeMap.
     */
    private String getColumnTypeKey(String databaseType, Connection conn)
    {
        if (!databaseType.equals(ODBC))
        {
            return databaseType;
        }

        if (isConnectionSybase(conn))
        {
            return SYBASE;
        }

        if (isSQLServer(conn))
        {
            return SQLSERVER;
        }

        return databaseType;
    }

    /**
     * An exact lookup in the source-to-target map; unmapped types pass through unchanged. Example:
     * MySQL to SQLServer turns "longblob" into "varbinary(max)".
     */
    private String mapColumnType(String columnType)
    {
        HashMap map = getColumnTypeMap(sourceType, targetType);

        if (map.containsKey(columnType))
        {
            System.out.println(columnType + " will be mapped to " + map.get(columnType));
            return (String) map.get(columnType);
        }

        System.out.println("No mapping found for " + columnType);
        return columnType;
    }

    /**
     * Every nullability value other than columnNullable, including columnNullableUnknown, produces
     * NOT NULL. A metadata error is printed and the column is left unconstrained.
     */
    private String getNullable(ResultSetMetaData md, int column)
    {

        try
        {
            if (md.isNullable(column) != ResultSetMetaData.columnNullable)
            {
                return "NOT NULL";
            }
            return " ";
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
        return " ";

    }

    private String getCreateTableSQL(String table) throws SQLException
    {
        Statement statement = sourceConnection.createStatement();
        // The always-false condition returns no rows but still yields full column metadata. The
        // table name is inserted unquoted.
        ResultSet tableRS = statement.executeQuery("select * from " + table + " where 1=2");
        ResultSetMetaData md = tableRS.getMetaData();
        String sql = "CREATE TABLE " + table + " ";
        ArrayList columns = new ArrayList();

        String primaryKeyColumn = getPrimaryKeyColumn(sourceConnection, table);

        // Replacing null with "" lets the label comparisons below run without a null check; no
        // column whose label is non-empty then matches.
        if (primaryKeyColumn == null)
        {
            primaryKeyColumn = "";
        }

        for (int columnIndex = 1; columnIndex <= md.getColumnCount(); columnIndex++)
        {


            String columnType = dbColumnConversion.getColumnConversion(md, columnIndex);

            // For a SQLite source, the whole sqlite_master index list is queried again for every
            // column, and the loop stops at the first matching statement.
            if (sourceType.equals(SQLITE))
            {
                String columnName = md.getColumnName(columnIndex);
                Statement stmt = sourceConnection.createStatement();
                ResultSet indexRS = stmt.executeQuery("SELECT sql FROM sqlite_master WHERE type = 'index'");
                while (indexRS.next())
                {

                    // This is a substring test. A column named "id" also matches an index
                    // statement that merely mentions "width" or "idx_name". Any match on a non-key
                    // column whose type lacks "int" switches that column to char(100). Indexes
                    // SQLite made for a constraint have no statement and are passed over.
                    if (indexRS.getString(1) != null
                            && indexRS.getString(1).contains(columnName)
                            && !primaryKeyColumn.equals(columnName)
                            && !columnType.contains("int"))
                    {
                        System.out.println("Changing for " + columnName + " because of ");
                        System.out.println(indexRS.getString(1));
                        columnType = "char(100)";
                        stmt.close();
                        indexRS.close();
                        break;
                    }
                }
                stmt.close();
                indexRS.close();
            }

            // Auto-increment status comes from the source metadata, and the keyword from the
            // target's product via getAutoIncrement.
            boolean autoInc = md.isAutoIncrement(columnIndex);
            String columnLabel = md.getColumnLabel(columnIndex);
            String primaryKeyString = "";
            if (autoInc && columnLabel.equals(primaryKeyColumn))
            {
                // The key column gets PRIMARY KEY whatever the case of its name. An
                // auto-increment key also gets the target's keyword, e.g.
                // "Id <type> NOT NULL PRIMARY KEY AUTO_INCREMENT " on a MySQL target.
                primaryKeyString = " PRIMARY KEY " + this.getAutoIncrement(this.targetConnection) + " ";
            }
            // A key column that is not auto-increment gets PRIMARY KEY alone. In both branches the
            // label must equal the key name returned by getPrimaryKeyColumn exactly.
            if (!autoInc && columnLabel.equals(primaryKeyColumn))
            {
                primaryKeyString = " PRIMARY KEY  ";
            }

            // Example column: "id integer NOT NULL PRIMARY KEY AUTOINCREMENT " when the converter
            // yields "integer" and the target is SQLite.
            columns.add(columnLabel + " " + columnType + " " + getNullable(md, columnIndex) + primaryKeyString);
        }

        sql += "(" + StringUtil.join(columns, " , ") + ")";

        statement.close();
        tableRS.close();

        return sql;
    }

    /**
     * Runs the CREATE TABLE and then that table's indexes. Either failure returns false, and for
     * an SQL error the generated statement is logged as well, for diagnosis.
     */
    private boolean createTable(String table)
    {
        String createTableSQL = "";

        try
        {
            createTableSQL = getCreateTableSQL(table);
            System.out.println(createTableSQL);
            Statement statement = targetConnection.createStatement();

            statement.executeUpdate(createTableSQL);

            statement.close();

            if (this.createIndexes(table))
            {
                return true;
            }

            return false;
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, createTableSQL);
        }

        return false;
    }

    private String getSybaseSystemTablesString()
    {
        return "";
    }

    private ArrayList getSystemTables(Connection conn) throws SQLException
    {
        ArrayList sysTableNames = new ArrayList();
        DatabaseMetaData meta = conn.getMetaData();
        ResultSet tableRS = meta.getTables(null, null, null, new String[]
                {
                    "SYSTEM TABLE"
                });
        String tableName;

        while (tableRS.next())
        {
            tableName = tableRS.getString("TABLE_NAME");

            sysTableNames.add(tableName);
        }

        return sysTableNames;
    }

    /**
     * A substring test of the table name against the string from getSybaseSystemTablesString; the
     * connection argument is not consulted.
     */
    private boolean isSystemTable(String tableName, Connection conn)
    {
        return getSybaseSystemTablesString().indexOf(tableName) != -1;
    }

    /**
     * The first pass only counts the source tables into total_tables. moveData later uses this
     * count in its progress label.
     */
    private boolean createTables()
    {
        ResultSet tableRS;
        String tableName;
        total_tables = 0;
        current_table = 0;

        try
        {
            tableRS = sourceConnection.getMetaData().getTables(null, null, null, new String[]
                    {
                        "TABLE"
                    });
            while (tableRS.next())
            {
                total_tables++;
            }

            tableRS.close();

            // For every source type except SQLite, tables are created in a single pass over the
            // list. current_table is raised only after each success, so it stays below
            // total_tables and the SQLite replay in getIndexMap is never reached.
            if (!sourceType.equals(SQLITE))
            {

                tableRS = sourceConnection.getMetaData().getTables(null, null, null, new String[]
                        {
                            "TABLE"
                        });

                while (tableRS.next())
                {
                    tableName = tableRS.getString("TABLE_NAME");
                    System.out.println("Attempting to create table: " + tableName);

                    if (!createTable(tableName))
                    {
                        tableRS.close();
                        return false;
                    }
                    current_table++;
                }

                tableRS.close();
                return true;
            }

            // SQLite source: tables are created one at a time, reopening the table list for each
            int j = 0;
            // current_table counts the tables begun, so it reaches total_tables while the last
            // table is created. getIndexMap waits for that value before replaying index statements.
            while (current_table < total_tables)
            {
                // The table list is fetched again for each table. The inner loop calls next()
                // current_table + 1 times, so with current_table 2 it stops on the third table.
                j = 0;
                tableRS = sourceConnection.getMetaData().getTables(null, null, null, new String[]
                        {
                            "TABLE"
                        });

                // Step to the current table
                for (; j <= current_table; j++)
                {

                    tableRS.next();
                }

                tableName = tableRS.getString("TABLE_NAME");
                current_table++;

                // Skip SQLite's own sequence table
                if (tableName.equals("SQLITE_SEQUENCE"))
                {
                    // A skipped table still counts toward current_table. The continue also
                    // bypasses the close below and table creation.
                    System.out.println("Skipping system table");
                    continue;
                }

                tableRS.close();

                System.out.println("Attempting to create table: " + tableName);
                if (!createTable(tableName))
                {
                    tableRS.close();
                    return false;
                }
            }

            return true;
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * JDBC numbers columns from 1, so the loop runs through getColumnCount inclusive.
     */
    private ArrayList getColumnLabels(ResultSetMetaData md) throws SQLException
    {
        ArrayList columnLabels = new ArrayList();


        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            columnLabels.add(md.getColumnLabel(i));
        }

        return columnLabels;
    }

    /**
     * On a SQL Server target the value is prefixed to form a hex literal, e.g. "ABCD" becomes
     * "0xABCD". Other targets get the value unchanged.
     */
    private String getBinaryColumnValue(String columnValue, Connection conn)
    {

        if (isSQLServer(conn))
        {
            return "0x" + columnValue;
        }

        return columnValue;
    }

    /**
     * Every value is read as text. A non-binary SQL NULL becomes an empty string, so NULL is not
     * kept, and a read error is logged and also stored as an empty string.
     */
    private ArrayList getColumnValues(ResultSet rs) throws SQLException
    {
        ArrayList columnValues = new ArrayList();

        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        {
            String columnValue;
            try
            {
                if (rs.getMetaData().getColumnType(i) == Types.LONGVARBINARY)
                {
                    columnValue = getBinaryColumnValue(rs.getString(i), targetConnection);
                }
                else
                {
                    String rawValue = rs.getString(i);

                    if (rawValue == null)
                    {
                        rawValue = "";
                    }

                    columnValue = rawValue;
                }
            }
            catch (SQLException ex)
            {
                Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);

                columnValue = "";
            }

            columnValues.add(prepareColumnValue(columnValue));
        }

        return columnValues;
    }

    /**
     * For SQL Server targets, each backslash followed by a carriage return becomes two backslashes
     * and a line feed. For Sybase and MySQL targets, every backslash is doubled, so "a\b" becomes
     * "a\\b". Other targets get the value unchanged.
     */
    private String prepareColumnValue(String columnValue)
    {
        if (isSQLServer(targetConnection))
        {
            return columnValue.replace("\\\r", "\\\\\n");
        }

        if (isConnectionSybase(targetConnection) || isMySQL(targetConnection))
        {
            return columnValue.replace("\\", "\\\\");
        }

        return columnValue;
    }

    /**
     * The INSERT is prepared on the first row, once the column count is known. Each row repeats
     * the primary-key lookup and toggles SQL Server identity insertion around its insert. SQL
     * errors are logged, and the method returns true in every case.
     */
    private boolean addInsertBatch(ResultSet sourceRS, String table, String columnLabels)
    {
        String insertString = "";
        PreparedStatement statement = null;

        try
        {
            while (sourceRS.next())
            {
                ArrayList columnValues = getColumnValues(sourceRS);

                if (statement == null)
                {
                    ArrayList questionMarks = new ArrayList();

                    for (int i = 0; i < columnValues.size(); i++)
                    {
                        questionMarks.add("?");
                    }

                    insertString = "INSERT INTO " + table + " " + columnLabels + " VALUES (" + StringUtil.join(questionMarks, " , ") + ")";

                    statement = targetConnection.prepareStatement(insertString);
                }

                // Set identity on
                String primaryKeyColumn = getPrimaryKeyColumn(targetConnection, table);

                if (primaryKeyColumn != null)
                {
                    setIdentityInsertOn(statement, table);
                }

                for (int i = 1; i <= columnValues.size(); i++)
                {
                    statement.setString(i, (String) columnValues.get(i - 1));
                }

                statement.executeUpdate();
                statement.clearParameters();

                // Set identity off
                if (primaryKeyColumn != null)
                {
                    setIdentityInsertOff(statement, table);
                }
            }

            if (statement != null)
            {
                statement.close();
            }
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (SQLException ex)
                {
                    Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return true;
    }

    /**
     * A no-op for every target except SQL Server.
     */
    private void setIdentityInsertOff(Statement targetStatement, String table) throws SQLException
    {
        if (isSQLServer(targetConnection))
        {
            targetStatement.execute("SET IDENTITY_INSERT " + table + " OFF");
        }
    }

    /**
     * A no-op for every target except SQL Server.
     */
    private void setIdentityInsertOn(Statement targetStatement, String table) throws SQLException
    {
        if (isSQLServer(targetConnection))
        {
            targetStatement.execute("SET IDENTITY_INSERT " + table + " ON");
        }
    }

    /**
     * Streams one table from the source into the target with a prepared INSERT per row. It returns
     * false on the first failed bind or insert, leaving the rollback to start.
     */
    private boolean moveDataForTable(String table) throws IOException
    {
        try
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.INFO, "Moving data for table: " + table);

            Statement sourceStatement = sourceConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            if (sourceType.equals(MYSQL))
            {
                // MySQL's driver streams rows one at a time, rather than buffering the whole
                // table, when the fetch size is Integer.MIN_VALUE.
                sourceStatement.setFetchSize(Integer.MIN_VALUE);
            }
            if (sourceType.equals(SQLSERVER))
            {
                sourceStatement.setFetchSize(1);
            }
            if (table.equals("SQLITE_SEQUENCE"))
            {
                return true;

            }
            // The row count feeds only the remaining-rows label, and the same statement is then
            // reused for the full select.
            ResultSet sourceRS = sourceStatement.executeQuery("select count(*) from " + table);
            sourceRS.next();
            total_rows = sourceRS.getInt(1);
            sourceRS.close();
            sourceRS = sourceStatement.executeQuery("select * from " + table);

            ResultSetMetaData md = sourceRS.getMetaData();

            // If target is SQL server we must set auto increment column explicitly
            boolean setFlag = true;
            if (targetType.equals(SQLSERVER))
            {
                String primaryKeyColumn = getPrimaryKeyColumn(sourceConnection, table);
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    if (md.isAutoIncrement(i))
                    {
                        if (md.getColumnName(i).equals(primaryKeyColumn))
                        {
                            // A source auto-increment column that is also the key forces explicit
                            // identity insertion on a SQL Server target, so copied key values are
                            // kept instead of regenerated.
                            setFlag = false;

                        }
                    }

                }
                try
                {
                    if (!setFlag)
                    {
                        Statement targetStatement = targetConnection.createStatement();
                        // SQL Server allows IDENTITY_INSERT ON for only one table per session at a
                        // time, which is why it is switched OFF again after this table's rows. A
                        // failure here is printed and the copy continues.
                        targetStatement.execute("SET IDENTITY_INSERT " + table + " ON");
                        targetStatement.close();
                    }
                }
                catch (Exception e)
                {
                    System.out.println(e);
                }
            }

            // The column list comes from the source labels in metadata order, matching the order
            // of the bound values. Example: "(id,name)".
            String columnLabels = "(" + StringUtil.join(getColumnLabels(md), ",") + ")";

            String insertString = "";
            PreparedStatement statement = null;
            int counter = 0;
            while (sourceRS.next())
            {
                System.out.println(table + " " + counter);
                counter++;
                rows_label.setText("Remaing Rows: " + (total_rows - counter));

                ArrayList columnValues = getColumnValues(sourceRS);

                if (statement == null)
                {
                    ArrayList questionMarks = new ArrayList();

                    for (int i = 0; i < columnValues.size(); i++)
                    {
                        questionMarks.add("?");
                    }

                    insertString = "INSERT INTO " + table + " " + columnLabels + " VALUES (" + StringUtil.join(questionMarks, " , ") + ")";

                    statement = targetConnection.prepareStatement(insertString);
                }

                // cycle through each column of the row and add it to the prepared insert statement for target db insertion
                for (int j = 1; j < sourceRS.getMetaData().getColumnCount() + 1; j++)

                {
                    try
                    {
                        // Plain string binding applies to a SQL Server source and to SQLite on
                        // either side. Other pairs bind integer-named types as BigDecimal, which
                        // holds an unsigned BIGINT such as 18446744073709551615 beyond the range
                        // of long, and all other columns as a raw binary stream.
                        if (sourceType.equals(SQLSERVER) || targetType.equals(SQLITE) || sourceType.equals(SQLITE))
                        {
                            statement.setString(j, sourceRS.getString(j));
                        }
                        else
                        {

                            String columnCheck = md.getColumnTypeName(j);
                            if (columnCheck.contains("INT") || columnCheck.contains("int"))
                            {

                                statement.setBigDecimal(j, sourceRS.getBigDecimal(j));
                            }
                            else
                            {
                                InputStream binary_data = sourceRS.getBinaryStream(j);
                                statement.setBinaryStream(j, binary_data);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A failed bind is printed and fails the table.
                        System.out.println(e);
                        return false;
                    }
                }
                try
                {
                    // A failing row is printed and fails the table, so no row is lost unseen.
                    statement.execute();
                }
                catch (Exception e)
                {
                    System.out.println(e);
                    return false;
                }

                statement.clearParameters();

                sourceStatement.clearBatch();
            }

            sourceRS.close();
            sourceStatement.close();
            if (statement != null)
            {
                statement.close();
            }
            // if SQL Server needs to set autoincrement column explicitly 
            if (targetType.equals(SQLSERVER))
            {
                // Switches identity insertion off only for the table that switched it on, freeing
                // the session for the next table.
                if (!setFlag)
                {
                    Statement targetStatement = targetConnection.createStatement();
                    targetStatement.execute("SET IDENTITY_INSERT " + table + " OFF");
                    targetStatement.close();
                }
            }

            return true;
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * Walks the source table list a second time and copies each table. The first failing table
     * stops the loop and returns false.
     */
    private boolean moveData() throws IOException
    {
        String tableName;
        // for progress bar
        ProgressBarConstruction();
        // Counting restarts at 1 so the label reads "Moving table 1 of N", where N is total_tables
        // from createTables. Skipped system tables do not advance the count.
        this.current_table = 1;

        try
        {
            DatabaseMetaData meta = sourceConnection.getMetaData();
            ResultSet tableRS = meta.getTables(null, null, null, new String[]
                    {
                        "TABLE"
                    });

            while (tableRS.next())
            {
                tableName = tableRS.getString("TABLE_NAME");
                total_tables_label.setText("Moving table " + current_table + " of " + total_tables);
                this.current_table_label.setText("Table Name: " + tableName);

                System.out.println("moving data for " + tableName);
                System.out.flush();
                if (isSystemTable(tableName, sourceConnection))
                {
                    continue;
                }

                if (!moveDataForTable(tableName))
                {
                    return false;
                }

                // for progress bar
                current_table++;
            }


            return true;
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DatabaseConversion.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * A missing source or target key yields an empty map, so mapColumnType returns every type name
     * unchanged.
     */
    private HashMap getColumnTypeMap(String sourceType, String targetType)
    {
        Object sourceMap = columnTypeMap.get(sourceType);

        if (sourceMap == null)
        {
            return new HashMap();
        }

        Object targetMap = ((HashMap) sourceMap).get(targetType);

        if (targetMap == null)
        {
            return new HashMap();
        }

        return (HashMap) targetMap;
    }

    /**
     * Lays out the frame and three labels and shows it. It must run before moveDataForTable, which
     * writes to rows_label on every row. Each call adds another panel to the same frame, and the
     * result is always true.
     */
    public boolean ProgressBarConstruction()
    {
        finished = false;
        frame.setTitle("Database Conversion");
        frame.setSize(350, 150);
        frame.setLocationRelativeTo(null);
        frame.setBackground(Color.gray);
        frame.setVisible(true);

        topPanel = new JPanel();
        topPanel.setPreferredSize(new Dimension(310, 130));
        frame.getContentPane().add(topPanel);

        total_tables_label = new JLabel("On table number " + "0");
        total_tables_label.setPreferredSize(new Dimension(280, 24));
        topPanel.add(total_tables_label);

        current_table_label = new JLabel("Table Name: ");
        current_table_label.setPreferredSize(new Dimension(280, 24));
        topPanel.add(current_table_label);

        rows_label = new JLabel("Remaining Rows:");
        rows_label.setPreferredSize(new Dimension(280, 24));
        topPanel.add(rows_label);

        return true;
    }
}
