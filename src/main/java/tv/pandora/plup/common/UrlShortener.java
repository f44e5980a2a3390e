package tv.pandora.plup.common;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.pandora.plup.PlupConfig;

/**
 * Turns a long share link into a short one through the shortening service at
 * PlupConfig.URL_SHORTENER_URL. Blocking; call it off the main thread.
 */
public class UrlShortener {

    /**
     * POSTs {"longUrl": url} as JSON and reads the short link from the "id" field of the JSON
     * reply, or from a plain-text reply that is itself a link. On any failure the long url is
     * returned unchanged, so sharing still works without the service.
     */
    public static String shorten(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(PlupConfig.URL_SHORTENER_URL).openConnection();
            conn.setConnectTimeout(HttpUtils.TIMEOUT_MS);
            conn.setReadTimeout(HttpUtils.TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(new JSONObject().put("longUrl", url).toString().getBytes("UTF-8"));
            out.close();
            // Any status outside 200..299 gives back the long url.
            if (conn.getResponseCode() / 100 != 2) {
                return url;
            }
            String body = new String(HttpUtils.readAll(conn.getInputStream()), "UTF-8").trim();
            // A JSON reply without "id" gives "", which fails the "http" test below and falls
            // back.
            String shortUrl = body.startsWith("{") ? new JSONObject(body).optString("id") : body;
            // Only a reply starting with "http" counts as a link; anything else keeps the long
            // url.
            return shortUrl.startsWith("http") ? shortUrl : url;
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(UrlShortener.class.getSimpleName(), e);
            return url;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early returns.
                conn.disconnect();
            }
        }
    }
}
