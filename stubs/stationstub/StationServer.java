package stationstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio stations, which cannot be reached here: one small HTTP server on
 * this machine, on the port the playlist arrays name (src/main/res/values/arrays.xml, 8765 by
 * default). For each station it serves
 * <ul>
 * <li>{@code /<station>/live} and {@code /<station>/night}: live streams of generated silent MP3
 * frames, sent in real time for up to an hour;</li>
 * <li>{@code /<station>/track.mp3}: a ten-second silent MP3 file with ID3 tags;</li>
 * </ul>
 * and, like a Shoutcast server, its status page {@code /7.html}, computed from its own state: the
 * listeners connected to its streams, their peak, the configured maximum, the unique listener
 * addresses, the bitrate and the song (named after the stream last tuned in).
 *
 * <pre>java -cp target/classes stationstub.StationServer [port [maxListeners]]</pre>
 * (or -Dstationstub.port / -Dstationstub.maxListeners).
 */
public class StationServer {
    static final int BITRATE = 128;
    /**
     * One MPEG-1 Layer III frame, 128 kbps, 44.1 kHz, mono: 1152 samples (26 ms). Its side
     * information is all zero, so it decodes to silence.
     */
    private static final byte[] FRAME = new byte[144 * BITRATE * 1000 / 44100];
    private static final int FRAMES_PER_SECOND = 44100 / 1152 + 1;
    private static final int STREAM_SECONDS = 3600;
    private static final int TRACK_SECONDS = 10;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final int maxListeners;
    /** The connected stream listeners and their addresses. */
    private final Map<HttpExchange, String> listeners = new HashMap<>();
    private int peakListeners;
    private String song = "";

    public StationServer(int port, int maxListeners) throws IOException {
        this.maxListeners = maxListeners;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        server = HttpServer.create(address, 0);
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        try {
            if (path.length == 2 && path[1].equals("7.html")) {
                send(exchange, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.length == 3 && (path[2].equals("live") || path[2].equals("night"))) {
                stream(exchange, path[1] + " " + path[2]);
            } else if (path.length == 3 && path[2].equals("track.mp3")) {
                send(exchange, "audio/mpeg", track(path[1]));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** Shoutcast's line: current,status,peak,max,unique,bitrate,song; the stream is always up. */
    synchronized String statusPage() {
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
            + listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
            + new HashSet<>(listeners.values()).size() + "," + BITRATE + "," + song
            + "</body></html>";
    }

    private void stream(HttpExchange exchange, String name) throws IOException {
        synchronized (this) {
            if (listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
            song = "Silence on " + name;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            byte[] second = silence(FRAMES_PER_SECOND);
            for (int i = 0; i < STREAM_SECONDS; i++) {
                body.write(second);
                body.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                listeners.remove(exchange);
            }
        }
    }

    /** An ID3v2.3 tag (title, artist, album, year, genre) and ten seconds of silence. */
    private static byte[] track(String station) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", "Track " + station}, {"TPE1", "Stand-in"},
            {"TALB", "Station " + station}, {"TYER", "2024"}, {"TCON", "Dubstep"}};
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1));
            frames.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
            frames.write(text);
        }
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7F),
            (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
        frames.writeTo(file);
        file.write(silence(FRAMES_PER_SECOND * TRACK_SECONDS));
        return file.toByteArray();
    }

    private static byte[] silence(int frames) {
        byte[] audio = new byte[FRAME.length * frames];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(FRAME, 0, audio, i * FRAME.length, FRAME.length);
        }
        return audio;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0]
            : System.getProperty("stationstub.port", "8765"));
        int maxListeners = Integer.parseInt(args.length > 1 ? args[1]
            : System.getProperty("stationstub.maxListeners", "32"));
        StationServer station = new StationServer(port, maxListeners);
        System.out.println("Station stand-in on http://localhost:" + station.getPort()
            + "/ (status page /7.html)");
    }
}
