/*
 * Star store screen: it shows five purchase tiles with prices, the user's star balance, the
 * free-charge amount, and artwork taken from a promotional style that is on and not yet expired.
 * onCreateView inflates the layout once, builds the image options, starts the rocket animation and
 * wires the tiles. It then calls setUserData, setFreeChargePoint and setShopImageView in that
 * order; setShopImageView relies on imageOptions and descText being set before it. A tap on a tile
 * runs the rooting check, then opens BillingActivity with that tile's index, guarded by
 * isClickPending, which onResume clears. vungleListener credits free points after a completed
 * video: it writes a history record first and updates the balance only if that write succeeds.
 */
package tv.pandora.plup.ui.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vungle.publisher.EventListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.billing.BillingActivity;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.PaymentStarStyle;
import tv.pandora.plup.ui.MainActivity;

public class StarStoreFragment extends Fragment implements View.OnClickListener {

    private View rootView;

    /**
     * Created together with the fragment, so posted work runs on the thread that built the
     * fragment rather than on the thread of the ad callback.
     */
    private Handler handler = new Handler();

    /**
     * Set on the first tile tap and cleared in onResume. Repeated taps before the fragment resumes
     * open at most one BillingActivity.
     */
    private boolean isClickPending = false;
    
	/** 
     * store fragment 객체를 생성 한다. 
     *  
     * @param page store fragment 고유 번호 
     * @return  store fragment 객체 
     */  
	public static StarStoreFragment newInstance(int page) {

        StarStoreFragment fragmentFirst = new StarStoreFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragmentFirst.setArguments(args);
        return fragmentFirst;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated tree is reused when the view is recreated, but the rest of onCreateView
        // runs again each time.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.starstore_ui, container, false);
        }

        // Images are cached in memory and on disk. RGB_565 uses two bytes per pixel and has no
        // alpha, half of what ARGB_8888 needs.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        descText = ((TextView) rootView.findViewById(R.id.tv_top_desc));
        // Default HTML description; setShopImageView may replace it with the active style's text.
        descText.setText(Html.fromHtml(getString(R.string.store_top_desc)));

        ImageView view = (ImageView) rootView.findViewById(R.id.iv_top_img);
        final ImageView iv_bottom_img = (ImageView) rootView.findViewById(R.id.iv_bottom_img);

        // The animation is started from a post, so it begins after the image is attached and laid
        // out.
        iv_bottom_img.post(new Runnable() {
                @Override
                public void run() {

                    // Positions are fractions of the parent's size. In a 1000 px wide parent, the
                    // image moves from x -500 to x 1000, and from y +10% to y -20% of the parent's
                    // height, over 3000 ms, repeating forever.
                    Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.5f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.1f, Animation.RELATIVE_TO_PARENT, -0.2f);
                    animation.setStartOffset(1000); // Start animating after 1 seconds
                    animation.setDuration(3000);
                    animation.setRepeatCount(Animation.INFINITE);

                    iv_bottom_img.startAnimation(animation);

                }
            });

        rootView.findViewById(R.id.layout_billing1).setOnClickListener(this);
		rootView.findViewById(R.id.layout_billing2).setOnClickListener(this);
		rootView.findViewById(R.id.layout_billing3).setOnClickListener(this);
		rootView.findViewById(R.id.layout_billing4).setOnClickListener(this);
		rootView.findViewById(R.id.layout_billing5).setOnClickListener(this);

        ViewUtils.set(rootView.findViewById(R.id.layout_billing1), null);
        ViewUtils.set(rootView.findViewById(R.id.layout_billing2), null);
        ViewUtils.set(rootView.findViewById(R.id.layout_billing3), null);
        ViewUtils.set(rootView.findViewById(R.id.layout_billing4), null);
        ViewUtils.set(rootView.findViewById(R.id.layout_billing5), null);

        final TextView tv_billing1 = (TextView) rootView.findViewById(R.id.tv_billing1);
		// Indexes 0 to 4 of PURCHASE_PRICE match the skuindex values that onClick passes for tiles
		// 1 to 5.
		tv_billing1.setText(CommonUtils.makePriceComma(String.valueOf(BillingActivity.PURCHASE_PRICE[0])) + getString(R.string.store_won));

        final TextView tv_billing2 = (TextView) rootView.findViewById(R.id.tv_billing2);
		tv_billing2.setText(CommonUtils.makePriceComma(String.valueOf(BillingActivity.PURCHASE_PRICE[1])) + getString(R.string.store_won));

        final TextView tv_billing3 = (TextView) rootView.findViewById(R.id.tv_billing3);
		tv_billing3.setText(CommonUtils.makePriceComma(String.valueOf(BillingActivity.PURCHASE_PRICE[2])) + getString(R.string.store_won));

        final TextView tv_billing4 = (TextView) rootView.findViewById(R.id.tv_billing4);
		tv_billing4.setText(CommonUtils.makePriceComma(String.valueOf(BillingActivity.PURCHASE_PRICE[3])) + getString(R.string.store_won));

        final TextView tv_billing5 = (TextView) rootView.findViewById(R.id.tv_billing5);
		tv_billing5.setText(CommonUtils.makePriceComma(String.valueOf(BillingActivity.PURCHASE_PRICE[4])) + getString(R.string.store_won));

        try {

            // Prices stay visible only when the default language is Korean; any error also hides
            // them. INVISIBLE keeps their space, so the tile layout does not shift.
            if(Locale.getDefault().getLanguage() == null || !"ko".equals( Locale.getDefault().getLanguage().toLowerCase() ) ) {
                
                tv_billing1.setVisibility(View.INVISIBLE);
                tv_billing2.setVisibility(View.INVISIBLE);
                tv_billing3.setVisibility(View.INVISIBLE);
                tv_billing4.setVisibility(View.INVISIBLE);
                tv_billing5.setVisibility(View.INVISIBLE);

            }

        } catch( Exception err ) {
            tv_billing1.setVisibility(View.INVISIBLE);
            tv_billing2.setVisibility(View.INVISIBLE);
            tv_billing3.setVisibility(View.INVISIBLE);
            tv_billing4.setVisibility(View.INVISIBLE);
            tv_billing5.setVisibility(View.INVISIBLE);
        }

        // These three calls fill the balance, the free-charge amount and the artwork, and all of
        // them read from rootView.
        setUserData();

        setFreeChargePoint();

        setShopImageView();

		return rootView;

	}

    /**
     * Walks every entry in MainActivity.mPaymentStarStyle and keeps the last one whose view is
     * "on" after trimming and whose dateend, in epoch milliseconds, is later than now. If two
     * styles qualify, the later one in the list wins.
     */
    public void setShopImageView() {

        try {

            final ImageView iv_star_bg = (ImageView) rootView.findViewById(R.id.iv_star_bg);
            final ImageView iv_bottom_img = (ImageView) rootView.findViewById(R.id.iv_bottom_img);
            final ImageView iv_top_img = (ImageView) rootView.findViewById(R.id.iv_top_img);
            final ImageView iv_star_x200 = (ImageView) rootView.findViewById(R.id.iv_star_x200);
            final ImageView iv_star_x500 = (ImageView) rootView.findViewById(R.id.iv_star_x500);
            final ImageView iv_star_x1000 = (ImageView) rootView.findViewById(R.id.iv_star_x1000);
            final ImageView iv_star_x5000 = (ImageView) rootView.findViewById(R.id.iv_star_x5000);
            final ImageView iv_star_x10000 = (ImageView) rootView.findViewById(R.id.iv_star_x10000);
            final ImageView iv_star_x2 = (ImageView) rootView.findViewById(R.id.iv_star_x2);

            PaymentStarStyle curStyle = null;

            for(PaymentStarStyle style : MainActivity.mPaymentStarStyle) {

                if("on".equals( style.getView().trim() ) && style.getDateend() > Calendar.getInstance().getTimeInMillis()) {

                    curStyle = style;

                }

            }

            // With no qualifying style, the bundled drawables and the default description are
            // restored, so artwork from an earlier style does not linger.
            if( curStyle != null ) {

                ImageLoader.getInstance().displayImage(curStyle.getShopimg_bg(), iv_star_bg, imageOptions);
                ImageLoader.getInstance().displayImage(curStyle.getShopimg_rocket(), iv_bottom_img, imageOptions);
                ImageLoader.getInstance().displayImage(curStyle.getShopimg_human(), iv_top_img, imageOptions);
                ImageLoader.getInstance().displayImage(curStyle.getShopimg_2000(), iv_star_x200, imageOptions);
                ImageLoader.getInstance().displayImage(curStyle.getShopimg_5000(), iv_star_x500, imageOptions);
                ImageLoader.getInstance().displayImage(curStyle.getShopimg_10000(), iv_star_x1000, imageOptions);
                ImageLoader.getInstance().displayImage(curStyle.getShopimg_50000(), iv_star_x5000, imageOptions);
                ImageLoader.getInstance().displayImage(curStyle.getShopimg_100000(), iv_star_x10000, imageOptions);
                ImageLoader.getInstance().displayImage(curStyle.getShopimg_2(), iv_star_x2, imageOptions);

                // descText can still be null if this method runs before onCreateView has set it.
                if(descText != null) {
                    descText.setText(Html.fromHtml(curStyle.getDesc()));
                }

            } else {

                iv_star_bg.setImageResource(R.drawable.bg_store);
                iv_bottom_img.setImageResource(R.drawable.img_rocket);
                iv_top_img.setImageResource(R.drawable.img_astronaut);
                iv_star_x200.setImageResource(R.drawable.btn_star_x200);
                iv_star_x500.setImageResource(R.drawable.btn_star_x500);
                iv_star_x1000.setImageResource(R.drawable.btn_star_x1000);
                iv_star_x5000.setImageResource(R.drawable.btn_star_x5000);
                iv_star_x10000.setImageResource(R.drawable.btn_star_x10000);
                iv_star_x2.setImageResource(R.drawable.btn_free_star);

                if(descText != null) {
                    descText.setText(Html.fromHtml(getString(R.string.store_top_desc)));
                }

            }

        } catch(Exception e) {}

    }

    /**
     * Does nothing when MainActivity.mUserInfo is null. A balance above 0 shows the formatted
     * count; 0 or less shows the empty-star view instead.
     */
    public void setUserData() {

        if(MainActivity.mUserInfo != null){

            TextView tv_star = (TextView) rootView.findViewById(R.id.tv_star);
            TextView iv_empty_star = (TextView) rootView.findViewById(R.id.iv_empty_star);

            long point = MainActivity.mUserInfo.getPpoint();
            if( point > 0 ) {

                tv_star.setText(CommonUtils.makePriceComma(String.valueOf(point)));

                tv_star.setVisibility(View.VISIBLE);
                iv_empty_star.setVisibility(View.GONE);

            } else {

                tv_star.setVisibility(View.GONE);
                iv_empty_star.setVisibility(View.VISIBLE);

            }

        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

    /**
     * When the rooting check is true, a long toast is shown and the host activity is asked to
     * finish.
     */
    private void checkRooted() {

        if(CommonUtils.getRootingCheck(getActivity())) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.rooting_err_msg), Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

    }

	@Override
	public void onClick(View v) {
		// Every tile follows the same steps and differs only in the skuindex it passes.
		// overridePendingTransition(0, 0) turns off the switch animation.
		switch(v.getId()) {

            case R.id.layout_billing1:

                checkRooted();

                if(!isClickPending) {

                    isClickPending = true;

                    Intent i = new Intent(getActivity(), BillingActivity.class);
                    i.putExtra("skuindex", 0);
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(0, 0);

                }

                break;
                
		    case R.id.layout_billing2:

                checkRooted();

                if(!isClickPending) {

                    isClickPending = true;

                    Intent i = new Intent(getActivity(), BillingActivity.class);
                    i.putExtra("skuindex", 1);
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(0, 0);

                }

                break;

            case R.id.layout_billing3:

                checkRooted();

                if(!isClickPending) {

                    isClickPending = true;

                    Intent i = new Intent(getActivity(), BillingActivity.class);
                    i.putExtra("skuindex", 2);
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(0, 0);

                }

				break;

            case R.id.layout_billing4:

                checkRooted();

                if(!isClickPending) {

                    isClickPending = true;

                    Intent i = new Intent(getActivity(), BillingActivity.class);
                    i.putExtra("skuindex", 3);
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(0, 0);

                }

				break;

            case R.id.layout_billing5:

                checkRooted();

                if(!isClickPending) {

                    isClickPending = true;

                    Intent i = new Intent(getActivity(), BillingActivity.class);
                    i.putExtra("skuindex", 4);
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(0, 0);

                }

                break;
		}
	}

    /**
     * Clears the guard when the user comes back, for example from BillingActivity, so the tiles
     * respond again.
     */
    @Override
    public void onResume(){
        super.onResume();
        isClickPending = false;
    }


	@Override
	public void onPause(){
		super.onPause();
	}

    public void setFreeChargePoint() {

        TextView tv_free_charge_point = (TextView) rootView.findViewById(R.id.tv_free_charge_point);
        // Shows the same preference value that vungleListener credits after a completed video.
        tv_free_charge_point.setText( String.valueOf(PlupConfig.PlupPreferences.getConfigFreeChargePoint(getActivity())) );
        
    }

	/**
	 * Only fully watched videos credit points; partial views and the other ad callbacks do
	 * nothing.
	 */
	private final EventListener vungleListener = new EventListener() {

		@Override
		public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {

			// called each time a video completes with a flag indicator

			if(isCompletedView) {

                // Moved onto handler's thread so the dialog, the toasts and the Firebase calls all
                // run there.
                handler.post(new Runnable(){

                        @Override
                        public void run(){

                            // The dialog cannot be cancelled and stays up until the history write
                            // reports back.
                            final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
                            mProgressDialog.setTitle(R.string.progress_intro_title);
                            mProgressDialog.setMessage(getString(R.string.store_free_charging));
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();

                            // The record is keyed by server time under freeHistory/<auth uid>, so
                            // a second write with the same timestamp replaces the first record.
                            long now_time = CommonUtils.getServerTimestamp();
                            final int point = PlupConfig.PlupPreferences.getConfigFreeChargePoint(getActivity());

                            Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("freeHistory").child(CommonUtils.getAuthUid(getActivity())).child(String.valueOf(now_time));

                            HashMap<String, Object> data9 = new HashMap<String, Object>();
                            data9.put("point",point);
                            data9.put("type","vungle");
                            data9.put("os","android");

                            // The balance changes only after the history write completes without
                            // error. On error, a failure toast is shown and the points are left
                            // untouched.
                            firebase.setValue(data9, new Firebase.CompletionListener() {

                                    @Override
                                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                                        if(mProgressDialog != null){
                                            mProgressDialog.hide();
                                        }

                                        if (firebaseError != null) {
                                            Toast.makeText(getActivity(), R.string.store_free_charge_fail, Toast.LENGTH_SHORT).show();
                                        } else {

                                            Firebase fb = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(CommonUtils.getAuthUid(getActivity()));
                                            HashMap<String, Object> data = new HashMap<String, Object>();
                                            // New totals are computed from the cached
                                            // MainActivity.mUserInfo, not read from the server.
                                            // For example, ppoint 120 plus point 10 writes 130,
                                            // and totalppoint is raised by the same 10.
                                            data.put("ppoint",(MainActivity.mUserInfo.getPpoint() + point));
                                            data.put("totalppoint",(MainActivity.mUserInfo.getTotalppoint() + point));
                                            // updateChildren changes only these two fields and
                                            // leaves the rest of the user record as it is.
                                            fb.updateChildren(data);

                                            Toast.makeText(getActivity(), R.string.store_free_charge_success, Toast.LENGTH_SHORT).show();

                                        }

                                    }

                                });
							
                        }

                    });

			}

		}

		@Override
		public void onAdStart() {
		}

		@Override
		public void onAdUnavailable(String reason) {
		}

		@Override
		public void onAdEnd(boolean wasCallToActionClicked) {
		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {

		}

	};

    /**
     * Built in onCreateView and used by every displayImage call in setShopImageView.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Set in onCreateView; setShopImageView checks it for null before writing the style or default
     * description.
     */
    TextView descText;
}
