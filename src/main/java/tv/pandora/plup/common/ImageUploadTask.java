/*
 * Uploads one local image file to an S3 bucket as a publicly readable object, optionally deletes
 * an older image under the same key prefix, and reports the image's pixel size and a URL for it.
 * execute hands its string arguments to uploadImage on the AsyncTask worker thread. The returned
 * UploadResult, or null on failure, reaches notifyResult in onPostExecute on the main thread,
 * which calls onSuccess or onFail.
 */
package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageUploadTask extends AsyncTask<String, Void, ImageUploadTask.UploadResult> {

    private Context context = null;
    private UploadListener listener = null;

    /**
     * Width and height stay -1 when the file could not be decoded as a bitmap; imgUrl is built
     * locally.
     */
    public class UploadResult {
        public int width;
        public int height;
        public String imgUrl;

        public UploadResult(int width, int height, String imgUrl){
            this.width = width;
            this.height = height;
            this.imgUrl = imgUrl;
        }
    }

    public interface UploadListener {
        public void onSuccess(UploadResult uploadInfo);
        public void onFail();
    }

    @Override
    protected UploadResult doInBackground(String... params) {
        return uploadImage(params);
    }

    @Override
    protected void onPostExecute(UploadResult result) {
        notifyResult(result);
    }

    public ImageUploadTask(Context context, UploadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Arguments: [0] local file path and [1] user id are required, since they are read outside any
     * try. [2] is an optional path of which only the file name is used, as the object to delete.
     * [3] is optional and switches to the notice prefix when it parses to 1. Returns null when the
     * open, put or delete throws.
     */
    protected UploadResult uploadImage(String... param) {
        UploadResult result = null;

        String mFilePath = param[0];
        String mBroadCasterUid = param[1];
        String mDeleteImageName = null;

        try {
            String mDeleteImagePath = param[2];
            File mDeleteImageFile = new File(mDeleteImagePath);
            mDeleteImageName = mDeleteImageFile.getName();
        } catch (Exception e) {
        }

        // decodeFile returns null for a non-image file; the null dereference is caught and both
        // sizes stay -1.
        int mBitmapWidth = -1;
        int mBitmapHeight = -1;

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(mFilePath);
            mBitmapWidth = bitmap.getWidth();
            mBitmapHeight = bitmap.getHeight();
            bitmap.recycle();
        } catch (Exception e) {
        }

        File file = new File(mFilePath);
        FileInputStream inputStream = null;

        final long EXPIRE_TIME = 86400;
        String mBucketName = "img.media.example";
        // Objects are served back by the store itself, path-style (the store's address is a setting).
        String mAwsCdnHost = AwsHelper.S3_ENDPOINT + "/" + mBucketName + "/";

        // Example: uid u1 and file /sdcard/a.jpg give key user/u1/profile/a.jpg. With param[3]
        // equal to 1 the key is noticeimg/a.jpg.
        String mAwsKeyRoot = "user/" + mBroadCasterUid + "/profile/";
        int isNotice = 0;
        try {
            isNotice = Integer.parseInt(param[3]);
        } catch (Exception e) {
        }
        if (isNotice == 1) {
            mAwsKeyRoot = "noticeimg/";
        }

        try {
            inputStream = new FileInputStream(file);

            System.currentTimeMillis();

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setCacheControl(String.valueOf(EXPIRE_TIME));
            metadata.setContentType("image/jpeg");
            metadata.setContentLength(file.length());

            // Only the local file name goes into the key, so a same-named upload under the same
            // prefix replaces the earlier object.
            PutObjectRequest poRequest = new PutObjectRequest(mBucketName, mAwsKeyRoot + file.getName(), inputStream, metadata);
            poRequest.setCannedAcl(CannedAccessControlList.PublicRead);

            AmazonS3 mAmazonS3 = AwsHelper.getS3Client(context, mBucketName);
            mAmazonS3.putObject(poRequest);

            // Runs only after the put succeeded. If the delete throws, result stays null and the
            // listener gets onFail even though the new object was stored.
            if (!TextUtils.isEmpty(mDeleteImageName)) {
                mAmazonS3 = AwsHelper.getS3Client(context, mBucketName);
                mAmazonS3.deleteObject(mBucketName, mAwsKeyRoot + mDeleteImageName);
            }

            // The URL is built from the store's address and the bucket, not returned by S3.
            String mImageUrl = mAwsCdnHost + mAwsKeyRoot + file.getName();

            result = new UploadResult(mBitmapWidth, mBitmapHeight, mImageUrl);
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    protected void notifyResult(UploadResult result) {
        if (result != null){
            if(listener != null){
                listener.onSuccess(result);
            }
        }else{
            if(listener != null){
                listener.onFail();
            }
        }
    }
}
