/*
 * Stand-in for the JAB licensing server, which is not to be had. It listens on 127.0.0.1:8080
 * (stubs/hosts points the licence host name here), reads each request's payload as the client
 * wrote it, and refuses every one: no licence, no temporary licence, and every registration
 * number deallocated.
 *
 *   java @stubs/jvm.args -cp 'target/classes:target/lib/*' LicenseServer
 */
import com.lorrilia.Encryption;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseServer {

    public static void main(String[] args) throws IOException {
        start(8080);
        System.out.println("LicenseServer refusing every request on 127.0.0.1:8080");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/JABWebsite/RequestLicense", exchange -> {
            System.out.println("RequestLicense " + new JSONObject(Encryption.decodeLine1(payload(exchange))));
            answer(exchange, Encryption.encodeLine1(new JSONObject().put("license", "").toString()));
        });
        server.createContext("/JABWebsite/RequestTempLicense", exchange -> {
            System.out.println("RequestTempLicense " + new JSONObject(Encryption.decodeLine1(payload(exchange))));
            answer(exchange, Encryption.encodeLine1(new JSONArray().put("false").put("").toString()));
        });
        server.createContext("/JABWebsite/ILD", exchange -> {
            System.out.println("ILD " + new JSONObject(Encryption.decodeLine2(payload(exchange))));
            answer(exchange, Encryption.encodeLine2(
                    new JSONObject().put("payload", "elvis has left the building").toString()));
        });
        server.start();
        return server;
    }

    /**
     * The form field "payload" of a POST body.
     */
    static String payload(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            if (field.startsWith("payload=")) {
                return URLDecoder.decode(field.substring("payload=".length()), "UTF-8");
            }
        }
        return "";
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
