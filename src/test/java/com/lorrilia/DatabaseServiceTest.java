/*
 * Starts an HTTP service once for the whole class and drives MySQLiteAccessorThread through a
 * ThreadCommunicator, so that its external connection sends every call to that service's URL. A
 * shared helper connects, then runs create, index, insert, select, metadata and failing-statement
 * calls, checking each answer's JSON. SQLite and MySQL each run that same helper. The SQLite test
 * then also checks that connecting to a port with no listener answers false. The URL is set during
 * setup and read by both tests, so they share one running server.
 */
package com.lorrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ThreadCommunication.ThreadCommunicator;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * External mode: MySQLiteAccessorThread, as MySQLiteAccessor joins it, connected through the
 * DatabaseService stand-in.
 */
class DatabaseServiceTest {

    static HttpServer service;
    static String url;

    @BeforeAll
    static void startService() throws Exception {
        int port = Support.freePort();
        // A class named only "DatabaseService" sits in the unnamed package, which a class in
        // com.lorrilia cannot import, so reflection calls its static start(int). The returned
        // HttpServer is kept so it can be stopped after all tests.
        service = (HttpServer) Class.forName("DatabaseService").getMethod("start", int.class).invoke(null, port);
        url = "http://127.0.0.1:" + port + "/";
    }

    @AfterAll
    static void stopService() {
        // A delay of zero closes the server at once without waiting for open exchanges.
        service.stop(0);
    }

    private static void callsGoThroughTheService(String type, String dataSource, String user, String password) throws Exception {
        ThreadCommunicator tc = Support.communicator(MySQLiteAccessorThread.class);
        assertEquals(true, tc.invokeMethod("setDatabaseType", type));
        assertEquals(true, tc.invokeMethod("connectToDatabaseExternal", dataSource, user, password, "c1", url, type));
        // Each executeStatement answer is a JSON array whose first element is the success flag.
        // Here the second is a count given as a string: "0" for the create and "1" for the
        // single-row insert.
        assertEquals("[true,\"0\"]", tc.invokeMethod("executeStatement",
                "create table item (item_rn integer primary key, label varchar(20))"));
        tc.invokeMethod("executeStatement", "create index item_label on item (label)");
        assertEquals("[true,\"1\"]", tc.invokeMethod("executeStatement", "insert into item (item_rn, label) values (1, 'pen')"));
        // For a select, element 1 is an object whose resultRows holds each row as an array of
        // strings, so the integer 1 comes back as "1".
        JSONArray select = new JSONArray((String) tc.invokeMethod("executeStatement", "select item_rn, label from item"));
        assertEquals("[[\"1\",\"pen\"]]", select.getJSONObject(1).getJSONArray("resultRows").toString());
        assertTrue(((String) tc.invokeMethod("getTableNames")).contains("\"item\""));
        assertTrue(((String) tc.invokeMethod("getIndexes", "item")).contains("\"item_label\""));
        assertTrue(new JSONArray((String) tc.invokeMethod("getColumnTypes")).getJSONObject(1)
                .getJSONArray("resultRows").length() > 3);
        // A statement on a missing table answers an array starting with false rather than throwing
        // through the communicator.
        assertTrue(((String) tc.invokeMethod("executeStatement", "select * from nothing")).startsWith("[false,"));
    }

    @Test
    void sqliteThroughTheService() throws Exception {
        File file = Support.freshSQLite("service.db");
        // SQLite takes no credentials, so user and password are empty and the data source is the
        // file path.
        callsGoThroughTheService("SQLite", file.getPath(), "", "");
        assertTrue(file.isFile());

        ThreadCommunicator tc = Support.communicator(MySQLiteAccessorThread.class);
        tc.invokeMethod("setDatabaseType", "SQLite");
        // A freshly found free port has nothing bound to it, so the service connection cannot be
        // made there.
        assertEquals(false, tc.invokeMethod("connectToDatabaseExternal", file.getPath(), "", "", "c1",
                "http://127.0.0.1:" + Support.freePort() + "/", "SQLite"), "nothing listens there");
    }

    @Test
    void mysqlThroughTheService() throws Exception {
        callsGoThroughTheService("MySQL", Support.freshMySQL("jab_service"), Support.MYSQL_USER, Support.MYSQL_PASSWORD);
    }
}
