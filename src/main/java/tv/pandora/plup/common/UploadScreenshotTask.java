package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads a broadcast thumbnail into the live stream's folder "stream/{uid}/live/{startTime}/" of
 * the given bucket, public-read, and reports its URL and pixel size through ImageUploadTask's
 * UploadListener. Arguments: file path, uid, previous file name (deleted from the same folder
 * when not empty), bucket name, start time.
 */
public class UploadScreenshotTask extends ImageUploadTask {

    private Context context;

    public UploadScreenshotTask(Context context, UploadListener listener) {
        super(context, listener);
        this.context = context;
    }

    @Override
    protected UploadResult uploadImage(String... param) {
        String filePath = param[0];
        String uid = param[1];
        String beforeFileName = param[2];
        String bucketName = param[3];
        // For example, uid "u1" and start time "1500" give "stream/u1/live/1500/".
        String keyRoot = "stream/" + uid + "/live/" + param[4] + "/";

        // The size stays -1 when the file cannot be decoded (decodeFile gives null and the
        // exception is caught). The upload still goes on.
        int width = -1;
        int height = -1;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // Only the size was needed, so the pixels are freed before the upload.
            bitmap.recycle();
        } catch (Exception e) {
        }

        File file = new File(filePath);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setCacheControl(String.valueOf(86400));
            metadata.setContentType("image/jpeg");
            // The length comes from the file, so the client is told the size before reading the
            // stream.
            metadata.setContentLength(file.length());

            PutObjectRequest request = new PutObjectRequest(bucketName, keyRoot + file.getName(), in, metadata);
            request.setCannedAcl(CannedAccessControlList.PublicRead);
            AmazonS3Client s3 = AwsHelper.getS3Client(context, bucketName);
            s3.putObject(request);

            // The old thumbnail is removed only after the new one is stored. It is never removed
            // when the names match, since that would delete the new upload.
            if (!TextUtils.isEmpty(beforeFileName) && !beforeFileName.equals(file.getName())) {
                // Only the name part of beforeFileName is used, looked up in the same folder.
                s3.deleteObject(bucketName, keyRoot + new File(beforeFileName).getName());
            }
            // Served back by the store itself, path-style (its address is a setting), as ImageUploadTask's.
            return new UploadResult(width, height, AwsHelper.S3_ENDPOINT + "/" + bucketName + "/" + keyRoot + file.getName());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), String.valueOf(e.getMessage()));
            // Any failure, including a failed delete after a stored upload, returns null with no
            // URL or size.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
