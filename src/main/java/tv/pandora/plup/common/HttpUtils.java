package tv.pandora.plup.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP helpers; call them off the main thread.
 */
public class HttpUtils {

    static final int TIMEOUT_MS = 10000;

    /**
     * GETs url with params appended as an encoded query string and headers set on the request,
     * both optional. Returns the body decoded with charset, or "" on any failure or a non-2xx
     * status, so an empty result means the server could not be reached.
     */
    public static String SimpleGet(String url, Map<String, String> params, Map<String, String> headers, String charset) {
        HttpURLConnection conn = null;
        try {
            StringBuilder target = new StringBuilder(url);
            if (params != null && !params.isEmpty()) {
                char sep = url.contains("?") ? '&' : '?';
                for (Map.Entry<String, String> p : params.entrySet()) {
                    target.append(sep).append(URLEncoder.encode(p.getKey(), charset))
                            .append('=').append(URLEncoder.encode(p.getValue(), charset));
                    sep = '&';
                }
            }
            conn = (HttpURLConnection) new URL(target.toString()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return "";
            }
            return new String(readAll(conn.getInputStream()), charset);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(HttpUtils.class.getSimpleName(), e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
