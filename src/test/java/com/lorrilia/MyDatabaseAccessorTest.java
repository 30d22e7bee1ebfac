/*
 * Drives MyDatabaseAccessorThread and MySQLiteAccessorThread by method name through a
 * ThreadCommunicator, checking that SQLite and MySQL accessors answer JSON text such as [true,"1"]
 * for writes and an object holding resultRows for queries. Each test calls setDatabaseType before
 * connectToDatabase, because the later calls act on the current connection. sharedCalls runs the
 * same checks against both vendors on an item table the caller has created. Other tests cover
 * switching and closing named connections, reopening a closed name, moving rows between two SQLite
 * files, and the name rules that refuse a database before any connection is made.
 */
package com.lorrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ThreadCommunication.ThreadCommunicator;

import java.nio.file.Path;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MyDatabaseAccessorThread through a ThreadCommunicator, as MyDatabaseAccessor joins it behind the
 * licence gate, and MySQLiteAccessorThread's name rules.
 */
class MyDatabaseAccessorTest {

    /**
     * JUnit gives each test a new empty folder here, so a.db and b.db do not exist when a test
     * starts.
     */
    @TempDir
    Path dir;

    /**
     * Element 1 of the executeStatement answer is, for a query, an object; only its resultRows
     * array is returned, as text. Every cell comes back as a string, even counts, e.g. [["3"]].
     */
    private static String rows(ThreadCommunicator tc, String sql) {
        return new JSONArray((String) tc.invokeMethod("executeStatement", sql)).getJSONObject(1)
                .getJSONArray("resultRows").toString();
    }

    /** The calls the two database types share, on a table item (item_rn auto-increment, label). */
    private static void sharedCalls(ThreadCommunicator tc, String vendor) {
        // Parameters go in as JSON array text; the answer pairs success with the number of rows
        // changed.
        assertEquals("[true,\"1\"]", tc.invokeMethod("executeParameterizedStatement",
                "insert into item (label) values (?)", "[\"pen\"]"));
        // executeBatch takes a JSON array of statements and answers one update count per
        // statement, here [1,1].
        assertEquals("[true,[1,1]]", tc.invokeMethod("executeBatch",
                "[\"insert into item (label) values ('ink')\", \"insert into item (label) values ('cap')\"]"));
        // Ordering by item_rn gives pen, ink, cap, the order they were written, so the
        // auto-increment column numbered the rows in that order.
        assertEquals("[[\"pen\"],[\"ink\"],[\"cap\"]]", rows(tc, "select label from item order by item_rn"));
        // Only the quoted name "item" is checked, so other tables such as plain may also be
        // listed.
        assertTrue(((String) tc.invokeMethod("getTableNames")).contains("\"item\""));
        assertTrue(((String) tc.invokeMethod("getIndexes", "item")).startsWith("[true,"));
        assertTrue(((String) tc.invokeMethod("getColumnTypes")).startsWith("[true,"));
        assertEquals(vendor, tc.invokeMethod("getVendor"));
        // The answer is the name of the table's auto-increment column; the SQLite test shows ""
        // for a table without one.
        assertEquals("item_rn", tc.invokeMethod("checkForAutoIncrementTable", "item"));
        assertEquals(true, tc.invokeMethod("checkForAutoIncrementColumn", "item", "item_rn"));
        assertEquals(false, tc.invokeMethod("checkForAutoIncrementColumn", "item", "label"));
    }

    @Test
    void sqliteCallsAndConnections() throws Exception {
        String a = dir.resolve("a.db").toString();
        ThreadCommunicator tc = Support.communicator(MyDatabaseAccessorThread.class);
        // The type must be chosen first; ThreadCommunicatorTest shows executeStatement answers
        // null before it is.
        assertEquals(true, tc.invokeMethod("setDatabaseType", "SQLite"));
        // Arguments are database, user, password, connection name and host; SQLite takes empty
        // user and password.
        assertEquals(true, tc.invokeMethod("connectToDatabase", a, "", "", "c1", "localhost"));
        tc.invokeMethod("executeStatement", "create table item (item_rn integer primary key autoincrement, label text)");
        tc.invokeMethod("executeStatement", "create table plain (name text)");
        sharedCalls(tc, "SQLite");
        // plain has no auto-increment column, so the answer is the empty string.
        assertEquals("", tc.invokeMethod("checkForAutoIncrementTable", "plain"));

        // A second connection, c2, to the same file; currentDatabase then answers the full file
        // path.
        assertEquals(true, tc.invokeMethod("connectToDatabaseExternal", a, "", "", "c2", "127.0.0.1"));
        assertEquals(a, tc.invokeMethod("currentDatabase"));
        assertEquals(true, tc.invokeMethod("switchToConnection", "c1"));
        // An unknown connection name answers false rather than throwing.
        assertEquals(false, tc.invokeMethod("switchToConnection", "c9"));
        // b.db was never connected, so switching to it answers false.
        assertEquals(false, tc.invokeMethod("switchToDatabase", dir.resolve("b.db").toString()));
        // Closing c2 leaves c1 in use: the count afterwards still sees the three rows written
        // earlier.
        assertEquals(true, tc.invokeMethod("closeConnection", a, "c2"));
        assertEquals("[[\"3\"]]", rows(tc, "select count(*) from item"));
    }

    /**
     * The database is dropped and created again first, so no tables remain from an earlier run.
     */
    @Test
    void mysqlCalls() throws Exception {
        String database = Support.freshMySQL("jab_accessor");
        ThreadCommunicator tc = Support.communicator(MyDatabaseAccessorThread.class);
        assertEquals(true, tc.invokeMethod("setDatabaseType", "MySQL"));
        // A wrong password answers false, and the next connectToDatabase still succeeds.
        assertEquals(false, tc.invokeMethod("connectToDatabase", database, Support.MYSQL_USER, "wrong", "c0", Support.MYSQL_HOST));
        assertEquals(true, tc.invokeMethod("connectToDatabase", database, Support.MYSQL_USER, Support.MYSQL_PASSWORD, "c1",
                Support.MYSQL_HOST));
        // The MySQL spelling, auto_increment, of the same item table, so sharedCalls runs
        // unchanged.
        tc.invokeMethod("executeStatement", "create table item (item_rn int auto_increment primary key, label varchar(20))");
        sharedCalls(tc, "MySQL");
        // For MySQL currentDatabase answers the database name, where SQLite answers the file path.
        assertEquals(database, tc.invokeMethod("currentDatabase"));
        assertEquals(true, tc.invokeMethod("closeConnection", database, "c1"));
    }

    @Test
    void aClosedConnectionIsOpenedAgainUnderItsName() throws Exception {
        String a = dir.resolve("a.db").toString();
        ThreadCommunicator tc = Support.communicator(MyDatabaseAccessorThread.class);
        tc.invokeMethod("setDatabaseType", "SQLite");
        assertEquals(true, tc.invokeMethod("connectToDatabase", a, "", "", "c1", "localhost"));
        tc.invokeMethod("executeStatement", "create table t (t_rn integer primary key, v text)");
        assertEquals(true, tc.invokeMethod("closeConnection", a, "c1"));
        assertEquals(true, tc.invokeMethod("connectToDatabase", a, "", "", "c1", "localhost"));
        // [] shows the query ran on the reopened file and found t; a failed query would leave no
        // object at element 1 and rows would throw.
        assertEquals("[]", rows(tc, "select * from t"));
        // closeConnections drops every connection at once; the reconnect below shows c1 can be
        // reused after it.
        tc.invokeMethod("closeConnections");
        assertEquals(true, tc.invokeMethod("connectToDatabase", a, "", "", "c1", "localhost"));
        assertEquals("[]", rows(tc, "select * from t"));
    }

    @Test
    void moveTableRnsBetweenTwoSQLiteDatabases() throws Exception {
        ThreadCommunicator tc = Support.communicator(MyDatabaseAccessorThread.class);
        tc.invokeMethod("setDatabaseType", "SQLite");
        // a.db is connected last, so it is current when the insert below runs; each connection is
        // named after its file.
        for (String name : new String[] { "b.db", "a.db" }) {
            assertEquals(true, tc.invokeMethod("connectToDatabase", dir.resolve(name).toString(), "", "", name, "localhost"));
            tc.invokeMethod("executeStatement", "create table item (item_rn integer primary key, label text)");
        }
        tc.invokeMethod("executeStatement", "insert into item (item_rn, label) values (1, 'pen'), (2, 'ink'), (3, 'cap')");

        // Source database and connection, then target database and connection (the same strings
        // here, since connections carry their file names), then a JSON object mapping each table
        // to the item_rn values to move.
        assertEquals(true, tc.invokeMethod("moveTableRns", "a.db", "a.db", "b.db", "b.db", "{\"item\": [1, 3]}"));
        // a.db stays current and keeps only row 2.
        assertEquals("[[\"2\",\"ink\"]]", rows(tc, "select * from item"));
        // Both the database and the connection are switched before b.db's rows are read.
        assertEquals(true, tc.invokeMethod("switchToDatabase", dir.resolve("b.db").toString()));
        assertEquals(true, tc.invokeMethod("switchToConnection", "b.db"));
        assertEquals("[[\"1\",\"pen\"],[\"3\",\"cap\"]]", rows(tc, "select * from item order by item_rn"));

        // Row 7 does not exist, so the move answers false; a target connection never opened, nope,
        // answers false too.
        assertEquals(false, tc.invokeMethod("moveTableRns", "a.db", "a.db", "b.db", "b.db", "{\"item\": [7]}"));
        assertEquals(false, tc.invokeMethod("moveTableRns", "a.db", "a.db", "b.db", "nope", "{\"item\": [2]}"));
    }

    /**
     * This thread takes only a file name and checks it before connecting; getErrorMessage gives
     * the reason for the last refusal.
     */
    @Test
    void databaseNamesThatBreakTheConventionAreRefusedWithAReason() throws Exception {
        ThreadCommunicator tc = Support.communicator(MySQLiteAccessorThread.class);
        tc.invokeMethod("setDatabaseType", "SQLite");
        assertEquals(false, tc.invokeMethod("connectToDatabase", "bad-name.db"));
        assertEquals("Error: Database name does not follow proper convention - only letters and underscores are allowed.",
                tc.invokeMethod("getErrorMessage"));
        assertEquals(false, tc.invokeMethod("connectToDatabase", "notes.txt"));
        assertEquals("Error: Database does not end in .db", tc.invokeMethod("getErrorMessage"));
        // A second dot is refused; its message is not checked.
        assertEquals(false, tc.invokeMethod("connectToDatabase", "two.dots.db"));
        // Letters, a digit and an underscore before .db are accepted.
        assertEquals(true, tc.invokeMethod("connectToDatabase", "Good_name2.db"));
    }
}
