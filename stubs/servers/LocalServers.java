// Starts every stand-in server that the app's settings (PlupConfig) point at on loopback: the S3 server, the web
// stand-in and the DNS stand-in. The README's start command and the tests call it; each server starts once a process.
package servers;

import java.io.IOException;
import java.net.URL;

import s3.LocalS3Server;
import tv.pandora.plup.PlupConfig;

public final class LocalServers {

    /** What the DNS stand-in answers for PlupConfig.CHECK_DNS_URL: "check" and the region of the upload bucket. */
    private static final String UPLOAD_SERVER = "checkkr.localhost";

    private LocalServers() {
    }

    /** Starts what isn't running yet, and puts the DNS stand-in's record back. */
    public static synchronized void start() {
        LocalDnsServer.cnames.put(PlupConfig.CHECK_DNS_URL, UPLOAD_SERVER);
        try {
            LocalS3Server.start(port(PlupConfig.S3_ENDPOINT));
            for (String url : new String[]{PlupConfig.NETWORK_CHECK_URL, PlupConfig.URL_SHORTENER_URL, PlupConfig.FACEBOOK_LANDING_URL,
                    PlupConfig.FFMPEG_BINARY_URL, PlupConfig.NO_CAPTURE_PICTURE_URL}) {
                LocalWebServer.start(port(url));
            }
            LocalDnsServer.start(PlupConfig.DNS_PORT);
        } catch (IOException e) {
            throw new IllegalStateException("A stand-in server can't take its loopback port; is another run using it?", e);
        }
    }

    static int port(String url) throws IOException {
        return new URL(url).getPort();
    }
}
