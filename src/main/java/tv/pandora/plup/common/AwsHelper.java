package tv.pandora.plup.common;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.util.Map;

import tv.pandora.plup.PlupConfig;

/**
 * Builds the shared S3 client and TransferUtility used by the upload tasks. The client talks to
 * S3_ENDPOINT with path-style addresses (/bucket/key), so one client serves every bucket.
 */
public class AwsHelper {

    /** Endpoint in use: PlupConfig.S3_ENDPOINT unless changed (e.g. to a server on another port). */
    public static String S3_ENDPOINT = PlupConfig.S3_ENDPOINT;
    public static String S3_ACCESS_KEY = "local-access-key";
    public static String S3_SECRET_KEY = "local-secret-key";

    private static AmazonS3Client s3Client;
    private static String s3ClientEndpoint;
    private static TransferUtility transferUtility;

    /**
     * One client is kept and rebuilt only when S3_ENDPOINT changes. The bucket is named in each
     * request, so bucketName does not select a client.
     */
    public static synchronized AmazonS3Client getS3Client(Context context, String bucketName) {
        // Checked on every call because S3_ENDPOINT is a public field that can change at any time.
        if (s3Client == null || !S3_ENDPOINT.equals(s3ClientEndpoint)) {
            s3Client = new AmazonS3Client(new StaticCredentialsProvider(new BasicAWSCredentials(S3_ACCESS_KEY, S3_SECRET_KEY)));
            s3Client.setEndpoint(S3_ENDPOINT);
            // With path-style access, the bucket goes into the path, so the endpoint host is used
            // as is for every bucket.
            s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
            s3ClientEndpoint = S3_ENDPOINT;
            // The old TransferUtility holds the old client, so it is dropped and is rebuilt on
            // next use.
            transferUtility = null;
        }
        return s3Client;
    }

    public static synchronized TransferUtility getTransferUtility(Context context, String bucketName) {
        AmazonS3Client client = getS3Client(context, bucketName);
        if (transferUtility == null) {
            transferUtility = new TransferUtility(client, context.getApplicationContext());
        }
        return transferUtility;
    }

    /**
     * Puts the transfer's id, file, state and progress (percent of bytes sent, 0 while the total
     * is unknown) into map.
     */
    public static void fillMap(Map<String, Object> map, TransferObserver observer, boolean isChecked) {
        long total = observer.getBytesTotal();
        // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives 25.
        int progress = total > 0 ? (int) (observer.getBytesTransferred() * 100 / total) : 0;
        map.put("id", observer.getId());
        map.put("checked", isChecked);
        map.put("fileName", observer.getAbsoluteFilePath());
        map.put("progress", progress);
        map.put("state", observer.getState());
    }
}
