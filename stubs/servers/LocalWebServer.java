// Stand-in for the app's web hosts on loopback: the page the network check fetches, the link shortener (it keeps each
// long link under a short one and redirects the short one to it), the share landing page, the event pages, Debian's
// ffmpeg binary for the VOD-to-MP4 job, and plain pictures (one solid colour per name) for pictures the app names.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class LocalWebServer {

    private static final File FFMPEG = new File("/usr/bin/ffmpeg");
    /** The long links shortened so far; a short link is "/s/" and the index of its long link. */
    private static final List<String> links = new ArrayList<>();
    private static final Map<Integer, HttpServer> servers = new HashMap<>();

    /** Serves on the given loopback port, once per port; later calls for that port do nothing. */
    public static synchronized void start(int port) throws IOException {
        if (servers.containsKey(port)) return;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", LocalWebServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "LocalWebServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        servers.put(port, server);
    }

    /** Stops serving on the given port (the host is down); start(port) serves it again. */
    public static synchronized void stop(int port) {
        HttpServer server = servers.remove(port);
        if (server != null) server.stop(0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String target = path.matches("/s/\\d{1,9}") ? longUrl(Integer.parseInt(path.substring(3))) : null;
        try {
            if (path.equals("/shorten") && ex.getRequestMethod().equals("POST")) {
                String longUrl = new JSONObject(new String(read(ex.getRequestBody()), "UTF-8")).getString("longUrl");
                String shortUrl = "http://" + ex.getRequestHeaders().getFirst("Host") + "/s/" + keep(longUrl);
                send(ex, 200, "application/json", new JSONObject().put("id", shortUrl).put("longUrl", longUrl).toString().getBytes("UTF-8"));
            } else if (target != null) {
                ex.getResponseHeaders().set("Location", target);
                send(ex, 302, null, new byte[0]);
            } else if (path.equals("/ffmpeg/ffmpeg") && FFMPEG.canRead()) {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(FFMPEG.toPath()));
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", picture(path));
            } else if (path.equals("/")) {
                page(ex, "Plup", "The Plup servers are reachable.");
            } else if (path.equals("/share")) {
                page(ex, "Plup broadcast", "Open this broadcast in the Plup app.");
            } else if (path.startsWith("/event/")) {
                page(ex, "Plup event", "Event " + path.substring(7).replaceAll("[^\\w-]", ""));
            } else {
                page(ex, "Not found", "Nothing is served here.");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    /**
     * Short links live only in this process's list, so after a restart an earlier short link gets
     * the 404 page, where a real shortener keeps its links.
     */
    private static synchronized int keep(String longUrl) {
        links.add(longUrl);
        return links.size() - 1;
    }

    private static synchronized String longUrl(int index) {
        return index < links.size() ? links.get(index) : null;
    }

    private static void page(HttpExchange ex, String title, String text) throws IOException {
        String html = "<html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                + text + "</p></body></html>";
        send(ex, title.equals("Not found") ? 404 : 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
    }

    /** A 160x120 PNG in one colour that the name picks. */
    private static byte[] picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 256f, 0.5f, 0.85f);
        for (int y = 0; y < 120; y++) for (int x = 0; x < 160; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
