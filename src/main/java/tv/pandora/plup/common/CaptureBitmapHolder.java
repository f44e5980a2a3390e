package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Holds the one screenshot being shared, from the capture on the broadcast screen to the share
 * popup that previews, rotates, saves and uploads it.
 */
public class CaptureBitmapHolder {

    private static CaptureBitmapHolder instance;

    private Bitmap bitmap;

    /**
     * Created on first use. The method is synchronized so two threads cannot make two holders.
     */
    public static synchronized CaptureBitmapHolder getInstance() {
        if (instance == null) {
            instance = new CaptureBitmapHolder();
        }
        return instance;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setCaptureBitmap(Bitmap bitmap) {
        setCaptureBitmap(bitmap, false);
    }

    /**
     * With recyclePrevious, the bitmap held so far is recycled, unless it is the same one.
     */
    public void setCaptureBitmap(Bitmap bitmap, boolean recyclePrevious) {
        // Skipping the same bitmap keeps a re-set from recycling the bitmap that is then held.
        if (recyclePrevious && this.bitmap != null && this.bitmap != bitmap && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
    }

    /**
     * Drops the held bitmap without recycling it, since a view may still be drawing it.
     */
    public void clearBitmap() {
        bitmap = null;
    }

    /**
     * Turns the held bitmap 90 degrees clockwise, keeps the result and returns it; null when
     * nothing is held.
     */
    public Bitmap rotateBitmap() {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // A 1080 by 1920 capture becomes 1920 by 1080. The bitmap held before is replaced, not
        // recycled.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    /**
     * Saves under a name taken from the current time.
     */
    public String saveBitmapPath(Context context, boolean waterMark) {
        // Two saves in the same millisecond get the same name, and the later one overwrites the
        // earlier.
        return saveBitmapPath(context, waterMark, "capture_" + System.currentTimeMillis());
    }

    /**
     * Writes the held bitmap as "fileName.jpg" into the app's capture folder, with the app
     * watermark drawn on the saved copy when waterMark is set. Returns the file path, or "" when
     * nothing is held or writing fails.
     */
    public String saveBitmapPath(Context context, boolean waterMark, String fileName) {
        if (bitmap == null) {
            return "";
        }
        return CommonUtils.saveBitmap(context, bitmap, waterMark, fileName);
    }
}
