// Stand-in for the log server that MyApplication posts crash reports to (https://logs.example):
// on 127.0.0.1:443, over TLS with the key pair that javax.net.ssl.keyStore names, it keeps each
// JSON document POSTed to /<index>/_doc under its index, prints it and answers 200; anything
// else answers 404. The hosts file that jdk.net.hosts.file names points logs.example here.
package example.logs;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLContext;

public final class LogServer {
    public static final Map<String, List<String>> documents = new ConcurrentHashMap<>();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.createContext("/", LogServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // "/<index>/_doc" splits into "", the index and "_doc".
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean stored = exchange.getRequestMethod().equals("POST") && parts.length == 3
                && parts[2].equals("_doc") && isJsonObject(body);
        if (stored) {
            documents.computeIfAbsent(parts[1], index -> new CopyOnWriteArrayList<>()).add(body);
            System.out.println("Log server stored under " + parts[1] + ": " + body);
        }
        exchange.sendResponseHeaders(stored ? 200 : 404, -1);
        exchange.close();
    }

    private static boolean isJsonObject(String body) {
        try {
            return JsonParser.parseString(body).isJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
