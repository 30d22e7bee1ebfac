/*
 * Stand-in for the JAB database service that IDatabaseAccessor talks to in external mode, which is
 * not to be had. It listens on 127.0.0.1:<port>; a GET answers 200, and each POST's payload is
 * handed to a dblib accessor on this machine (host localhost; a SQLite data source is a file
 * path), one connection at a time.
 *
 *   java @stubs/jvm.args -cp 'target/classes:target/lib/*' DatabaseService <port>
 */
import com.sun.net.httpserver.HttpServer;

import dblib.IDatabaseAccessor;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseService {

    private IDatabaseAccessor accessor;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("DatabaseService listening on http://127.0.0.1:" + args[0] + "/");
    }

    public static HttpServer start(int port) throws IOException {
        final DatabaseService service = new DatabaseService();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String answer = "";
            if ("POST".equals(exchange.getRequestMethod())) {
                answer = service.call(new JSONObject(LicenseServer.payload(exchange)));
            }
            LicenseServer.answer(exchange, answer);
        });
        server.start();
        return server;
    }

    synchronized String call(JSONObject payload) {
        if (payload.has("datasource")) {
            return connect(payload);
        }
        if (accessor == null) {
            return new JSONArray().put(false).put("Not connected").toString();
        }
        JSONObject with = payload.getJSONObject("with");
        switch (payload.getString("call")) {
        case "executeStatement":
            return accessor.executeStatement(with.getString("sql"));
        case "getTableNames":
            return accessor.getTableNames();
        case "getIndexes":
            return accessor.getIndexes(with.getString("tableName"));
        case "getColumnTypes":
            return accessor.getColumnTypes();
        default:
            return new JSONArray().put(false).put("Unknown call " + payload.getString("call")).toString();
        }
    }

    private String connect(JSONObject payload) {
        try {
            if (accessor != null) {
                accessor.closeConnections();
            }
            accessor = (IDatabaseAccessor) Class.forName("dblib." + payload.getString("databasetype"))
                    .getConstructor().newInstance();
            if (accessor.connectToDatabase("localhost", payload.getString("datasource"), payload.optString("user"),
                    payload.optString("password"), "service")) {
                return new JSONArray().put(true).put("").toString();
            }
            accessor = null;
            return new JSONArray().put(false).put("Could not connect to " + payload.getString("datasource")).toString();
        } catch (Exception e) {
            accessor = null;
            return new JSONArray().put(false).put(e.toString()).toString();
        }
    }
}
