/*
 * Stand-in for the server of the aeronautical documents, which can't be had here: serves the files
 * of a folder (the AIP and VFR feeds and their PDFs) over HTTP on 127.0.0.1, where the app's
 * url_base, xml_url and xml_url2 point. The query string is ignored; a missing file is a 404.
 *
 *   java stubs/feed/FeedServer.java [folder] [port]      (default: stubs/feed/www, 8080)
 */
package feed;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {

    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/feed/www");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        start(root, port);
        System.out.println("serving " + root.getAbsolutePath() + " at http://127.0.0.1:" + port + "/");
    }
}
