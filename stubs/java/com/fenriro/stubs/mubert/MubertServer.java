package com.fenriro.stubs.mubert;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the Mubert music server, which can't be had. A small JDK HTTP server on 127.0.0.1
 * (free port) over a folder that the caller fills:
 * <ul>
 *   <li>{@code GET /<file>}: the file of the folder (a track to download), with its length;</li>
 *   <li>404 for what the folder does not hold; {@link #answerAllWith(int)} makes every answer that
 *   status (a server that is down or refuses).</li>
 * </ul>
 * Point the setting {@code fenriro.mubertUrl} at {@link #baseUrl()}.
 */
public final class MubertServer implements AutoCloseable {

    private final HttpServer server;
    private final File filesDir;
    private volatile int statusForAll;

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

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = new File(filesDir, exchange.getRequestURI().getPath().replaceFirst("^/", ""));
        if (statusForAll != 0) {
            send(exchange, statusForAll, new byte[0]);
        } else if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
