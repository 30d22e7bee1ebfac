/*
 * Checks ThreadCommunicator, which runs a thread class's public methods by name and argument list
 * and hands back their answers. One test has the SQLite accessor create a database in the sandbox
 * from a bare file name and read a row back; the other checks the null answers for unknown
 * methods, wrong argument counts, methods that throw and void methods.
 */
package com.lorrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ThreadCommunication.ThreadCommunicator;

import java.io.File;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class ThreadCommunicatorTest {

    @Test
    void mySQLiteAccessorThreadCreatesADatabaseInTheSandboxAndReadsARowBack() throws Exception {
        // freshSQLite deletes any earlier communicator.db in the sandbox's SQLiteDatabases folder,
        // so isFile at the end shows this run created it.
        File file = Support.freshSQLite("communicator.db");
        ThreadCommunicator tc = Support.communicator(MySQLiteAccessorThread.class);
        assertEquals(true, tc.invokeMethod("setDatabaseType", "SQLite"));
        // Only a file name is given; the file appears in the sandbox folder freshSQLite returned.
        assertEquals(true, tc.invokeMethod("connectToDatabase", "communicator.db"));
        tc.invokeMethod("executeStatement", "create table person (person_rn integer primary key, name text)");
        // One row changed; the integer primary key numbers it 1, which the select below reads
        // back.
        assertEquals("[true,\"1\"]", tc.invokeMethod("executeStatement", "insert into person (name) values ('Ada')"));
        JSONArray rows = new JSONArray((String) tc.invokeMethod("executeStatement", "select * from person"))
                .getJSONObject(1).getJSONArray("resultRows");
        assertEquals("[[\"1\",\"Ada\"]]", rows.toString());
        assertTrue(file.isFile());
    }

    @Test
    void callsWithoutAnAnswerComeBackNull() throws Exception {
        ThreadCommunicator tc = Support.communicator(MySQLiteAccessorThread.class);
        // a public method inherited by the thread class, found by name and argument count
        assertEquals(System.getProperty("user.home"), tc.invokeMethod("getSystemProperty", "user.home"));
        // An unknown name answers null rather than throwing into the test.
        assertNull(tc.invokeMethod("noSuchMethod"));
        assertNull(tc.invokeMethod("getSystemProperty"), "no method takes that many arguments");
        // no database type selected yet: the method throws, and the caller gets null
        assertNull(tc.invokeMethod("executeStatement", "select 1"));
        // An unknown type answers false, and the next call still selects SQLite.
        assertEquals(false, tc.invokeMethod("setDatabaseType", "NoSuchDatabase"));
        // a void method answers null, and the thread still takes calls after it
        assertEquals(true, tc.invokeMethod("setDatabaseType", "SQLite"));
        assertNull(tc.invokeMethod("closeConnections"));
        // After these calls the error message is the empty string.
        assertEquals("", tc.invokeMethod("getErrorMessage"));
    }
}
