// Stand-in for the Amazon S3 service: a small path-style S3-like HTTP server on loopback that stores objects in memory and serves them back.
package s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles PUT (object and ?acl), GET, HEAD and DELETE on /bucket/key. PUT bodies sent in the SDK's
 * aws-chunked signing format are unwrapped. Signatures are not checked.
 */
public class LocalS3Server {

    /** Port the app's default S3 endpoint setting points at. */
    public static final int DEFAULT_PORT = 9000;

    public static class StoredObject {
        public final byte[] data;
        public final String contentType;
        public final String etag;
        public final long lastModified;
        public final Map<String, String> headers;

        StoredObject(byte[] data, String contentType, Map<String, String> headers) {
            this.data = data;
            this.contentType = contentType;
            this.etag = md5Hex(data);
            this.lastModified = System.currentTimeMillis();
            this.headers = headers;
        }
    }

    private static final Map<String, StoredObject> objects = new ConcurrentHashMap<String, StoredObject>();
    private static HttpServer server;

    /** Starts on DEFAULT_PORT, or on a free port if that one is taken; returns the port. */
    public static synchronized int start() throws IOException {
        try {
            return start(DEFAULT_PORT);
        } catch (IOException e) {
            return start(0);
        }
    }

    /** Starts on the given loopback port (0 picks a free one); returns the port in use. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.createContext("/", new Handler());
            s.start();
            server = s;
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Returns the stored object, or null. */
    public static StoredObject get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** Keys ("bucket/key") of every stored object, sorted. */
    public static java.util.Set<String> keys() {
        return new java.util.TreeSet<String>(objects.keySet());
    }

    public static void clear() {
        objects.clear();
    }

    private static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String path = ex.getRequestURI().getPath();
                String query = ex.getRequestURI().getRawQuery();
                String id = path.startsWith("/") ? path.substring(1) : path;
                String method = ex.getRequestMethod();
                int slash = id.indexOf('/');
                if (slash <= 0 || slash == id.length() - 1) {
                    error(ex, 400, "InvalidRequest", "Path-style /bucket/key expected");
                    return;
                }
                if ("PUT".equals(method)) {
                    byte[] body = readAll(ex.getRequestBody());
                    if (query != null && query.startsWith("acl")) {
                        if (!objects.containsKey(id)) {
                            error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                        } else {
                            send(ex, 200, null, null);
                        }
                        return;
                    }
                    String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                    String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
                    if ((sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"))) {
                        body = unchunk(body);
                    }
                    Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                    for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet()) {
                        String name = h.getKey().toLowerCase(Locale.US);
                        if (name.startsWith("x-amz-meta-") || name.equals("cache-control") || name.equals("x-amz-acl")) {
                            headers.put(name, h.getValue().get(0));
                        }
                    }
                    StoredObject o = new StoredObject(body, ex.getRequestHeaders().getFirst("Content-Type"), headers);
                    objects.put(id, o);
                    ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
                    send(ex, 200, null, null);
                } else if ("GET".equals(method) || "HEAD".equals(method)) {
                    StoredObject o = objects.get(id);
                    if (o == null) {
                        error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                        return;
                    }
                    ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
                    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("GMT"));
                    ex.getResponseHeaders().set("Last-Modified", f.format(new Date(o.lastModified)));
                    for (Map.Entry<String, String> h : o.headers.entrySet()) {
                        ex.getResponseHeaders().set(h.getKey(), h.getValue());
                    }
                    if ("HEAD".equals(method)) {
                        if (o.contentType != null) ex.getResponseHeaders().set("Content-Type", o.contentType);
                        ex.getResponseHeaders().set("Content-Length", String.valueOf(o.data.length));
                        ex.sendResponseHeaders(200, -1);
                        ex.close();
                    } else {
                        send(ex, 200, o.contentType, o.data);
                    }
                } else if ("DELETE".equals(method)) {
                    objects.remove(id);
                    ex.sendResponseHeaders(204, -1);
                    ex.close();
                } else {
                    error(ex, 405, "MethodNotAllowed", "The specified method is not allowed.");
                }
            } catch (RuntimeException e) {
                error(ex, 500, "InternalError", String.valueOf(e));
            }
        }
    }

    /** Unwraps "hex-size;chunk-signature=...\r\n data \r\n" chunks up to the zero-size one. */
    static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            String header = new String(in, pos, eol - pos);
            int semi = header.indexOf(';');
            int size = Integer.parseInt((semi >= 0 ? header.substring(0, semi) : header).trim(), 16);
            pos = eol + 2;
            if (size == 0) break;
            out.write(in, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>local</RequestId></Error>";
        send(ex, status, "application/xml", xml.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("x-amz-request-id", "local");
        if (body == null || body.length == 0) {
            ex.getResponseHeaders().set("Content-Length", "0");
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
