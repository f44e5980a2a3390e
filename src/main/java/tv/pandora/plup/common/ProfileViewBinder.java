/*
 * Each executeOnExecutor call queues one runnable that clears the views and shows the cached
 * ProfileInfo. It then starts a single Firebase read, whose result is compared field by field with
 * what is shown. The result is drawn only if something changed and the image view is still tagged
 * with the same uid, and it is always written back to the DB in that case. resetViews and
 * updateViews are the only methods that touch views, and both do so through handler posts.
 * updateViews copies the fields before posting, so a later load cannot change what an earlier post
 * draws.
 */
package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.star.tasks.ProfileTaskQueue;

/**
 * Binds one user's profile (picture, name, description) to a set of views. The DB copy is shown
 * first, then a Firebase read refreshes it. Work runs on ProfileTaskQueue and view
 * changes are posted to the main thread.
 */
public class ProfileViewBinder {

    private ImageView profileImageView = null;
    private TextView nameView = null;
    private TextView subNameView = null;
    private TextView descView = null;
    private CollapsingToolbarLayout toolbarLayout = null;

    /**
     * Profile fields belong to the instance and are overwritten by each load. They keep the
     * previous user's values until the DB or Firebase step replaces them, and the Firebase change
     * check compares against whatever they hold.
     */
    Context context = null;
    String displayName = "";
    String imgPath = "";
    String imgData = "";
    String uid = "";
    String desc = "";
    /**
     * Shown when the loaded desc is empty; when this is null, R.string.main_log_list_desc_no is
     * used instead.
     */
    String defaultDesc = null;

    /**
     * Placeholder that resetViews sets on non-Drawee image views; null means
     * R.drawable.img_profile_d.
     */
    private ColorDrawable defaultDrawable = null;
    /**
     * When true, the name is wrapped in the main_log_list_names format string.
     */
    private boolean isLogList = false;

    private boolean exitRequested = false;
    private boolean rankingList = false;

    /**
     * Bound to the Looper of the constructing thread, so the binder must be built on a thread that
     * has one, normally the main thread. Every view change is posted here and runs in posting
     * order.
     */
    private Handler handler = new Handler();

    static int maxDisplayCount = 99;

    public ProfileViewBinder(Context context, ImageView imgView, TextView view) {
        profileImageView = imgView;
        nameView = view;
        this.context = context;
    }

    public ProfileViewBinder(Context context, ImageView imgView, TextView view, CollapsingToolbarLayout layout) {
        profileImageView = imgView;
        nameView = view;
        this.context = context;
        toolbarLayout = layout;
    }

    public ProfileViewBinder(Context context, ImageView imgView, TextView view, TextView viewDesc) {
        profileImageView = imgView;
        nameView = view;
        subNameView = viewDesc;
        this.context = context;
    }

    /**
     * The second TextView goes to descView here, not to subNameView.
     */
    public ProfileViewBinder(Context context, ImageView imgView, TextView view, TextView viewDesc, boolean isRankingList) {
        profileImageView = imgView;
        nameView = view;
        descView = viewDesc;
        this.context = context;
    }

    public ProfileViewBinder(Context context, ImageView imgView, TextView view, TextView viewDesc, boolean isLogList, TextView descView) {
        profileImageView = imgView;
        nameView = view;
        subNameView = viewDesc;
        this.context = context;
        this.isLogList = isLogList;
        this.descView = descView;
    }

    public ProfileViewBinder(Context context, ImageView imgView, TextView view, TextView viewDesc, boolean isLogList, TextView descView, String desc) {
        profileImageView = imgView;
        nameView = view;
        subNameView = viewDesc;
        this.context = context;
        this.isLogList = isLogList;
        this.descView = descView;
        defaultDesc = desc;
    }

    public ProfileViewBinder(Context context, ImageView imgView, TextView view, boolean isLogList) {
        profileImageView = imgView;
        nameView = view;
        this.context = context;
        this.isLogList = isLogList;
    }

    public ProfileViewBinder(Context context, ImageView imgView, TextView view, boolean isLogList, TextView descView) {
        profileImageView = imgView;
        nameView = view;
        this.context = context;
        this.isLogList = isLogList;
        this.descView = descView;
    }

    public ProfileViewBinder(Context context, ImageView imgView, TextView view, boolean isLogList, TextView descView, String desc) {
        profileImageView = imgView;
        nameView = view;
        this.context = context;
        this.isLogList = isLogList;
        this.descView = descView;
        defaultDesc = desc;
    }

    /**
     * Only the uid constructors set the field that getUid returns; loads use the uid passed to
     * executeOnExecutor.
     */
    public ProfileViewBinder(Context context, String uid, ImageView imgView, TextView view) {
        this.uid = uid;
        profileImageView = imgView;
        nameView = view;
        this.context = context;
    }

    public ProfileViewBinder(Context context, String uid, ImageView imgView, TextView view, TextView desc) {
        this.uid = uid;
        profileImageView = imgView;
        nameView = view;
        descView = desc;
        this.context = context;
    }

    public ProfileViewBinder(Context context, String uid, ImageView imgView, TextView view, ColorDrawable defaultImg) {
        this.uid = uid;
        profileImageView = imgView;
        nameView = view;
        this.context = context;
        defaultDrawable = defaultImg;
    }

    /**
     * When true, the DB copy is neither shown at first nor redrawn after a cancelled read. Only a
     * changed Firebase result is displayed.
     */
    public void setIsRankingList(boolean isRankingList) {
        rankingList = isRankingList;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Takes effect only if set before the queued runnable reaches the Firebase step. Posts and
     * callbacks already in flight still update views and the DB.
     */
    public void setExit(boolean exit) {
        exitRequested = true;
    }

    /**
     * A null or empty uid does nothing. The reset is posted before any updateViews post from the
     * same load, so the cleared views and the uid tag come first on the main thread.
     */
    public void executeOnExecutor(final String uid) {
        ProfileTaskQueue.add(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!TextUtils.isEmpty(uid)) {
                        resetViews(uid);

                        final ProfileInfo profileInfo = DBManager.createInstnace(context).getProfileInfo(uid);

                        // The DB copy is drawn at once, without the tag check applied to Firebase
                        // results.
                        if (profileInfo != null && !rankingList) {
                            displayName = profileInfo.getDisplayName();
                            imgData = profileInfo.getImgData();
                            imgPath = profileInfo.getImgPath();
                            desc = profileInfo.getDesc();

                            updateViews();
                        }

                        if (!exitRequested) {
                            Firebase myFirebaseRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile").child(uid);
                            myFirebaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    // A null value, such as no profile node for the uid, leaves
                                    // the DB copy on screen and writes nothing. Otherwise the map
                                    // is handled in a second queued runnable rather than in this
                                    // callback.
                                    if (snapshot != null && snapshot.getValue() != null) {
                                        final HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();

                                        ProfileTaskQueue.add(new Runnable() {
                                            @Override
                                            public void run() {
                                                boolean mIsUpdated = false;

                                                // A field counts as changed only when Firebase holds
                                                // a non-null value that differs from the current
                                                // one. A missing key still sets the field to null,
                                                // but without a redraw. A non-String value throws
                                                // ClassCastException and leaves that field as it
                                                // was. Example: DB name A and Firebase name B, with
                                                // all other fields equal, gives one redraw showing
                                                // B.
                                                try {
                                                    String dat = (String) data.get("displayName");
                                                    if (dat != null && !dat.equals(displayName)) {
                                                        mIsUpdated = true;
                                                    }
                                                    displayName = dat;
                                                } catch (Exception e) {}

                                                try {
                                                    String dat = (String) data.get("imgPath");
                                                    if (dat != null && !dat.equals(imgPath)) {
                                                        mIsUpdated = true;
                                                    }
                                                    imgPath = dat;
                                                } catch (Exception e) {}

                                                try {
                                                    String dat = (String) data.get("imgData");
                                                    if (dat != null && !dat.equals(imgData)) {
                                                        mIsUpdated = true;
                                                    }
                                                    imgData = dat;
                                                } catch (Exception e) {}

                                                try {
                                                    String dat = (String) data.get("desc");
                                                    if (dat != null && !dat.equals(desc)) {
                                                        mIsUpdated = true;
                                                    }
                                                    desc = dat;
                                                } catch (Exception e) {}

                                                if (mIsUpdated) {
                                                    // The view was rebound to another user in the meantime.
                                                    try {
                                                        // Compares the uid captured by this load with the
                                                        // tag resetViews set, so a view reused for another
                                                        // user keeps that user's content. Returning here
                                                        // also skips the DB write below.
                                                        if (profileImageView != null && !uid.equals(profileImageView.getTag())) {
                                                            return;
                                                        }
                                                    } catch (Exception e) {}

                                                    try {
                                                        updateViews();
                                                    } catch (Exception e) {
                                                        return;
                                                    }
                                                }

                                                // Runs whenever the redraw step did not return, even
                                                // when nothing changed. It stores the Firebase
                                                // values, with nulls for missing keys, as the new DB
                                                // copy.
                                                try {
                                                    DBManager.createInstnace(context).addProfileInfo(uid, displayName, imgPath, imgData, desc);
                                                } catch (Exception e) {}
                                            }
                                        });
                                    }

                                }

                                @Override
                                public void onCancelled(FirebaseError firebaseError) {
                                    // A cancelled read redraws the DB copy, but only if one was
                                    // shown before.
                                    if (profileInfo != null && !rankingList) {
                                        updateViews();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Every image view gets the uid tag. Drawee views keep their current image, while other image
     * views also get the placeholder. All text views and the toolbar title are cleared, so no
     * previous user's text stays visible during the load.
     */
    private void resetViews(final String uid) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(profileImageView != null) {
                        if(profileImageView instanceof SimpleDraweeView) {
                            profileImageView.setTag(uid);
                        }else {
                            profileImageView.setTag(uid);

                            if (defaultDrawable != null) {
                                profileImageView.setImageDrawable(defaultDrawable);
                            } else {
                                profileImageView.setImageResource(R.drawable.img_profile_d);
                            }
                        }
                    }
                }catch (Exception e) {}

                try {
                    if (nameView != null) {
                        nameView.setText("");
                    }
                } catch (Exception e) {}

                try {
                    if (subNameView != null) {
                        subNameView.setText("");
                    }
                } catch (Exception e) {
                }

                try {
                    if (descView != null) {
                        descView.setText("");
                    }
                } catch (Exception e) {
                }

                try {
                    if(toolbarLayout != null){
                        toolbarLayout.setTitle("");
                    }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Decodes imgData on the calling thread, then posts the drawing. Non-empty imgData wins: if
     * its decode failed, the view keeps its current image and imgPath is not tried. imgPath is
     * loaded only when imgData is empty.
     */
    private void updateViews() {

        final Bitmap bitmap;
        final String shownName = displayName;
        final String shownImgData = imgData;
        final String shownImgPath = imgPath;
        final String shownDesc = desc;

        Bitmap bit = null;

        try{
            // No decode is done without an image view, so text-only binders do not pay for Base64
            // decoding.
            if(profileImageView != null && !TextUtils.isEmpty(imgData)) {
                bit = decodeImage(imgData);
            }
        }catch (Exception e) {}

        bitmap = bit;

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (profileImageView != null && !TextUtils.isEmpty(shownImgData)) {
                        if (bitmap != null) {
                            profileImageView.setImageBitmap(bitmap);
                        }
                    } else if(profileImageView != null && !TextUtils.isEmpty(shownImgPath)) {
                        // Drawee views load the path through Fresco. The listener starts an
                        // animated image once the final image is set and ignores every other
                        // event.
                        if(profileImageView instanceof SimpleDraweeView) {
                            Uri uri = Uri.parse(shownImgPath);

                            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();

                            DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setControllerListener(new ControllerListener<ImageInfo>() {
                                        @Override public void onSubmit(String id, Object callerContext) { }
                                        @Override public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                            if (animatable != null) {
                                                try {
                                                    animatable.start();
                                                } catch (Exception e) {}
                                            }
                                        }
                                        @Override public void onIntermediateImageSet(String id, ImageInfo imageInfo) { }
                                        @Override public void onIntermediateImageFailed(String id, Throwable throwable) { }
                                        @Override public void onFailure(String id, Throwable throwable) { }
                                        @Override public void onRelease(String id) { }
                                    })
                                    .setImageRequest(request)
                                    .build();

                            ((SimpleDraweeView) profileImageView).setController(controller);
                        }else{
                            // Other image views load through the shared ImageLoader with memory
                            // and disk cache, EXIF rotation and RGB_565 decoding.
                            DisplayImageOptions mDisplayImageOption = new DisplayImageOptions.Builder()
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .considerExifParams(true)
                                    .bitmapConfig(Bitmap.Config.RGB_565)
                                    .build();

                            ImageLoader.getInstance().displayImage(shownImgPath, profileImageView, mDisplayImageOption);
                        }
                    }
                }catch (Exception e) {}

                try {
                    if (nameView != null) {
                        if (isLogList) {
                            // Log lists fill the main_log_list_names format with the name; other
                            // lists show the name as it is.
                            nameView.setText(String.format(context.getString(R.string.main_log_list_names), shownName));
                        } else {
                            nameView.setText(shownName);
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    if (subNameView != null) {
                        subNameView.setText(shownName);
                    }
                } catch (Exception e) {
                }

                try {
                    if (toolbarLayout != null) {
                        toolbarLayout.setTitle(shownName);
                    }
                } catch (Exception e) {
                }

                // Description precedence: the loaded desc if non-empty, then defaultDesc, then
                // R.string.main_log_list_desc_no.
                try {
                    if (descView != null) {
                        if(!TextUtils.isEmpty(shownDesc)) {
                            descView.setText(shownDesc);
                        }else if(defaultDesc != null){
                            descView.setText(defaultDesc);
                        }else{
                            descView.setText(context.getString(R.string.main_log_list_desc_no));
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Uses the same key scheme as ProfileLoadTask.loadBitmap, built from the imgData field. A
     * 30-character string gives characters 10..14 plus 20..24. Lengths below 10, and 10 or 12
     * where the second slice overruns and the catch fires, key on the whole data. On a hit no
     * decode happens. Invalid Base64 throws to updateViews, which catches it and leaves the bitmap
     * null.
     */
    private Bitmap decodeImage(String binary) {
        String mResultImageDataHash = "";

        // Cache key taken from slices of the image data; falls back to the whole data.
        try {
            if (imgData.length() < 10) {
                mResultImageDataHash = imgData;
            } else {
                mResultImageDataHash = mResultImageDataHash + imgData.substring(imgData.length() / 3, (imgData.length() / 3) + 5);
                mResultImageDataHash = mResultImageDataHash + imgData.substring((imgData.length() / 3) * 2, ((imgData.length() / 3) * 2) + 5);
            }
        } catch (Exception ex) {mResultImageDataHash = imgData;}

        Bitmap mResultBitmap = BitmapLruCache.getInstance().get(mResultImageDataHash);

        if (mResultBitmap == null && imgData != null) {
            byte[] imageAsBytes = Base64.decode(imgData.getBytes(), Base64.DEFAULT);
            mResultBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            BitmapLruCache.getInstance().put(mResultImageDataHash, mResultBitmap);
        }

        return mResultBitmap;
    }
}
