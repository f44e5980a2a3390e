/*
 * Uploads a local JPEG in the background as a public-read S3 object under live_report/, then
 * reports its URL and pixel size to a callback on the UI thread. doInBackground returns null when
 * the upload throws, and deliverResult turns that null into onFail.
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

public class ReportImageUploadTask extends AsyncTask<String, Void, ReportImageUploadTask.ReportResult> {

    private Context context;
    private ReportCallback listener;

    public interface ReportCallback {
        public abstract void onSuccess(ReportResult output);
        public abstract void onFail();
    }

    public ReportImageUploadTask(Context context, ReportCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing task.
     */
    public class ReportResult {
        public int width;
        public int height;
        public String imgUrl;

        public ReportResult(int width, int height, String url) {
            this.width = width;
            this.height = height;
            this.imgUrl = url;
        }
    }


    @Override
    protected ReportResult doInBackground(String... params) {
        // params[0] is the local path and params[1] the object name without its extension. A name
        // of "abc" stores the file under live_report/abc.jpg.
        String filepath = params[0];
        String fileName = params[1] + ".jpg";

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

        ReportResult result = null;

        String mBucketName = "img.streamhost.example";
        String mImgCdnUrl = AwsHelper.S3_ENDPOINT + "/" + mBucketName + "/";
        String mAwsKeyRoot = "live_report/";

        try {
            in = new FileInputStream(file);

            long start = System.currentTimeMillis();

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setCacheControl(String.valueOf(86400));
            metadata.setContentType("image/jpeg");
            // The length is taken from the file, so it must not change between here and putObject.
            metadata.setContentLength(file.length());

            PutObjectRequest request = new PutObjectRequest(mBucketName, mAwsKeyRoot + fileName, in, metadata);
            request.setCannedAcl(CannedAccessControlList.PublicRead);
            AwsHelper.getS3Client(context, mBucketName).putObject(request);

            // The reported URL is the S3 endpoint, bucket and key joined with slashes.
            String url = mImgCdnUrl + mAwsKeyRoot + fileName;
            result = new ReportResult(width, height, url);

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
    protected void onPostExecute(ReportResult output) {
        // AsyncTask runs this on the UI thread, so callbacks may update views directly.
        deliverResult(output);
    }

    protected void deliverResult(ReportResult output) {
        if (output != null) {
            if (listener != null)
                listener.onSuccess(output);
        } else {
            if (listener != null)
                listener.onFail();
        }
    }

}
