// Stand-in for the Amazon S3 service: a small path-style S3-like HTTP server on loopback that stores objects in memory and serves them back.
package s3;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles PUT (object, and ?acl on a stored object), GET, HEAD and DELETE on /bucket/key. PUT bodies in
 * the SDK's aws-chunked signing format are unwrapped. Signatures are not checked. A plain socket
 * server is used because the SDK reads response headers such as "ETag" with their exact case.
 */
public class LocalS3Server {

    public static class StoredObject {
        public final byte[] data;
        public final String contentType;
        public final String etag;
        public final long lastModified = System.currentTimeMillis();
        /** Cache-Control, x-amz-acl and x-amz-meta-* headers sent with the PUT. */
        public final Map<String, String> headers;

        StoredObject(byte[] data, String contentType, Map<String, String> headers) {
            this.data = data;
            this.contentType = contentType;
            this.etag = md5Hex(data);
            this.headers = headers;
        }
    }

    /**
     * Any bucket name is accepted, because objects are kept under "bucket/key" and no bucket has
     * to exist first; S3 answers NoSuchBucket for a bucket that does not exist.
     */
    private static final Map<String, StoredObject> objects = new ConcurrentHashMap<String, StoredObject>();
    private static ServerSocket server;

    /** Starts on the given loopback port (0 picks a free one); returns the port in use. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            final ServerSocket s = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            server = s;
            Thread accept = new Thread("LocalS3Server") {
                @Override
                public void run() {
                    while (!s.isClosed()) {
                        try {
                            final Socket c = s.accept();
                            Thread t = new Thread("LocalS3Server-conn") {
                                @Override
                                public void run() {
                                    serve(c);
                                }
                            };
                            t.setDaemon(true);
                            t.start();
                        } catch (IOException e) {
                            // a connection that failed to open
                        }
                    }
                }
            };
            accept.setDaemon(true);
            accept.start();
        }
        return server.getLocalPort();
    }

    /** Returns the stored object, or null. */
    public static StoredObject get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** Names ("bucket/key") of every stored object, sorted. */
    public static Set<String> keys() {
        return new TreeSet<String>(objects.keySet());
    }

    public static void clear() {
        objects.clear();
    }

    private static void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null && requestLine.length() > 0) {
                Map<String, String> h = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                String line;
                while ((line = readLine(in)) != null && line.length() > 0) {
                    int colon = line.indexOf(':');
                    if (colon > 0) h.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(h.get("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("US-ASCII"));
                    out.flush();
                }
                byte[] body;
                if (h.containsKey("Content-Length")) {
                    body = readFully(in, Integer.parseInt(h.get("Content-Length")));
                } else if ("chunked".equalsIgnoreCase(h.get("Transfer-Encoding"))) {
                    body = readHttpChunks(in);
                } else {
                    body = new byte[0];
                }
                String[] parts = requestLine.split(" ");
                boolean close = "close".equalsIgnoreCase(h.get("Connection"));
                handle(parts[0], parts.length > 1 ? parts[1] : "/", h, body, out);
                if (close) break;
            }
        } catch (Exception e) {
            // connection dropped
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static void handle(String method, String uri, Map<String, String> h, byte[] body, OutputStream out) throws IOException {
        int q = uri.indexOf('?');
        String query = q >= 0 ? uri.substring(q + 1) : "";
        String id = URLDecoder.decode((q >= 0 ? uri.substring(0, q) : uri).replace("+", "%2B"), "UTF-8");
        if (id.startsWith("/")) id = id.substring(1);
        int slash = id.indexOf('/');
        Map<String, String> rh = new LinkedHashMap<String, String>();
        // Only path-style requests are served here. S3 also takes the bucket from the host name. A
        // path with no key, which S3 treats as a bucket request such as a listing, gets 400 here.
        if (slash <= 0 || slash == id.length() - 1) {
            error(out, 400, "InvalidRequest", "Path-style /bucket/key expected");
        } else if ("PUT".equals(method) && query.startsWith("acl")) {
            if (objects.containsKey(id)) send(out, 200, rh, null, false);
            else error(out, 404, "NoSuchKey", "The specified key does not exist.");
        } else if ("PUT".equals(method)) {
            String sha = h.get("x-amz-content-sha256");
            String enc = h.get("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"))) {
                body = unchunk(body);
            }
            Map<String, String> kept = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, String> e : h.entrySet()) {
                String name = e.getKey().toLowerCase(Locale.US);
                if (name.startsWith("x-amz-meta-") || name.equals("cache-control") || name.equals("x-amz-acl")) {
                    kept.put(e.getKey(), e.getValue());
                }
            }
            StoredObject o = new StoredObject(body, h.get("Content-Type"), kept);
            objects.put(id, o);
            rh.put("ETag", "\"" + o.etag + "\"");
            send(out, 200, rh, null, false);
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            StoredObject o = objects.get(id);
            if (o == null) {
                error(out, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            rh.put("ETag", "\"" + o.etag + "\"");
            rh.put("Last-Modified", f.format(new Date(o.lastModified)));
            rh.put("Content-Type", o.contentType != null ? o.contentType : "binary/octet-stream");
            rh.putAll(o.headers);
            // Range and conditional headers such as If-None-Match are ignored, so the whole object
            // comes back with 200; S3 can answer 206 or 304 to them.
            send(out, 200, rh, o.data, "HEAD".equals(method));
        } else if ("DELETE".equals(method)) {
            objects.remove(id);
            send(out, 204, rh, null, false);
        } else {
            error(out, 405, "MethodNotAllowed", "The specified method is not allowed.");
        }
    }

    private static void error(OutputStream out, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>local</RequestId></Error>";
        Map<String, String> rh = new LinkedHashMap<String, String>();
        rh.put("Content-Type", "application/xml");
        send(out, status, rh, xml.getBytes("UTF-8"), false);
    }

    private static void send(OutputStream out, int status, Map<String, String> headers, byte[] body, boolean headOnly) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error").append("\r\n");
        sb.append("x-amz-request-id: local\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        if (status != 204) sb.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
        if (body != null && !headOnly) out.write(body);
        out.flush();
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

    private static byte[] readHttpChunks(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            String line = readLine(in);
            int semi = line.indexOf(';');
            int size = Integer.parseInt((semi >= 0 ? line.substring(0, semi) : line).trim(), 16);
            if (size == 0) {
                while ((line = readLine(in)) != null && line.length() > 0) {
                    // trailers
                }
                return out.toByteArray();
            }
            out.write(readFully(in, size));
            readLine(in);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        if (c == -1 && b.size() == 0) return null;
        return b.toString("UTF-8");
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(data, off, length - off);
            if (n < 0) throw new IOException("Unexpected end of request body");
            off += n;
        }
        return data;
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
