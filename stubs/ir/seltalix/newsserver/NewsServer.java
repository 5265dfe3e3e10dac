/*
 * Stands in for the news server that the news widget's feed (NewsWidgetFeed) asks for
 * `<api>/v1/news` and the pictures its items name; that server can't be had. This one is the
 * JDK's HTTP server on 127.0.0.1 (port a setting, 0 = any free port). It reads its files on each
 * request: `/v1/news` answers the JSON file of items as it stands ({"enabled": …, "items": [{id,
 * title, url, publishedAt, source or sourceName, image}]}), or {"enabled": false, "items": []}
 * when the feed is switched off, or 503 when the file is missing; `/v1/news/images/NAME` answers a
 * picture from the pictures folder, or 404.
 */
package ir.seltalix.newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public final class NewsServer implements Closeable {
    /** Path under which the pictures folder is served; item "image" values name it. */
    public static final String IMAGES = "/v1/news/images/";

    private final HttpServer server;
    private final Path items;
    private final Path pictures;
    private final boolean enabled;

    public NewsServer(int port, Path items, Path pictures, boolean enabled) throws IOException {
        this.items = items;
        this.pictures = pictures.toAbsolutePath().normalize();
        this.enabled = enabled;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the feed as its `api`. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "method not allowed");
            } else if (path.equals("/v1/news")) {
                news(exchange);
            } else if (path.startsWith(IMAGES)) {
                picture(exchange, path.substring(IMAGES.length()));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        }
    }

    private void news(HttpExchange exchange) throws IOException {
        if (!enabled) {
            send(exchange, 200, "application/json", "{\"enabled\":false,\"items\":[]}");
        } else if (!Files.isRegularFile(items)) {
            send(exchange, 503, "text/plain", "news unavailable");
        } else {
            send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(items));
        }
    }

    private void picture(HttpExchange exchange, String name) throws IOException {
        Path file = pictures.resolve(name).normalize();
        // Only a plain file name inside the folder; no separators or dot files.
        if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")
                || !file.getParent().equals(pictures) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no such picture");
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int code, String type, String body)
            throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * {@code java -Dnews.port=8765 -cp target/classes ir.seltalix.newsserver.NewsServer ITEMS.json
     * PICTURES_DIR} serves until stopped; -Dnews.enabled=false switches the feed off.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: NewsServer ITEMS.json PICTURES_DIR"
                    + " (-Dnews.port=N, 0 = any free; -Dnews.enabled=false)");
            System.exit(2);
        }
        NewsServer server = new NewsServer(
                Integer.getInteger("news.port", 0),
                Paths.get(args[0]),
                Paths.get(args[1]),
                Boolean.parseBoolean(System.getProperty("news.enabled", "true")));
        System.out.println("News server at " + server.url());
    }
}
