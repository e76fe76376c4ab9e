package com.fenriro.stubs.captions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the captions (speech to text) service, which can't be had: a small JDK HTTP server
 * on 127.0.0.1 that speaks what the SDK's {@code CaptionsApi} asks:
 * <ul>
 *   <li>{@code POST /upload/<file>?language&key}: keeps the uploaded bytes and answers 200 with
 *   the location in the {@code x-transcribe-id} header;</li>
 *   <li>{@code GET /transcribe?key&location&projectId}: 404 for a location never uploaded, 204
 *   (not ready) for the first {@code pendingPolls} asks of a location, then 200 with the
 *   transcript that the caller gave ({@code {"text", "segments": [{startMs, endMs, text}]}}).</li>
 * </ul>
 */
public final class CaptionsServer implements AutoCloseable {

    private final HttpServer server;
    private final String transcriptJson;
    private final int pendingPolls;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> polls = new ConcurrentHashMap<>();
    private final AtomicInteger nextLocation = new AtomicInteger(1);

    private CaptionsServer(String transcriptJson, int pendingPolls) throws IOException {
        this.transcriptJson = transcriptJson;
        this.pendingPolls = pendingPolls;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/transcribe", this::transcribe);
        server.start();
    }

    /** Answers every uploaded file with {@code transcriptJson}, after {@code pendingPolls} 204s. */
    public static CaptionsServer start(String transcriptJson, int pendingPolls) throws IOException {
        return new CaptionsServer(transcriptJson, pendingPolls);
    }

    /** The value for the SDK's {@code ARG_CAPTIONS_UPLOAD_URL}. */
    public String uploadUrl() {
        return base() + "/upload";
    }

    /** The value for the SDK's {@code ARG_CAPTIONS_TRANSCRIBE_URL}. */
    public String transcribeUrl() {
        return base() + "/transcribe";
    }

    /** The bytes uploaded for {@code location}; null when none were. */
    public byte[] uploaded(String location) {
        return uploads.get(location);
    }

    /** Drops the upload kept for {@code location}, as the service does when it expires: 404 from then on. */
    public void forget(String location) {
        uploads.remove(location);
        polls.remove(location);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        String location = String.valueOf(nextLocation.getAndIncrement());
        uploads.put(location, body);
        polls.put(location, new AtomicInteger());
        exchange.getResponseHeaders().add("x-transcribe-id", location);
        send(exchange, 200, "");
    }

    private void transcribe(HttpExchange exchange) throws IOException {
        String location = query(exchange, "location");
        AtomicInteger asked = location == null ? null : polls.get(location);
        if (asked == null) {
            send(exchange, 404, "");
        } else if (asked.getAndIncrement() < pendingPolls) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            send(exchange, 200, transcriptJson);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) return pair.substring(equals + 1);
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
