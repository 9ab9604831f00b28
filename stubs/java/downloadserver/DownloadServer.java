// Stand-in for the game's download server, which is not available here. It serves a folder over
// HTTP on this machine: GET /dl/token answers the folder's links.txt when token is
// MD5(udid + key + time) upper-cased, with the key the engine stand-in gives the game, and 403
// otherwise; any other path answers that file of the folder, 404 when it is missing.
// Start: java -cp target/classes downloadserver.DownloadServer FOLDER PORT
package downloadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class DownloadServer {
    static final String KEY = "standin-download-key";

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        if (path.equals("/dl/token")) {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            String expected = md5(query.get("udid") + KEY + query.get("time"));
            if (!expected.equals(query.get("token"))) {
                reply(exchange, 403, new byte[0]);
                return;
            }
            file = new File(folder, "links.txt");
        }
        if (!file.isFile()) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Download server stand-in on 127.0.0.1:" + args[1] + ", serving " + args[0]);
    }
}
