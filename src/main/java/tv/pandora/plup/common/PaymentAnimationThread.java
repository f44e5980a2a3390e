/*
 * Plays animated WebP overlays on top of an activity, one per chat type at a time, and takes each
 * off once its play time has passed. addAnimations starts the polling thread on first use and
 * calls showAnimation, which adds a full-screen frame for Fresco to load into. Only an animated
 * final image is recorded in the shared map, keyed by chat type, with its start time. The thread
 * scans that map every 100 ms and posts each expired key to the handler, which removes both the
 * view and the map entry.
 */
package tv.pandora.plup.common;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.LinearLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import tv.pandora.plup.data.PaymentItemAnimationData;
import tv.pandora.plup.data.PaymentItemType;

public class PaymentAnimationThread extends Thread {

    /**
     * Bound to the looper of the thread that creates this object, so the object must be built on
     * the UI thread for the posted view removals to run there.
     */
    Handler handler = new Handler();
    Activity activity;

    boolean running = false;
    /**
     * lock guards animations, which is iterated on this thread and written from the UI thread.
     */
    Object lock = new Object();

    HashMap<Long, PaymentItemAnimationData> animations = new HashMap<Long, PaymentItemAnimationData>();
    public PaymentAnimationThread(Activity context) {
        this.activity = context;
    }

    /**
     * Starts the thread only on the first call. The item is shown only when nothing of the same
     * chat type is registered, or when the map is empty.
     */
    public void addAnimations(PaymentItemType data) {

        if (!running) {
            running = true;
            start();
        }

        if (animations.get(data.getChattype()) == null || animations.keySet().size() <= 0) {
            showAnimation(data, false);
        }
    }

    /**
     * The loop exits at its next check of running; removals already posted to the handler still
     * run.
     */
    public void Destory() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            // Keys are collected under the lock and removed later on the UI thread, so the map is
            // not modified while this loop iterates it.
            ArrayList<Long> removes = new ArrayList<Long>();
            synchronized (lock) {
            for (Iterator<Long> iter = animations.keySet().iterator(); iter.hasNext(); ) {
                try {
                    long key = iter.next();
                    PaymentItemAnimationData data = animations.get(key);
                    // An entry expires once the current millisecond time reaches its start plus
                    // its play time. An entry started at 10000 with play time 3000 expires at
                    // 13000.
                    if (Calendar.getInstance().getTimeInMillis() >= data.getTime() + data.getData().getPlaytime()) {
                        removes.add(key);
                    }
                } catch (Exception e) {
                }
            }
            }

            for (long key : removes) {
                try {
                    // The same key can be found again on the next 100 ms pass before this runnable
                    // runs, so the runnable first checks that the entry still exists.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (animations != null && animations.get(key) != null) {
                                LinearLayout layout_frame = animations.get(key).getView();
                                if (layout_frame != null)
                                    ((ViewManager) layout_frame.getParent()).removeView(layout_frame);
                                synchronized (lock) { animations.remove(key); }
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }

            try {
                sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }


    /**
     * The frame is attached before loading starts, so it covers the content view while the image
     * loads.
     */
    private synchronized void showAnimation(final PaymentItemType item, boolean isFirst) {
        final LinearLayout layout_frame = new LinearLayout(activity);
        layout_frame.setGravity(Gravity.CENTER);
        final SimpleDraweeView mSimpleDraweeView = new SimpleDraweeView(activity);


        Uri uri = Uri.parse(item.getWebp_v());
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .build();

        GenericDraweeHierarchy hierarchy = mSimpleDraweeView.getHierarchy();
        // "top" pins the image to the start edge and "bottom" to the end edge. Any other value,
        // including null, centres it.
        if ("top".equals(item.getAlign())) {
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
        } else if ("bottom".equals(item.getAlign())) {
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_END);
        } else {
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        }
        activity.addContentView(layout_frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int status_height = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            status_height = activity.getResources().getDimensionPixelSize(resourceId);
        }

        // Excludes the status bar, so 1920 pixels minus a 63-pixel bar gives 1857. If the dimen
        // resource is not found, status_height stays 0.
        int height = activity.getResources().getDisplayMetrics().heightPixels - status_height;
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, height);

        layout_frame.addView(mSimpleDraweeView, param);

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        // Only animated results are tracked. A still image's frame is detached at
                        // once.
                        if (animatable != null) {
                            PaymentItemAnimationData da = new PaymentItemAnimationData();
                            da.setView(layout_frame);
                            da.setTime(Calendar.getInstance().getTimeInMillis());
                            da.setData(item);
                            // If the same chat type was registered while this image loaded, the
                            // new frame is detached instead of started, keeping one overlay per
                            // chat type.
                            if (animations.get(item.getChattype()) == null) {
                                synchronized (lock) { animations.put(item.getChattype(), da); }
                                animatable.start();
                            } else {
                                ((ViewManager) layout_frame.getParent()).removeView(layout_frame);
                            }
                        } else {
                            ((ViewManager) layout_frame.getParent()).removeView(layout_frame);
                        }
                    }

                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {

                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {

                    }

                    @Override
                    public void onRelease(String id) {

                    }
                })
                .build();
        mSimpleDraweeView.setController(controller);
    }
}
