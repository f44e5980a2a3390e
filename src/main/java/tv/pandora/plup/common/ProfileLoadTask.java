/*
 * Shows one user's profile picture and name in the given views, first from the local DB copy and
 * then from a single Firebase read that also rewrites the DB copy. doInBackground runs
 * loadProfile, which fills the shared fields displayName, imgPath, imgData and bitmap. It calls
 * publishProgress so showProgress paints intermediate values on the main thread, then polls until
 * the Firebase callback sets done. onPostExecute then paints the final fields with showProfile.
 * setExit ends the polling and suppresses every later view update.
 */
package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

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

public class ProfileLoadTask extends AsyncTask<String, Void, Void> {

    /**
     * Volatile because it is written from the Firebase callback and read by the polling loop on
     * the worker thread; exitRequested is shared the same way with the caller's thread.
     */
    private volatile boolean done = false;
    private String displayName = null;
    private String imgPath = null;
    private ImageView imageView = null;
    private TextView nameView = null;
    private TextView subNameView = null;
    private Bitmap bitmap = null;
    private String imgData = null;
    private Handler handler = new Handler();
    private Context context = null;
    /**
     * Set only by the uid constructor and read only by getUid; loadProfile takes the uid from its
     * first argument.
     */
    private String uid = null;
    private volatile boolean exitRequested = false;
    /**
     * When true, the DB copy is not shown, so the views only get the Firebase result in
     * showProfile.
     */
    private boolean rankingList = false;

    @Override
    protected Void doInBackground(String... params) {
        return loadProfile(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        showProfile(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        showProgress(values);
    }

    public ProfileLoadTask(Context context, ImageView imgView, TextView view) {
        imageView = imgView;
        nameView = view;
        this.context = context;
    }

    public ProfileLoadTask(Context context, ImageView imgView, TextView view, TextView viewDesc) {
        imageView = imgView;
        nameView = view;
        subNameView = viewDesc;
        this.context = context;
    }

    public ProfileLoadTask(Context context, String uid, ImageView imgView, TextView view) {
        this.uid = uid;
        imageView = imgView;
        nameView = view;
        this.context = context;
    }

    public void setIsRankingList(boolean isRankingList) {
        rankingList = isRankingList;
    }

    public String getUid() {
        return uid;
    }

    public void setExit(boolean exit) {
        exitRequested = true;
    }

    /**
     * Every exception ends in the outer catch. For example, invalid Base64 in the DB copy throws
     * from loadBitmap, which skips the Firebase read and leaves showProfile to paint whatever
     * fields were already set.
     */
    protected Void loadProfile(String... param) {
        try {
            final String uid = param[0];

            ProfileInfo profileInfo = DBManager.createInstnace(context).getProfileInfo(uid);

            if (profileInfo != null && !rankingList) {
                displayName = profileInfo.getDisplayName();
                imgData = profileInfo.getImgData();
                imgPath = profileInfo.getImgPath();

                bitmap = loadBitmap(imgData);

                publishProgress();
            }

            if (!exitRequested) {
                Firebase ref = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile").child(uid);
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        // Runs on the thread Firebase delivers events on, while doInBackground
                        // keeps polling. done is set on both paths, even for an empty snapshot, so
                        // the loop can end.
                        if (snapshot != null && snapshot.getValue() != null) {
                            HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();

                            try {
                                displayName = (String) data.get("displayName");
                                publishProgress();
                            } catch (Exception e) {
                            }

                            try {
                                imgPath = (String) data.get("imgPath");
                            } catch (Exception e) {
                            }

                            try {
                                imgData = (String) data.get("imgData");

                                bitmap = loadBitmap(imgData);

                                // An empty or missing imgData clears both fields, and so does any
                                // exception from decoding. showProfile then falls back to imgPath
                                // or the default drawable.
                                if (imgData == null || "".equals(imgData)) {
                                    imgData = null;
                                    bitmap = null;
                                }
                            } catch (Exception e) {
                                imgData = null;
                                bitmap = null;
                            }

                            // The DB copy is overwritten with the values just read, including
                            // nulls for missing keys, and this also happens when rankingList is
                            // true.
                            DBManager.createInstnace(context).addProfileInfo(uid, displayName, imgPath, imgData);
                        }

                        done = true;
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        done = true;
                    }
                });

                // Wait until the Firebase callback has run or the task is told to exit.
                while (!done && !exitRequested) {
                    // Polls every 100 ms. If neither callback fires, the worker stays here until
                    // setExit is called.
                    Thread.sleep(100);
                }
            }

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Final paint. Unlike showProgress, it falls back to R.drawable.img_profile_d when there is
     * neither a bitmap nor an imgPath. An empty name is shown as UnKnown.
     */
    protected void showProfile(Void result) {
        if (!exitRequested) {
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else if (imgPath != null && !TextUtils.isEmpty(imgPath)) {
                    // Loads imgPath through the shared ImageLoader with memory and disk caching,
                    // EXIF-based rotation and RGB_565 decoding at 2 bytes per pixel.
                    DisplayImageOptions mDisplayImageOption = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();

                    ImageLoader.getInstance().displayImage(imgPath, imageView, mDisplayImageOption);
                } else {
                    imageView.setImageResource(R.drawable.img_profile_d);
                }

                imageView.invalidate();
            }

            if (nameView != null) {
                nameView.setText(TextUtils.isEmpty(displayName) ? "UnKnown" : displayName);
            }

            if (subNameView != null) {
                subNameView.setText(TextUtils.isEmpty(displayName) ? "UnKnown" : displayName);
            }
        }
    }

    /**
     * Runs on the main thread for each publishProgress call. With no bitmap and no imgPath it
     * leaves the current image in place.
     */
    protected void showProgress(Void... values) {
        if (!exitRequested) {
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else if (imgPath != null && !TextUtils.isEmpty(imgPath)) {
                    DisplayImageOptions mDisplayImageOption = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();

                    ImageLoader.getInstance().displayImage(imgPath, imageView, mDisplayImageOption);
                }

                imageView.invalidate();
            }

            if (nameView != null) {
                nameView.setText(TextUtils.isEmpty(displayName) ? "UnKnown" : displayName);
            }

            if (subNameView != null) {
                subNameView.setText(TextUtils.isEmpty(displayName) ? "UnKnown" : displayName);
            }
        }
    }

    /**
     * Builds a cache key from the imgData field. A 30-character string gives characters 10..14
     * plus 20..24. Strings shorter than 10, and lengths 10 or 12 where the second slice runs past
     * the end and the catch fires, use the whole data as key. On a miss the Base64 text is decoded
     * and the bitmap is stored in BitmapLruCache. Invalid Base64 throws out of this method.
     */
    private Bitmap loadBitmap(String imgdata) {
        String mResultImageDataHash = "";

        // Cache key taken from slices of the image data; falls back to the whole data.
        try {
            if (imgData.length() < 10) {
                mResultImageDataHash = imgData;
            } else {
                mResultImageDataHash = mResultImageDataHash + imgData.substring(imgData.length() / 3, (imgData.length() / 3) + 5);
                mResultImageDataHash = mResultImageDataHash + imgData.substring((imgData.length() / 3) * 2, ((imgData.length() / 3) * 2) + 5);
            }
        } catch (Exception e) {
            mResultImageDataHash = imgData;
        }

        Bitmap mResultBitmap = BitmapLruCache.getInstance().get(mResultImageDataHash);

        if (mResultBitmap == null && imgData != null) {

            byte[] imageAsBytes = Base64.decode(imgData.getBytes(), Base64.DEFAULT);

            mResultBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            BitmapLruCache.getInstance().put(mResultImageDataHash, mResultBitmap);
        }

        return mResultBitmap;
    }
}
