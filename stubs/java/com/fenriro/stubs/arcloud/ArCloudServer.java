package com.fenriro.stubs.arcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the AR cloud server, which can't be had (the licence's {@code ar_cloud_url} names
 * it). A small JDK HTTP server on 127.0.0.1 over a folder whose sub-folders are the effects:
 * <ul>
 *   <li>{@code GET /effects}: {@code {"effects":[{"name","uri","preview","eTag","arType"}]}}, one
 *   item per folder; {@code uri} is the folder's zip, {@code eTag} a checksum of that zip;</li>
 *   <li>{@code GET /effects/<name>.zip}: the folder zipped with the folder as its root, with its
 *   Content-Length; {@code GET /effects/<name>/<file>}: one file of it (the preview);</li>
 *   <li>404 for what the folder does not hold; {@link #answerAllWith(int)} makes every answer that
 *   status, as a server that is down answers.</li>
 * </ul>
 * It holds no data of its own: the effects are what the caller puts in the folder.
 */
public final class ArCloudServer implements AutoCloseable {

    private final HttpServer server;
    private final File effectsDir;
    private volatile int statusForAll;

    private ArCloudServer(File effectsDir) throws IOException {
        this.effectsDir = effectsDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/effects", this::handle);
        server.start();
    }

    /** Serves the effect folders in {@code effectsDir} on a free port of 127.0.0.1. */
    public static ArCloudServer start(File effectsDir) throws IOException {
        return new ArCloudServer(effectsDir);
    }

    /** The effects list URL, the value for the licence's {@code ar_cloud_url}. */
    public String effectsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/effects";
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
        String path = exchange.getRequestURI().getPath().substring("/effects".length());
        File effect = new File(effectsDir, path.replaceFirst("^/", "").replaceFirst("\\.zip$", ""));
        if (statusForAll != 0) {
            send(exchange, statusForAll, new byte[0], "text/plain");
        } else if (path.isEmpty() || path.equals("/")) {
            send(exchange, 200, list().getBytes("UTF-8"), "application/json");
        } else if (path.endsWith(".zip") && effect.isDirectory()) {
            send(exchange, 200, zip(effect), "application/zip");
        } else if (effect.isFile()) {
            send(exchange, 200, Files.readAllBytes(effect.toPath()), "application/octet-stream");
        } else {
            send(exchange, 404, new byte[0], "text/plain");
        }
    }

    private String list() throws IOException {
        StringBuilder json = new StringBuilder("{\"effects\":[");
        File[] dirs = effectsDir.listFiles(File::isDirectory);
        Arrays.sort(dirs);
        for (int i = 0; i < dirs.length; i++) {
            String name = dirs[i].getName();
            CRC32 crc = new CRC32();
            crc.update(zip(dirs[i]));
            json.append(i == 0 ? "" : ",")
                    .append("{\"name\":").append(quote(name))
                    .append(",\"uri\":").append(quote(effectsUrl() + "/" + name + ".zip"))
                    .append(",\"preview\":").append(quote(effectsUrl() + "/" + name + "/preview.png"))
                    .append(",\"eTag\":").append(quote(Long.toHexString(crc.getValue())))
                    .append(",\"arType\":\"mask\"}");
        }
        return json.append("]}").toString();
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, dir.getName() + "/");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + file.getName());
                entry.setTime(file.lastModified());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
