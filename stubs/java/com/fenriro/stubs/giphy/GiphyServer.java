package com.fenriro.stubs.giphy;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Giphy sticker search server, which can't be had: a small JDK HTTP server on
 * 127.0.0.1 (free port) over a folder of GIF files that the caller fills. It speaks what the SDK's
 * {@code GiphyStickerApi} asks:
 * <ul>
 *   <li>{@code GET /stickers/search?q&offset&limit&rating&api_key}: the GIFs whose file name holds
 *   {@code q} (any case), in name order, one page from {@code offset} of at most {@code limit}, as
 *   {@code {"data":[{"id","title","images":{"fixed_height_small":{"url"},"original":{"url"}}}],
 *   "pagination":{"total_count","count","offset"}}};</li>
 *   <li>{@code GET /stickers/trending?offset&limit&rating&api_key}: every GIF, paged the same way;</li>
 *   <li>{@code GET /gifs/<file>}: the file's bytes (the original and, with {@code ?preview}, the
 *   small preview: the same bytes).</li>
 * </ul>
 * A key other than the server's is answered 401; anything it does not hold, 404.
 * Point the setting {@code fenriro.giphyUrl} at {@link #baseUrl()}.
 */
public final class GiphyServer implements AutoCloseable {

    private final HttpServer server;
    private final File folder;
    private final String apiKey;

    private GiphyServer(File folder, String apiKey) throws IOException {
        this.folder = folder;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/stickers/search", exchange -> list(exchange, true));
        server.createContext("/stickers/trending", exchange -> list(exchange, false));
        server.createContext("/gifs/", this::file);
        server.createContext("/", exchange -> send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    /** Serves the GIF files of {@code folder} to requests signed with {@code apiKey}. */
    public static GiphyServer start(File folder, String apiKey) throws IOException {
        return new GiphyServer(folder, apiKey);
    }

    /** The value for the setting {@code fenriro.giphyUrl} (ends with a slash, as Retrofit wants). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void list(HttpExchange exchange, boolean search) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (!apiKey.equals(query.get("api_key"))) {
            send(exchange, 401, "application/json", "{\"message\":\"Invalid authentication credentials\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String q = search ? query.getOrDefault("q", "").toLowerCase(Locale.ROOT) : "";
        int offset = number(query.get("offset"), 0);
        int limit = number(query.get("limit"), 25);
        List<String> names = new ArrayList<>();
        String[] files = folder.list((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".gif"));
        if (files != null) {
            Arrays.sort(files);
            for (String name : files) {
                if (name.toLowerCase(Locale.ROOT).contains(q)) names.add(name);
            }
        }
        List<String> page = names.subList(Math.min(offset, names.size()), Math.min(offset + limit, names.size()));
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (int i = 0; i < page.size(); i++) {
            String name = page.get(i);
            String id = name.substring(0, name.length() - 4);
            String url = baseUrl() + "gifs/" + name;
            if (i > 0) json.append(',');
            json.append("{\"id\":\"").append(escape(id)).append("\",\"title\":\"").append(escape(id))
                .append("\",\"images\":{\"fixed_height_small\":{\"url\":\"").append(escape(url)).append("?preview\"},")
                .append("\"original\":{\"url\":\"").append(escape(url)).append("\"}}}");
        }
        json.append("],\"pagination\":{\"total_count\":").append(names.size())
            .append(",\"count\":").append(page.size()).append(",\"offset\":").append(offset).append("}}");
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/gifs/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/gif", Files.readAllBytes(file.toPath()));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int number(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
