package com.fenriro.stubs.captions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the captions (speech to text) service, which can't be had: a small JDK HTTP server
 * on 127.0.0.1 that speaks what the SDK's {@code CaptionsApi} asks:
 * <ul>
 *   <li>{@code POST /upload/<file>?language&key}: keeps the uploaded bytes, reads the audio's length
 *   from them and answers 200 with the location in the {@code x-transcribe-id} header;</li>
 *   <li>{@code GET /transcribe?key&location&projectId}: 404 for a location never uploaded (or
 *   forgotten), 204 (not ready) for the first {@code pendingPolls} asks of a location, then 200 with
 *   {@code {"text", "segments": [{startMs, endMs, text}]}}.</li>
 * </ul>
 * It can't recognise speech: the segments are plain stand-in words, one a second of the uploaded
 * audio ({@code stand-in-word-1}, {@code stand-in-word-2}, ...; the last one ends with the audio).
 * The SDK uploads an MP4 audio file ({@code .m4a}); its length is the sound track's media header
 * ({@code moov/trak/mdia/mdhd} duration over timescale, the track whose {@code hdlr} is
 * {@code soun}). An upload without a sound track, or that is no MP4, has length 0 and is answered
 * with no text and no segments, which the SDK takes as no speech.
 */
public final class CaptionsServer implements AutoCloseable {

    private final HttpServer server;
    private final int pendingPolls;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Long> lengthsMs = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> polls = new ConcurrentHashMap<>();
    private final AtomicInteger nextLocation = new AtomicInteger(1);

    private CaptionsServer(int pendingPolls) throws IOException {
        this.pendingPolls = pendingPolls;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/transcribe", this::transcribe);
        server.start();
    }

    /** Answers each uploaded file with segments of its audio's length, after {@code pendingPolls} 204s. */
    public static CaptionsServer start(int pendingPolls) throws IOException {
        return new CaptionsServer(pendingPolls);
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
        lengthsMs.remove(location);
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
        lengthsMs.put(location, audioLengthMs(body));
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
            send(exchange, 200, transcript(lengthsMs.getOrDefault(location, 0L)));
        }
    }

    /** One stand-in word a second up to {@code lengthMs}; no text and no segments for 0. */
    private static String transcript(long lengthMs) {
        StringBuilder text = new StringBuilder();
        StringBuilder segments = new StringBuilder();
        for (long startMs = 0, word = 1; startMs < lengthMs; startMs += 1000, word++) {
            String w = "stand-in-word-" + word;
            if (text.length() > 0) {
                text.append(' ');
                segments.append(',');
            }
            text.append(w);
            segments.append("{\"startMs\":").append(startMs)
                    .append(",\"endMs\":").append(Math.min(startMs + 1000, lengthMs))
                    .append(",\"text\":\"").append(w).append("\"}");
        }
        return "{\"text\":\"" + text + "\",\"segments\":[" + segments + "]}";
    }

    /**
     * The length in ms of the first sound track of an MP4 file (mdhd duration over timescale);
     * 0 when there is none or the bytes are no MP4.
     */
    static long audioLengthMs(byte[] mp4) {
        ByteBuffer buffer = ByteBuffer.wrap(mp4);
        ByteBuffer moov = child(buffer, "moov");
        if (moov == null) return 0;
        ByteBuffer trak;
        while ((trak = child(moov, "trak")) != null) {
            ByteBuffer mdia = child(trak, "mdia");
            if (mdia == null) continue;
            ByteBuffer hdlr = child(mdia.duplicate(), "hdlr");
            // hdlr: version/flags (4), pre_defined (4), handler_type (4)
            if (hdlr == null || hdlr.remaining() < 12 || !"soun".equals(type(hdlr.getInt(8)))) continue;
            ByteBuffer mdhd = child(mdia.duplicate(), "mdhd");
            if (mdhd == null || mdhd.remaining() < 4) return 0;
            // version 0: creation, modification (4 each), timescale, duration (4);
            // version 1: creation, modification (8 each), timescale (4), duration (8)
            boolean v1 = mdhd.get(0) == 1;
            if (mdhd.remaining() < (v1 ? 32 : 20)) return 0;
            long timescale = mdhd.getInt(v1 ? 20 : 12) & 0xFFFFFFFFL;
            long duration = v1 ? mdhd.getLong(24) : mdhd.getInt(16) & 0xFFFFFFFFL;
            return timescale == 0 ? 0 : duration * 1000 / timescale;
        }
        return 0;
    }

    /**
     * Reads boxes from {@code parent}'s position on and returns the body of the next one of
     * {@code type} (the parent's position moves past it); null when there is none or a box is cut.
     */
    private static ByteBuffer child(ByteBuffer parent, String type) {
        while (parent.remaining() >= 8) {
            int start = parent.position();
            long size = parent.getInt() & 0xFFFFFFFFL;
            String name = type(parent.getInt());
            int header = 8;
            if (size == 1) {
                if (parent.remaining() < 8) return null;
                size = parent.getLong();
                header = 16;
            } else if (size == 0) {
                size = parent.limit() - start;
            }
            if (size < header || size > parent.limit() - start) return null;
            int end = (int) (start + size);
            parent.position(end);
            if (name.equals(type)) {
                ByteBuffer body = parent.duplicate();
                body.position(start + header).limit(end);
                return body.slice();
            }
        }
        return null;
    }

    private static String type(int fourCc) {
        return new String(ByteBuffer.allocate(4).putInt(fourCc).array(), StandardCharsets.ISO_8859_1);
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
