package com.fenriro.stubs.mubert;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the Mubert music server, which can't be had. A small JDK HTTP server on 127.0.0.1
 * (free port) over a folder that the caller fills:
 * <ul>
 *   <li>{@code POST /GetPlayMusic}: the folder's {@code categories.json}, as it stands (the
 *   catalogue: {@code {"data":{"categories":[{"category_id","name","playlist","groups":[
 *   {"group_id","name","playlist"}]}]}}});</li>
 *   <li>{@code POST /RecordTrack}: one generation task per track file of the folder (every file
 *   but {@code categories.json}, by name), still in progress (status 1); {@code POST /TrackStatus}:
 *   the same tasks done (status 2), each with the file's address as its {@code url};</li>
 *   <li>{@code GET /<file>}: the file of the folder (a track to download), with its length;</li>
 *   <li>404 for what the folder does not hold; {@link #answerApiError(int, String)} makes the JSON
 *   calls answer {@code {"error":{"code","text"}}} (the API codes: 106, 300-303);
 *   {@link #answerAllWith(int)} makes every answer that HTTP status (400-415, 500-505: a server
 *   that refuses or is down).</li>
 * </ul>
 * Point the setting {@code fenriro.mubertUrl} at {@link #baseUrl()}.
 */
public final class MubertServer implements AutoCloseable {

    private static final String CATALOGUE = "categories.json";

    private final HttpServer server;
    private final File filesDir;
    private volatile int statusForAll;
    private volatile String apiError;

    private MubertServer(File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the files in {@code filesDir} on a free port of 127.0.0.1. */
    public static MubertServer start(File filesDir) throws IOException {
        return new MubertServer(filesDir);
    }

    /** The base URL, ending in a slash: the value for {@code fenriro.mubertUrl}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers every request with {@code status} from now on (0: serve normally again). */
    public void answerAllWith(int status) {
        statusForAll = status;
    }

    /** Answers the JSON calls with this API error from now on. */
    public void answerApiError(int code, String text) {
        apiError = "{\"error\":{\"code\":" + code + ",\"text\":\"" + text.replace("\"", "'") + "\"}}";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        File file = new File(filesDir, path);
        if (statusForAll != 0) {
            send(exchange, statusForAll, new byte[0], "text/plain");
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        } else if (apiError != null) {
            sendJson(exchange, apiError);
        } else if (path.equals("GetPlayMusic") && new File(filesDir, CATALOGUE).isFile()) {
            sendJson(exchange, new String(Files.readAllBytes(new File(filesDir, CATALOGUE).toPath()), StandardCharsets.UTF_8));
        } else if (path.equals("RecordTrack") || path.equals("TrackStatus")) {
            sendJson(exchange, tasks(path.equals("RecordTrack") ? 1 : 2));
        } else {
            send(exchange, 404, new byte[0], "text/plain");
        }
    }

    private String tasks(int statusCode) {
        String[] names = filesDir.list((dir, name) -> !name.equals(CATALOGUE) && new File(dir, name).isFile());
        Arrays.sort(names);
        StringBuilder json = new StringBuilder("{\"data\":{\"tasks\":[");
        for (int i = 0; i < names.length; i++) {
            json.append(i == 0 ? "" : ",")
                .append("{\"taskId\":\"").append(names[i])
                .append("\",\"statusCode\":").append(statusCode)
                .append(",\"url\":\"").append(baseUrl()).append(names[i]).append("\"}");
        }
        return json.append("]}}").toString();
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
