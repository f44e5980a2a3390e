/*
 * Offers share options for a broadcast, configured from the host activity's intent extras, and
 * carries out the one that is tapped. The Facebook and KakaoTalk buttons appear only when the
 * packages at index 0 and 1 of R.array.share_app_package are installed. A captured bitmap held in
 * CaptureBitmapHolder decides the route: without one, the link is shared straight away; with one,
 * the bitmap is saved to a file, uploaded by ScreenshotUploadTask, and ShareCallback shares the
 * uploaded image URL. SMS, link copy, invite and image rotation act at once without uploading.
 */
package tv.pandora.plup.ui.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.Prograss.LoadingDialog;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CaptureBitmapHolder;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ContextUtil;
import tv.pandora.plup.common.ScreenshotUploadTask;
import tv.pandora.plup.ui.SharePopupActivity;

public class SharePopupFragment extends Fragment implements View.OnClickListener {
    /**
     * Used both as indexes into share_app_package and as the share kind given to ShareCallback.
     */
    public static final int TYPE_FACEBOOK = 0;
    public static final int TYPE_KAKAO = 1;

    private View rootView;
    private String broadcastTitle;
    private String broadcastUrl;
    private String imagePath;
    private String shareKey;
    private String broadcasterUid;
    private String displayName;
    /**
     * When set, the invite button is shown and wired to this listener.
     */
    private boolean isPrivate;

    /**
     * For a recorded broadcast the KakaoTalk link carries broadcasterUid and startTime in place of
     * shareKey.
     */
    private boolean isVod;
    private long startTime;

    /**
     * Passed to the upload task as its fourth parameter.
     */
    private String bucketName;

    private ImageView shareImageView;
    private int shareType;
    private ScreenshotUploadTask shareTask;
    private LoadingDialog progressDialog;

    public static SharePopupFragment newInstance() {
        SharePopupFragment fragmentFirst = new SharePopupFragment();
        Bundle args = new Bundle();
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused if onCreateView runs again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.share_popup_fragment_ui, container, false);
        }

        shareType = getActivity().getIntent().getIntExtra("type", 0);

        isPrivate = getActivity().getIntent().getBooleanExtra("isPrivate", false);
        shareKey = getActivity().getIntent().getStringExtra("key");
        broadcasterUid = getActivity().getIntent().getStringExtra("broadcasterUid");

        broadcastUrl = getActivity().getIntent().getStringExtra("broadCastUrl");
        broadcastTitle = getActivity().getIntent().getStringExtra("broadcastTitle");
        displayName = getActivity().getIntent().getStringExtra("displayName");
        imagePath = getActivity().getIntent().getStringExtra("imagePath"); // may be null

        isVod = getActivity().getIntent().getBooleanExtra("is_vod", false);
        startTime = getActivity().getIntent().getLongExtra("starttime", 0);

        bucketName = getActivity().getIntent().getStringExtra("bucketname");

        if (isPrivate) {
            rootView.findViewById(R.id.layout_btn_invite).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_btn_invite).setOnClickListener(this);
        }

        rootView.findViewById(R.id.layout_btn_sms).setOnClickListener(this);

        rootView.findViewById(R.id.layout_share).setVisibility(View.VISIBLE);
        // A press or drag on the scroll area sets the host activity's intercept flag; returning
        // false still lets the scroll view handle the event.
        rootView.findViewById(R.id.layout_scroll).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    ((SharePopupActivity) getActivity()).setInterceptTouchEvent(true);
                } else if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
                    ((SharePopupActivity) getActivity()).setInterceptTouchEvent(true);
                }
                return false;
            }
        });

        String[] packageNames = getResources().getStringArray(R.array.share_app_package);
        String packageName;
        // The array position, not the package name, picks the button: an installed package at
        // index 1 reveals layout_kakaotalk, and entries past index 1 reveal nothing.
        for (int i = 0; i < packageNames.length; i++) {
            packageName = packageNames[i];
            if (ContextUtil.isPackageInstalled(packageName, getActivity())) {
                if (i == TYPE_FACEBOOK) {
                    rootView.findViewById(R.id.layout_facebook).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.layout_facebook).setOnClickListener(this);
                } else if (i == TYPE_KAKAO) {
                    rootView.findViewById(R.id.layout_kakaotalk).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.layout_kakaotalk).setOnClickListener(this);
                }
            }
        }

        rootView.findViewById(R.id.iv_rotate).setOnClickListener(this);
        rootView.findViewById(R.id.layout_copy_link).setOnClickListener(this);

        shareImageView = (ImageView) rootView.findViewById(R.id.iv_share);

        // A path from the intent replaces the held bitmap; without one, whatever bitmap the holder
        // already has is used.
        if (imagePath != null) CaptureBitmapHolder.getInstance().setCaptureBitmap(BitmapFactory.decodeFile(imagePath));

        // With no bitmap, the preview and the rotate button are hidden, and the share buttons
        // below take the link-only route.
        if (CaptureBitmapHolder.getInstance().getBitmap() == null) {
            shareImageView.setVisibility(View.GONE);
            rootView.findViewById(R.id.iv_rotate).setVisibility(View.GONE);
        } else {
            shareImageView.setImageBitmap(CaptureBitmapHolder.getInstance().getBitmap());
        }

        // Built once here and reused by showProgress and hideProgress around each upload.
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_loading));
        progressDialog.setCancelable(false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_facebook:
                // With no held bitmap, the link is posted without an image and the activity
                // finishes right away.
                if (CaptureBitmapHolder.getInstance().getBitmap() == null) {
                    CommonUtils.sendFacebookPost(getActivity(), broadcastTitle, broadcastUrl);
                    getActivity().finish();
                    break;
                }
                showProgress();
                // The bitmap must be saved to a file before upload; an empty path shows a toast,
                // hides the dialog and closes the screen without uploading.
                imagePath = CaptureBitmapHolder.getInstance().saveBitmapPath(getActivity(), true);
                if (TextUtils.isEmpty(imagePath)) {
                    Toast.makeText(getActivity(), R.string.broadcast_share_popup_save_fail, Toast.LENGTH_SHORT).show();
                    hideProgress();
                    getActivity().finish();
                    break;
                }

                shareTask = new ScreenshotUploadTask(getActivity(), new ShareCallback(TYPE_FACEBOOK));
                // Runs on the shared thread pool rather than AsyncTask's default serial executor.
                // Parameters are the saved image path, the broadcaster's uid, the current user's
                // uid and the bucket name.
                shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath, broadcasterUid,
                        CommonUtils.getAuthUid(getActivity()), bucketName);

                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:facebook", "sharePopupView");
                break;

            case R.id.layout_btn_invite:
                ((SharePopupActivity) getActivity()).addInviteFragment();
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:invite", "sharePopupView");
                break;

            case R.id.layout_kakaotalk:
                if (CaptureBitmapHolder.getInstance().getBitmap() == null) {
                    // Live broadcasts link by shareKey with a start time of 0; recorded ones link
                    // by broadcasterUid and startTime. Without an image, the URL is null and width
                    // and height are 0.
                    if (!isVod) {
                        CommonUtils.sendKakaoTalkLink(getActivity(), broadcastTitle, shareKey, null, 0, 0, isVod, 0L);
                    } else {
                        CommonUtils.sendKakaoTalkLink(getActivity(), broadcastTitle, broadcasterUid, null, 0, 0, isVod, startTime);
                    }
                    getActivity().finish();
                    break;
                }
                showProgress();
                // Same save-then-upload steps as the Facebook route, but with false passed to
                // saveBitmapPath.
                imagePath = CaptureBitmapHolder.getInstance().saveBitmapPath(getActivity(), false);
                if (TextUtils.isEmpty(imagePath)) {
                    Toast.makeText(getActivity(), R.string.broadcast_share_popup_save_fail, Toast.LENGTH_SHORT).show();
                    hideProgress();
                    getActivity().finish();
                    break;
                }

                shareTask = new ScreenshotUploadTask(getActivity(), new ShareCallback(TYPE_KAKAO));
                shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath, broadcasterUid,
                        CommonUtils.getAuthUid(getActivity()), bucketName);

                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:kakaotalk", "sharePopupView");
                break;

            case R.id.layout_btn_sms:
                // Title and URL are joined by a newline into the message body, and the popup
                // closes straight after.
                CommonUtils.sendSmsApp(getActivity(), broadcastTitle + "\n" + broadcastUrl);
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:sms", "sharePopupView");
                getActivity().finish();
                break;

            case R.id.iv_rotate:
                // The preview is replaced with the bitmap returned by rotateBitmap.
                shareImageView.setImageBitmap(CaptureBitmapHolder.getInstance().rotateBitmap());
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:imageRotate", "sharePopupView");
                break;

            case R.id.layout_copy_link:
                // An empty URL only shows an error toast; in either case the popup is closed
                // through onBackPressed.
                if (TextUtils.isEmpty(broadcastUrl)) {
                    Toast.makeText(getActivity(), "link error...", Toast.LENGTH_SHORT).show();
                } else {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Link", broadcastUrl);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getActivity(), R.string.sharepopup_link_copy_toast, Toast.LENGTH_SHORT).show();
                }
                getActivity().onBackPressed();
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:copyLink", "sharePopupView");
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An upload still running when the fragment is destroyed is cancelled with interruption.
        if (shareTask != null && shareTask.getStatus() == AsyncTask.Status.RUNNING) shareTask.cancel(true);
    }

    /**
     * Both helpers tolerate a null dialog.
     */
    private void showProgress() {
        if (progressDialog != null) progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Remembers which button started the upload. onSuccess hides the dialog, shares the uploaded
     * image URL, and for KakaoTalk also the result's width and height, then finishes the activity.
     * onFail only hides the dialog and leaves the popup open.
     */
    class ShareCallback implements ScreenshotUploadTask.ScreenshotCallback {
        private int shareType;

        public ShareCallback(int type) {
            this.shareType = type;
        }

        @Override
        public void onSuccess(ScreenshotUploadTask.ScreenshotResult result) {
            hideProgress();
            switch (this.shareType) {
                case TYPE_FACEBOOK:
                    CommonUtils.sendFacebookPost(getActivity(), broadcastTitle, broadcastUrl, result.imgUrl);
                    getActivity().finish();
                    break;

                case TYPE_KAKAO:
                    if (!isVod) {
                        CommonUtils.sendKakaoTalkLink(getActivity(), broadcastTitle, shareKey, result.imgUrl, result.width, result.height, isVod, 0L);
                    } else {
                        CommonUtils.sendKakaoTalkLink(getActivity(), broadcastTitle, broadcasterUid, result.imgUrl, result.width, result.height, isVod, startTime);
                    }
                    getActivity().finish();
                    break;
            }
        }

        @Override
        public void onFail() {
            hideProgress();
        }
    }
}
