/*
 * Loads a pair of images per category key, an on image and an off image, through the Universal
 * Image Loader, and keeps the decoded bitmaps in two maps keyed by category key. loadOnImage and
 * loadOffImage rewrite the URL with getImagePath and start the load. The Complete listeners store
 * the result and tell the registered ImageLoadedListener. getLoadedDrawable then builds a
 * pressed/normal drawable from what has arrived, and clearImageDrawable recycles and empties both
 * maps.
 */
package tv.pandora.plup.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;

import tv.pandora.plup.common.ErrorLogger;

public class CategoryImageLoader {
    /**
     * Created lazily on the first getInstance call.
     */
    private static CategoryImageLoader Instance;
    DisplayImageOptions mDisplayImageOption;
    /**
     * Category key to the drawable shown while pressed; mOffDrawables holds the normal-state one.
     */
    private HashMap<String, Drawable> mOnDrawables;
    private HashMap<String, Drawable> mOffDrawables;
    private ImageLoadedListener mListener;

    public static CategoryImageLoader getInstance() {
        if (Instance == null) {
            Instance = new CategoryImageLoader();
        }

        return Instance;
    }

    public CategoryImageLoader() {

        mOnDrawables = new HashMap<>();
        mOffDrawables = new HashMap<>();

        // Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
        // pixel and has no alpha. The fade-in lasts 500 ms.
        mDisplayImageOption = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                .build();
    }


    public void loadOnImage(String key, String url) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // No view is passed, so the bitmap reaches only CompleteOnLoadImage.
        imageLoader.loadImage(getImagePath(url), mDisplayImageOption, new CompleteOnLoadImage(key));
    }

    public void loadOffImage(String key, String url) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.loadImage(getImagePath(url), mDisplayImageOption, new CompleteOffLoadImage(key));
    }

    /**
     * Returns null until the off image has loaded, even if the on image is ready. With only the
     * off image loaded, that image is returned alone.
     */
    public Drawable getLoadedDrawable(String key) {
        Drawable offDrawable = mOffDrawables.get(key);
        Drawable onDrawable = mOnDrawables.get(key);

        Drawable result = null;
        if (offDrawable != null) {

            if (onDrawable != null) {
                StateListDrawable drawable = new StateListDrawable();

                // The pressed state is added before the empty state set, because the empty set
                // matches every state and the first matching entry wins.
                drawable.addState(new int[]{android.R.attr.state_pressed}, onDrawable);
                drawable.addState(new int[]{}, offDrawable);
                result = drawable;
            } else {
                result = offDrawable;
            }
        }

        return result;
    }


    /**
     * Holds a single listener, so a new call replaces the previous one.
     */
    public void setLoadImageListener(ImageLoadedListener listener) {
        this.mListener = listener;
    }

    /**
     * The library's failure callback is not overridden, so a failed load stores nothing and does
     * not notify the listener.
     */
    class CompleteOnLoadImage extends SimpleImageLoadingListener {
        String key;

        public CompleteOnLoadImage(String key) {
            this.key = key;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);

            if (loadedImage != null) {
                mOnDrawables.put(key, new BitmapDrawable(loadedImage));
            }
            // Both the on and the off image notify the listener when they finish.
            if (mListener != null) {
                mListener.onLoadComplete(key);
            }
        }

    }

    class CompleteOffLoadImage extends SimpleImageLoadingListener {
        String key;

        public CompleteOffLoadImage(String key) {
            this.key = key;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            if (loadedImage != null) {
                mOffDrawables.put(key, new BitmapDrawable(loadedImage));
            }
            if (mListener != null) {
                mListener.onLoadComplete(key);
            }
        }
    }


    public static String getImagePath(String url) {
        String result = url;
        if (result.startsWith("http")) {
            try {
                int lastCharIndex = url.lastIndexOf("/");
                String pre = url.substring(0, lastCharIndex);
                String last = url.substring(lastCharIndex, url.length());
                result = pre + "/android/xhdpi" + last;
            } catch (Exception e) {
                ErrorLogger.INSTANCE.error(CategoryImageLoader.class.getSimpleName(), e);
            }
        }
        return result;
    }

    public interface ImageLoadedListener {
        public void onLoadComplete(String key);
    }

    /**
     * Drawables handed out earlier by getLoadedDrawable share these bitmaps, so they must not be
     * drawn after this call.
     */
    public void clearImageDrawable() {

        // The cast below holds because only BitmapDrawable instances are put into either map.
        for (Drawable drawable : mOffDrawables.values()) {
            // 드로어블을 처리하여 일부 메모리 사용을 취소합니다.
            //보통 BitmapDrawable 유형이거나 이에 대한 참조가 포함된 드로어블
            BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
            Bitmap bmp = bmpDrawable.getBitmap();
            if (bmp != null) {
                bmp.recycle();
            }
            // 이제 드로어블은 더 이상 어떤 메모리도 잡아 두지 않습니다.
        }
        mOffDrawables.clear();

        for (Drawable drawable : mOnDrawables.values()) {
            // 드로어블을 처리하여 일부 메모리 사용을 취소합니다.
            //보통 BitmapDrawable 유형이거나 이에 대한 참조가 포함된 드로어블
            BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
            Bitmap bmp = bmpDrawable.getBitmap();
            if (bmp != null) {
                bmp.recycle();
            }
            // 이제 드로어블은 더 이상 어떤 메모리도 잡아 두지 않습니다.
        }
        mOnDrawables.clear();

    }

}
