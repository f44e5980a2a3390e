/*
 * Uploads a local screenshot in the background to S3 as a public-read JPEG. Its key is grouped by
 * the broadcaster id and the uploader's id, and the public URL and pixel size are reported to a
 * callback on the UI thread. doInBackground returns null when the upload throws, and deliverResult
 * turns that null into onFail.
 */
package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class ScreenshotUploadTask extends AsyncTask<String, Void, ScreenshotUploadTask.ScreenshotResult> {

    private Context context;
    private ScreenshotCallback listener;

    public interface ScreenshotCallback {
        public abstract void onSuccess(ScreenshotResult output);
        public abstract void onFail();
    }

    public ScreenshotUploadTask(Context context, ScreenshotCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing task.
     */
    public class ScreenshotResult {
        public int width;
        public int height;
        public String imgUrl;

        public ScreenshotResult(int width, int height, String url) {
            this.width = width;
            this.height = height;
            this.imgUrl = url;
        }
    }


    @Override
    protected ScreenshotResult doInBackground(String... params) {
        // Expects four params: local path, broadcaster id, own id and bucket name. A null bucket
        // falls back to the built-in default name.
        String filepath = params[0];
        String broadcaster_uid = params[1];
        String my_uid = params[2];
        String mBucketName = StringUtils.defaultString(params[3], "live.kr.streamhost.example");

        int width = -1;
        int height = -1;

        // Decoding is used only to read the dimensions. A file that cannot be decoded leaves both
        // at -1 and does not stop the upload.
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            bitmap.recycle();
        } catch (Exception e) {}

        File file = new File(filepath);
        FileInputStream in = null;

        ScreenshotResult result = null;

        String mImgCdnUrl = AwsHelper.S3_ENDPOINT + "/" + mBucketName + "/";
        // For ids "7" and "9" and a file "/sdcard/a.jpg", the key becomes
        // screenshot/liveShare/7/9/a.jpg.
        String mAwsKeyRoot = "screenshot/liveShare/"+broadcaster_uid+"/"+my_uid+"/";

        try {
            in = new FileInputStream(file);

            long start = System.currentTimeMillis();

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setCacheControl(String.valueOf(86400));
            metadata.setContentType("image/jpeg");
            metadata.setContentLength(file.length());

            // Keeps the local file name as the object name, so the same file name under the same
            // pair of ids writes to the same key.
            PutObjectRequest request = new PutObjectRequest(mBucketName, mAwsKeyRoot + file.getName(), in, metadata);
            request.setCannedAcl(CannedAccessControlList.PublicRead);
            AwsHelper.getS3Client(context, mBucketName).putObject(request);

            // The reported URL is the S3 endpoint, the chosen bucket and the key joined with
            // slashes.
            String url = mImgCdnUrl + mAwsKeyRoot + file.getName();
            result = new ScreenshotResult(width, height, url);

        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());

        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());

        } finally {
            // Closes the stream whether the upload succeeded or threw.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }
        return result;
    }


    @Override
    protected void onPostExecute(ScreenshotResult output) {
        // AsyncTask runs this on the UI thread, so callbacks may update views directly.
        deliverResult(output);
    }

    protected void deliverResult(ScreenshotResult output) {
        if (output != null) {
            if (listener != null)
                listener.onSuccess(output);
        } else {
            if (listener != null)
                listener.onFail();
        }
    }

}
