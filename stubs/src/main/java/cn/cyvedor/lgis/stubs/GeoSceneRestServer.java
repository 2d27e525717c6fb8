/*
 * Plain stand-in for a GeoScene/ArcGIS server's REST directory, which can't be had here. It is no
 * map server: it answers each GET from a folder it is given, with the file at the request path
 * plus ".json" when f=json or f=pjson is asked and plus ".xml" otherwise, and 404 when there is
 * none. stubs/geoscene-sample holds a small sample folder.
 *
 * Start: java -cp stubs/target/classes cn.cyvedor.lgis.stubs.GeoSceneRestServer 8090 stubs/geoscene-sample
 */
package cn.cyvedor.lgis.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public class GeoSceneRestServer {

    private static final Pattern JSON_QUERY = Pattern.compile("(^|&)f=p?json(&|$)");

    private GeoSceneRestServer() {
    }

    /** Starts serving {@code folder} on 127.0.0.1:{@code port}; port 0 picks a free one. */
    public static HttpServer start(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            boolean json = query != null && JSON_QUERY.matcher(query).find();
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1) + (json ? ".json" : ".xml")).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/xml") + ";charset=UTF-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("GeoScene REST stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + args[1]);
    }
}
