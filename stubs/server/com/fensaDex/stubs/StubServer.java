/*
 * Stand-in for the stations' and podcasts' server: a small HTTP server (JDK only) that serves the
 * files of one folder, a podcast feed of that folder's audio files, a live stream looping the
 * first audio file, and the stream's SHOUTcast v1 status page. All answers are computed from the
 * folder and the server's state.
 *
 *   java stubs/server/com/fensaDex/stubs/StubServer.java [PORT [FOLDER]]   (defaults 8765 and .)
 *
 *   GET /files/NAME   the file NAME of the folder (404 if missing)
 *   GET /podcast.xml  RSS 2.0 feed, one <item> per audio file (sorted by name)
 *   GET /stream       live stream of the first audio file (its own type), paced at BITRATE
 *                     kbit/s, until the client goes
 *   GET /7.html       CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE of the stream
 *
 * Tests: StubServer server = StubServer.start(0, folder); server.port(); server.stop();
 */
package com.fensaDex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 128;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        final File folder = new File(args.length > 1 ? args[1] : ".");
        final StubServer server = start(port, folder);
        System.out.println("Serving " + folder.getAbsolutePath() + " on http://localhost:" + server.port() + "/");
    }

    /**
     * Starts a server on the loopback interface; port 0 takes a free port.
     */
    public static StubServer start(int port, File folder) throws IOException {
        return new StubServer(port, folder);
    }

    private StubServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(executor);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // The client went away.
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            final String name = path.substring("/files/".length());
            final File file = new File(folder, name);
            if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
                send(exchange, 404, "text/plain", "Not found: " + name);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(name));
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
        } else if (path.equals("/podcast.xml")) {
            send(exchange, 200, "application/rss+xml", podcastFeed(host(exchange)));
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", statusPage());
        } else {
            send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    private String podcastFeed(String host) throws IOException {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\"><channel>\n")
                .append("<title>").append(escape(folder.getAbsoluteFile().getName())).append("</title>\n")
                .append("<link>http://").append(escape(host)).append("/</link>\n")
                .append("<description>Audio files of the stub server</description>\n");
        for (File file : audioFiles()) {
            final String name = file.getName();
            final String url = "http://" + host + "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            xml.append("<item><title>").append(escape(baseName(name))).append("</title>")
                    .append("<description>").append(escape(name + ", " + file.length() + " bytes")).append("</description>")
                    .append("<enclosure url=\"").append(escape(url)).append("\" type=\"").append(contentType(name))
                    .append("\" length=\"").append(file.length()).append("\"/></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    /**
     * Sends the first audio file over and over, paced at the bitrate, until the client closes.
     */
    private void stream(HttpExchange exchange) throws IOException {
        final File[] files = audioFiles();
        if (files.length == 0) {
            send(exchange, 404, "text/plain", "No audio file to stream");
            return;
        }
        final byte[] audio = Files.readAllBytes(files[0].toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(files[0].getName()));
            // Length 0 makes the JDK server answer with a chunked HTTP/1.1 200; a SHOUTcast v1
            // server answers with an ICY 200 OK status line and icy- headers, and can interleave
            // title metadata when a client sends Icy-MetaData: 1, which this stub ignores.
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            final long bytesPerSecond = BITRATE_KBPS * 1000L / 8;
            final long started = System.currentTimeMillis();
            long sent = 0;
            for (int offset = 0; !Thread.currentThread().isInterrupted(); ) {
                final int length = Math.min(4000, audio.length - offset);
                out.write(audio, offset, length);
                offset = (offset + length) % audio.length;
                out.flush();
                sent += length;
                final long due = started + sent * 1000 / bytesPerSecond;
                final long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            // The server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private String statusPage() {
        final File[] files = audioFiles();
        // STREAMSTATUS here is 1 whenever the folder holds an audio file; on a SHOUTcast v1 server
        // it shows whether a source is connected.
        final int status = files.length > 0 ? 1 : 0;
        final String songTitle = files.length > 0 ? baseName(files[0].getName()) : "";
        synchronized (this) {
            return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + currentListeners + ","
                    + status + "," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                    + BITRATE_KBPS + "," + songTitle + "</body></html>";
        }
    }

    private File[] audioFiles() {
        final File[] files = folder.listFiles((dir, name) -> contentType(name).startsWith("audio/"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private static String host(HttpExchange exchange) {
        final String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "localhost:" + exchange.getLocalAddress().getPort();
    }

    private static String contentType(String name) {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static String baseName(String name) {
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
