/*
 * Checks database conversion end to end. It builds SQLite files in a temporary folder and MySQL
 * databases through Support, starts the converter worker behind a ThreadCommunicator and calls
 * convertDatabase or moveStructureOnly with the ten values the panel sends. Targets are then read
 * back through JDBC metadata for tables, keys, auto-increment, indexes and rows. One test drives
 * the panel itself; the last feeds fixed column metadata straight to the column type conversion.
 */
package com.lorrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ThreadCommunication.ThreadCommunicator;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DatabaseConversion through DatabaseConverterHelperThread and a ThreadCommunicator, as
 * DatabaseConverterApplet and its panel join it. Both sources hold `note` and `person`, person
 * with an index on name.
 */
class ConverterTest {

    /**
     * JUnit creates a fresh folder for each test, so SQLite files never carry over between tests.
     */
    @TempDir
    Path dir;

    /** Runs the statements on a connection to the database, and answers the database's name. */
    private static String database(Connection c, String name, String... statements) throws Exception {
        // Try-with-resources on the existing c closes the passed connection, as well as the
        // statement, once the statements have run.
        try (c; Statement s = c.createStatement()) {
            for (String sql : statements) {
                s.execute(sql);
            }
        }
        // The conversion calls take the name, not the connection, as the database.
        return name;
    }

    private String sqlite(String file, String... statements) throws Exception {
        // For SQLite the database name passed on is the full file path.
        String path = dir.resolve(file).toString();
        return database(Support.sqlite(new java.io.File(path)), path, statements);
    }

    private static String mysql(String name, String... statements) throws Exception {
        // freshMySQL's answer serves as the database name for both the connection and the
        // conversion.
        return database(Support.mysql(Support.freshMySQL(name)), name, statements);
    }

    /**
     * Both sources have the same two tables, an index on person.name, two notes and one person, so
     * one checkTarget fits every direction.
     */
    private String sqliteSource() throws Exception {
        return sqlite("source.db", "create table note (note_rn integer primary key autoincrement, body text)",
                "create table person (person_rn integer primary key autoincrement, name text)",
                "create index person_name on person (name)", "insert into note (body) values ('first'), ('second')",
                "insert into person (name) values ('Ada')");
    }

    private String mysqlSource() throws Exception {
        return mysql("jab_conv_source", "create table note (note_rn int auto_increment primary key, body varchar(200))",
                "create table person (person_rn int auto_increment primary key, name varchar(100))",
                "create index person_name on person (name)", "insert into note (body) values ('first'), ('second')",
                "insert into person (name) values ('Ada')");
    }

    private Object convert(String call, String source, String sourceType, String target, String targetType) throws Exception {
        // Each call gets its own worker thread; both sides share the same MySQL host and
        // credentials, and SQLite sides are identified by their path.
        ThreadCommunicator tc = Support.communicator(DatabaseConverterHelperThread.class);
        return tc.invokeMethod(call, Support.MYSQL_HOST, source, Support.MYSQL_USER, Support.MYSQL_PASSWORD, sourceType,
                Support.MYSQL_HOST, target, Support.MYSQL_USER, Support.MYSQL_PASSWORD, targetType);
    }

    private static List<String> column(Connection c, String sql) throws Exception {
        List<String> values = new ArrayList<String>();
        // The first column of every row, as text, in query order.
        ResultSet rs = c.createStatement().executeQuery(sql);
        while (rs.next()) {
            values.add(rs.getString(1));
        }
        return values;
    }

    /** Every table with its key, auto-increment key and index, and the rows when asked. */
    private static void checkTarget(Connection c, boolean withRows) throws Exception {
        DatabaseMetaData meta = c.getMetaData();
        List<String> tables = new ArrayList<String>();
        // JDBC orders the table list by name, which is why note precedes person in the expected
        // list.
        ResultSet rs = meta.getTables(null, null, null, new String[] { "TABLE" });
        while (rs.next()) {
            tables.add(rs.getString("TABLE_NAME"));
        }
        assertEquals(List.of("note", "person"), tables);
        for (String table : tables) {
            ResultSet keys = meta.getPrimaryKeys(null, null, table);
            assertTrue(keys.next());
            assertEquals(table + "_rn", keys.getString("COLUMN_NAME"));
            // The key is the first column of each table, so column 1 must carry auto-increment on
            // the target.
            assertTrue(c.createStatement().executeQuery("select * from " + table + " where 1=2").getMetaData().isAutoIncrement(1));
        }
        List<String> indexes = new ArrayList<String>();
        // unique=false lists every index, not only the unique ones; approximate=true allows cached
        // statistics.
        ResultSet index = meta.getIndexInfo(null, null, "person", false, true);
        while (index.next()) {
            indexes.add(index.getString("INDEX_NAME"));
        }
        assertTrue(indexes.contains("person_name"), indexes.toString());
        // Structure-only targets must still have both tables, but with no rows.
        assertEquals(withRows ? List.of("first", "second") : List.of(), column(c, "select body from note order by note_rn"));
        assertEquals(withRows ? List.of("Ada") : List.of(), column(c, "select name from person"));
    }

    @Test
    void convertDatabaseBetweenSQLiteAndMySQL() throws Exception {
        String sqlite = sqliteSource();
        String mysql = mysqlSource();
        String[][] pairs = { { sqlite, "SQLite", dir.resolve("fromSQLite.db").toString(), "SQLite" },
            { sqlite, "SQLite", "jab_conv_sqlite_mysql", "MySQL" },
            { mysql, "MySQL", dir.resolve("fromMySQL.db").toString(), "SQLite" },
            { mysql, "MySQL", "jab_conv_mysql_mysql", "MySQL" } };
        for (String[] pair : pairs) {
            // MySQL targets are recreated before each conversion; SQLite targets are new files in
            // the temporary folder.
            if (pair[3].equals("MySQL")) {
                Support.freshMySQL(pair[2]);
            }
            // The message names the direction, such as "SQLite to MySQL", when one pair fails.
            assertEquals(true, convert("convertDatabase", pair[0], pair[1], pair[2], pair[3]), pair[1] + " to " + pair[3]);
            try (Connection target = pair[3].equals("MySQL") ? Support.mysql(pair[2]) : Support.sqlite(new java.io.File(pair[2]))) {
                checkTarget(target, true);
            }
        }
    }

    /** The index's columns on the target, by their position. */
    private static List<String> indexColumns(Connection c, String table, String index) throws Exception {
        // ORDINAL_POSITION starts at 1, so slot 0 stays null and two index columns fill slots 1
        // and 2: [null, "mid", "zeta"].
        String[] columns = new String[3];
        ResultSet rs = c.getMetaData().getIndexInfo(null, null, table, false, true);
        while (rs.next()) {
            if (index.equals(rs.getString("INDEX_NAME"))) {
                assertFalse(rs.getBoolean("NON_UNIQUE"), "a unique index stays unique");
                columns[rs.getShort("ORDINAL_POSITION")] = rs.getString("COLUMN_NAME");
            }
        }
        return java.util.Arrays.asList(columns);
    }

    @Test
    void capitalisedKeyAndIndexColumnOrderReachTheTarget() throws Exception {
        // The key Id has a capital letter and the unique index lists mid before zeta, so both the
        // case and the column order must survive conversion.
        String sqlite = sqlite("keys.db", "create table item (Id integer primary key autoincrement, mid integer, zeta text)",
                "create unique index idx_mz on item (mid, zeta)");
        String mysql = mysql("jab_conv_keys", "create table item (Id int auto_increment primary key, mid int, zeta varchar(20))",
                "create unique index idx_mz on item (mid, zeta)");
        // Each source converts into the other type only: SQLite into MySQL, MySQL into SQLite.
        String[][] pairs = { { sqlite, "SQLite", Support.freshMySQL("jab_conv_keys_target"), "MySQL" },
            { mysql, "MySQL", dir.resolve("keysTarget.db").toString(), "SQLite" } };
        for (String[] pair : pairs) {
            assertEquals(true, convert("convertDatabase", pair[0], pair[1], pair[2], pair[3]), pair[1] + " to " + pair[3]);
            try (Connection c = pair[3].equals("MySQL") ? Support.mysql(pair[2]) : Support.sqlite(new java.io.File(pair[2]))) {
                ResultSet keys = c.getMetaData().getPrimaryKeys(null, null, "item");
                assertTrue(keys.next(), pair[1] + " source's key");
                assertEquals("Id", keys.getString("COLUMN_NAME"));
                assertTrue(c.createStatement().executeQuery("select * from item where 1=2").getMetaData().isAutoIncrement(1));
                assertEquals(java.util.Arrays.asList(null, "mid", "zeta"), indexColumns(c, "item", "idx_mz"), pair[1]);
            }
        }
    }

    @Test
    void sqliteSourceWithAUniqueColumnConverts() throws Exception {
        // Here the unique constraint on code belongs to the column definition, not to a separate
        // create index statement.
        String source = sqlite("unique.db", "create table tag (tag_rn integer primary key autoincrement, code text unique)",
                "insert into tag (code) values ('a'), ('b')");
        String target = dir.resolve("uniqueTarget.db").toString();
        assertEquals(true, convert("convertDatabase", source, "SQLite", target, "SQLite"));
        try (Connection c = Support.sqlite(new java.io.File(target))) {
            assertEquals(List.of("a", "b"), column(c, "select code from tag order by tag_rn"));
        }
    }

    @Test
    void aRowTheTargetRefusesFailsTheConversion() throws Exception {
        // SQLite stores 'one' as text in the integer column, so the source holds a value that a
        // MySQL int column is expected to reject.
        String source = sqlite("refused.db", "create table num (num_rn integer primary key autoincrement, n integer)",
                "insert into num (n) values (1), ('one')");
        String target = Support.freshMySQL("jab_conv_refused");
        // One refused row makes the whole conversion answer false.
        assertEquals(false, convert("convertDatabase", source, "SQLite", target, "MySQL"));
    }

    @Test
    void moveStructureOnlyCopiesNoRows() throws Exception {
        String target = dir.resolve("structure.db").toString();
        // moveStructureOnly takes the same ten values as convertDatabase.
        assertEquals(true, convert("moveStructureOnly", sqliteSource(), "SQLite", target, "SQLite"));
        try (Connection c = Support.sqlite(new java.io.File(target))) {
            checkTarget(c, false);
        }
    }

    @Test
    void panelConvertRunsTheConversionAndShowsTheOutcome() throws Exception {
        String source = sqliteSource();
        String target = dir.resolve("panel.db").toString();
        // The panel drives a real converter worker, so the click runs a full conversion.
        DatabaseConverterPanel panel = new DatabaseConverterPanel(Support.communicator(DatabaseConverterHelperThread.class));
        // Fields are set and the button clicked on the event thread, where Swing components must
        // be touched.
        Support.onEventThread(() -> {
            panel.sourceName.setText(source);
            panel.targetName.setText(target);
            panel.sourceType.setSelectedItem("SQLite");
            panel.targetType.setSelectedItem("SQLite");
            panel.convertButton.doClick();
        });
        // convert disables the button before starting its worker and re-enables it only when the
        // answer arrives, so this polls for up to 20 seconds (200 times 100 ms).
        for (int i = 0; i < 200 && !panel.convertButton.isEnabled(); i++) {
            Thread.sleep(100);
        }
        assertEquals("Conversion succeeded.", panel.status.getText());
        try (Connection c = Support.sqlite(new java.io.File(target))) {
            checkTarget(c, true);
        }
        Support.onEventThread(() -> {
            // A source path inside a missing folder must fail; the target fields keep their
            // earlier values.
            panel.sourceName.setText(dir.resolve("missing/none.db").toString());
            panel.convertButton.doClick();
        });
        for (int i = 0; i < 200 && !panel.convertButton.isEnabled(); i++) {
            Thread.sleep(100);
        }
        assertEquals("Conversion failed.", panel.status.getText());
        // The type lists hold the four choices SQLite, MySQL, SQLServer and ODBC.
        assertEquals(4, ((JComboBox) panel.sourceType).getItemCount());
    }

    /** Column metadata answering one column's name, type name and precision. */
    private static ResultSetMetaData column(String name, String type, int precision) {
        // Only these three methods answer. Any other metadata call returns null, which throws for
        // a primitive return type, so the conversion may ask only these.
        Map<String, Object> answers = Map.of("getColumnName", name, "getColumnTypeName", type, "getPrecision", precision);
        return (ResultSetMetaData) Proxy.newProxyInstance(ResultSetMetaData.class.getClassLoader(),
                new Class[] { ResultSetMetaData.class }, (proxy, method, args) -> answers.get(method.getName()));
    }

    private static String convertColumn(String source, String target, String name, String type, int precision) {
        // Column index 1 matches the single column the proxy describes.
        return new DatabaseColumnConversion(source, target).getColumnConversion(column(name, type, precision), 1);
    }

    @Test
    void columnTypeRulesForEachSourceAndTarget() {
        // MySQL-to-MySQL varchar follows its precision: 21845 gives text, 85 gives tinytext and 50
        // keeps VARCHAR(50).
        assertEquals("text", convertColumn("MySQL", "MySQL", "c", "VARCHAR", 21845));
        assertEquals("tinytext", convertColumn("MySQL", "MySQL", "c", "VARCHAR", 85));
        assertEquals("VARCHAR(50)", convertColumn("MySQL", "MySQL", "c", "VARCHAR", 50));
        assertEquals("INT (10) UNSIGNED", convertColumn("MySQL", "MySQL", "c", "INT UNSIGNED", 10));
        assertEquals("BIGINT(20)", convertColumn("MySQL", "MySQL", "c", "BIGINT", 20));
        // A column named issue_id becomes char(255), whatever its type and precision.
        assertEquals("char(255)", convertColumn("MySQL", "MySQL", "issue_id", "INT", 11));
        assertEquals("text", convertColumn("MySQL", "SQLite", "c", "VARCHAR", 50));
        assertEquals("text", convertColumn("MySQL", "SQLite", "c", "CHAR", 5));
        assertEquals("integer", convertColumn("MySQL", "SQLite", "c", "BIGINT UNSIGNED", 20));
        // DATETIME into SQLite answers null rather than a type name.
        assertNull(convertColumn("MySQL", "SQLite", "c", "DATETIME", 19));
        // Into SQLServer, precision 8000 keeps its length, while 8001 becomes VARCHAR(MAX).
        assertEquals("VARCHAR(8000)", convertColumn("MySQL", "SQLServer", "c", "VARCHAR", 8000));
        assertEquals("VARCHAR(MAX)", convertColumn("MySQL", "SQLServer", "c", "VARCHAR", 8001));
        // The unsigned flag is dropped for SQLServer, leaving a trailing space.
        assertEquals("INT ", convertColumn("MySQL", "SQLServer", "c", "INT UNSIGNED", 10));
        assertEquals("varchar(40)", convertColumn("SQLServer", "MySQL", "c", "varchar", 40));
        // A SQLServer varchar of precision 2147483647 becomes mediumtext in MySQL.
        assertEquals("mediumtext", convertColumn("SQLServer", "MySQL", "c", "varchar", 2147483647));
        assertEquals("bigint(20)", convertColumn("SQLServer", "MySQL", "c", "bigint", 19));
        assertEquals("text", convertColumn("SQLServer", "SQLite", "c", "nvarchar", 40));
        assertEquals("integer", convertColumn("SQLServer", "SQLite", "c", "smallint", 5));
        assertEquals("nvarchar(MAX)", convertColumn("SQLServer", "SQLServer", "c", "nvarchar", 9000));
        assertEquals("bigint(20)", convertColumn("SQLite", "MySQL", "c", "integer", 0));
        assertEquals("mediumtext", convertColumn("SQLite", "MySQL", "c", "text", 0));
        // Upper-case INTEGER from SQLite passes through unchanged, while lower-case integer
        // becomes bigint(20), so the match is case-sensitive.
        assertEquals("INTEGER", convertColumn("SQLite", "MySQL", "c", "INTEGER", 0));
        assertEquals("VARCHAR(MAX)", convertColumn("SQLite", "SQLServer", "c", "text", 0));
        assertEquals("blob", convertColumn("SQLite", "SQLite", "c", "blob", 0));
        // An unknown source type answers the empty string.
        assertEquals("", convertColumn("Sybase", "MySQL", "c", "int", 10));
    }
}
