package tv.pandora.plup.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes inline Base64 image data off the main thread, caches it in BitmapLruCache and shows it.
 * execute(data, cacheKey): the key is the one callers look up before starting the task.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * The view is held only weakly, so a view dropped during decoding can be collected;
     * onPostExecute then skips it.
     */
    private final WeakReference<ImageView> imageViewRef;

    public ImageLoadTask(ImageView imageView) {
        imageViewRef = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            byte[] bytes = Base64.decode(params[0].getBytes(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                // Cached under params[1] when given, else under the Base64 data itself, so the key
                // matches what callers look up.
                BitmapLruCache.getInstance().put(params.length > 1 ? params[1] : params[0], bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            // Data that is not Base64 or not an image leaves the view as it was.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewRef.get();
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
