/*
 * Downloads a list of URLs on a background thread into files under one local directory, pairing
 * each serverPaths entry with the localFileNames entry at the same index. A file that already
 * exists with nonzero length is not downloaded again. After each item that completes or is
 * skipped, a progress callback is posted. A final success callback is posted once the loop ends,
 * whether or not items failed.
 */
package tv.pandora.plup.common;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ImageDownloader extends Thread {
    private ArrayList<String> serverPaths;
    private String localPath;
    private ArrayList<String> localFileNames;
    public interface DownloadCallback {
        void onSuccess();
        void onProgress(int index, int total);
        void onFail(int index);
    }

    private DownloadCallback callback;
    /**
     * A Handler made with no arguments binds to the looper of the thread that constructs this
     * object, so callbacks run on that thread, and construction needs a thread with a Looper.
     */
    private Handler handler = new Handler();

    public ImageDownloader(ArrayList<String> serverPaths, String localPath, ArrayList<String> localFileNames, DownloadCallback cb) {
        this.serverPaths = serverPaths;
        this.localPath = localPath;
        this.callback = cb;
        this.localFileNames = localFileNames;
    }

    @Override
    public void run() {
        // localFileNames must have at least as many entries as serverPaths, since the same index
        // is used for both.
        for (int index = 0; index < serverPaths.size(); index++) {
            try {
                URL imgurl;
                File file = new File(localPath, localFileNames.get(index));
                // Only download files that are missing or empty
                if (!file.exists() || file.length() <= 0) {
                    imgurl = new URL(serverPaths.get(index));
                    HttpURLConnection conn = (HttpURLConnection) imgurl
                            .openConnection();
                    int len = conn.getContentLength();
                    // The buffer matches small declared sizes and is capped otherwise: a length of
                    // 3000 gives a 3000-byte buffer, while an unknown length (-1) or 20000 gives
                    // 8192.
                    byte[] tmpByte = new byte[len > 0 && len < 8192 ? len : 8192];
                    InputStream is = conn.getInputStream();
                    FileOutputStream fos = new FileOutputStream(file);
                    int Read;
                    long total = 0;
                    try {
                        while (true) {
                            Read = is.read(tmpByte);
                            if (Read <= 0) {
                                break;
                            }
                            fos.write(tmpByte, 0, Read);
                            total += Read;
                        }
                        // Only checked when the server declared a length: with len 5000 and only
                        // 4000 bytes read, the download counts as incomplete.
                        if (len > 0 && total < len)
                            throw new IOException("incomplete download");
                    } catch (IOException e) {
                        fos.close();
                        // Deletes the partial file, so a later run sees it as missing and
                        // downloads it again.
                        file.delete();
                        is.close();
                        // Rethrown to the outer catch, which skips this item's progress callback
                        // and goes on with the next index.
                        throw e;
                    }
                    is.close();
                    fos.close();
                    conn.disconnect();
                }
                // The zero-based index is posted together with the list size, so the last item
                // reports (size - 1, size).
                final int indexFinal = index;
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(indexFinal, serverPaths.size());
                        }
                    });
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }
        }
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }
}
