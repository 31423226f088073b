// Replacement for the app's server at API_URL, which can't be had here. GET /spots.zip serves a
// zip holding spots.geojson made from the GeoJSON file it is given (404 while that file is
// missing); POST /consent records the JSON body and answers 201.
// Start: java -cp target/classes server.SpeedSpotsServer <file.geojson> [port, default 8765]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Binds only to the loopback address; /spots.zip accepts any method and zips the file afresh on
 * every request, so edits to it show without a restart, while /consent answers 405 to anything but
 * POST, and every empty answer is sent with length -1, meaning no body.
 */
public class SpeedSpotsServer {

    /** The consent bodies received, oldest first. */
    public static final List<String> consents = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        start(new File(args[0]), port);
        System.out.println("Serving " + args[0] + " as spots.zip on http://localhost:" + port);
    }

    public static HttpServer start(final File geoJson, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/spots.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!geoJson.isFile()) {
                    answer(exchange, 404, new byte[0]);
                    return;
                }
                ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
                    zip.putNextEntry(new ZipEntry("spots.geojson"));
                    zip.write(Files.readAllBytes(geoJson.toPath()));
                    zip.closeEntry();
                }
                answer(exchange, 200, zipBytes.toByteArray());
            }
        });
        server.createContext("/consent", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 405, new byte[0]);
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                consents.add(body);
                System.out.println("consent: " + body);
                answer(exchange, 201, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
