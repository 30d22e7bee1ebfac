package com.lorrilia;

import static org.junit.jupiter.api.Assertions.fail;

import ThreadCommunication.ThreadCommunicator;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/**
 * What the tests share: the MariaDB settings (system properties jab.mysql.host, jab.mysql.user,
 * jab.mysql.password), fresh databases, a loopback HTTP server and finding Swing windows.
 */
final class Support {

    static final String MYSQL_HOST = System.getProperty("jab.mysql.host", "localhost");
    static final String MYSQL_USER = System.getProperty("jab.mysql.user", "jab");
    static final String MYSQL_PASSWORD = System.getProperty("jab.mysql.password", "jabpw");

    private Support() {
    }

    static ThreadCommunicator communicator(Class threadClass) throws Exception {
        return new ThreadCommunicator(threadClass);
    }

    /** An empty utf8 MariaDB database of that name (it must start with "jab"); a lock still held on it fails. */
    static String freshMySQL(String name) throws SQLException {
        try (Connection c = mysql(""); Statement s = c.createStatement()) {
            s.execute("SET SESSION lock_wait_timeout = 20");
            s.execute("DROP DATABASE IF EXISTS " + name);
            s.execute("CREATE DATABASE " + name + " CHARACTER SET utf8");
        }
        return name;
    }

    static Connection mysql(String database) throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + MYSQL_HOST + "/" + database, MYSQL_USER, MYSQL_PASSWORD);
    }

    /** A new, empty folder under SQLiteDatabases in the sandbox, and the file name in it. */
    static File freshSQLite(String name) {
        DBFileSystemObject sandbox = new DBFileSystemObject();
        sandbox.init();
        sandbox.createFolder("SQLiteDatabases");
        File file = new File(sandbox.getSandbox() + "SQLiteDatabases/" + name);
        file.delete();
        return file;
    }

    static Connection sqlite(File file) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
    }

    /** Runs the statements of a script, each ending its line with ";". */
    static void runScript(Connection c, String script) throws SQLException {
        try (Statement s = c.createStatement()) {
            for (String sql : script.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
                if (!sql.isBlank()) {
                    s.execute(sql);
                }
            }
        }
    }

    static String resource(String name) throws IOException {
        try (InputStream in = Support.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A loopback HTTP server answering each path with its bytes; a POST is answered with
     * "POST " and its body, a GET with a query with "GET " and the query.
     */
    static HttpServer httpServer(Map<String, byte[]> files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if ("POST".equals(exchange.getRequestMethod())) {
                body = ("POST " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes();
            } else if (exchange.getRequestURI().getQuery() != null) {
                body = ("GET " + exchange.getRequestURI().getQuery()).getBytes();
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits for a showing window that holds a component the test accepts, and returns that component. */
    static <T extends Component> T waitForComponent(Class<T> type, Predicate<T> test) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                T found = window.isShowing() ? find(window, type, test) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        fail("No window shows a " + type.getSimpleName());
        return null;
    }

    static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void onEventThread(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
