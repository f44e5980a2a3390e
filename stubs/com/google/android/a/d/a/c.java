// Stand-in for the scrambled video player's renderer builder (name as the app calls it): opens the stream address on a worker thread and tells the player whether it could be read; no renderer decodes anything.
package com.google.android.a.d.a;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class c implements a_2.f {

    private final String userAgent;
    private final String url;
    private volatile boolean canceled;

    public c(Context context, String userAgent, String url, com.google.android.a.a.a_2 audioCapabilities) {
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(final a_2 player) {
        canceled = false;
        new Thread("renderer-builder") {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    open();
                } catch (Exception e) {
                    failure = e;
                }
                final Exception result = failure;
                player.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (canceled) return;
                        if (result == null) player.rendererBuilt();
                        else player.rendererFailed(result);
                    }
                });
            }
        }.start();
    }

    /**
     * Only checks that the address answers and gives a first byte, ignoring the context and audio
     * capabilities; no renderer is built here, whereas a real renderer builder sets up the
     * player's decoding renderers.
     */
    private void open() throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", userAgent);
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400) throw new IOException("Response code: " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            in.read();
            in.close();
        } finally {
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }

    @Override
    public void cancel() {
        canceled = true;
    }
}
