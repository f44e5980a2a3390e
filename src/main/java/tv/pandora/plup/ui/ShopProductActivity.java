/*
 * Runs the gift shop screen. On creation it logs a start event tagged as main or live shop, writes
 * a presence record holding the uid and join time under giftShopLiveUser/<uid>, and listens on
 * that node. A changed child or a cancelled listener shows a dialog that closes the screen. The
 * shop list fragment sits in a container narrowed by a left margin, and pages opened through
 * setPageChange stack above it, so back removes them one at a time. Every exit goes through
 * setFinish, which detaches the listener before finishing, and a non-KR country setting closes the
 * screen right after setup.
 */
package tv.pandora.plup.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.ui.chat.ShopProductListFragment;

public class ShopProductActivity extends FragmentActivity implements android.view.View.OnClickListener{
    /**
     * Server timestamp taken once in onCreate and written as the record's timeStamp field.
     */
    public long JoinTime;
    private Firebase liveUserRef;
	private ChildEventListener liveUserListener;
    private boolean shopOpen = true;

    private Handler handler = new Handler();
    /**
     * Starts true so that a launch without the extra counts as a main-shop entry, and isMain
     * reports it to fragments.
     */
    private boolean fromMainShop = true;
    private Activity getActivity() {
        return ShopProductActivity.this;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_product_activity_ui);
        try
        {
            // A missing "isMain" extra yields the default true, and any exception leaves the field
            // at true.
            fromMainShop = getIntent().getBooleanExtra("isMain", true);
        }catch(Exception e){}

		if(fromMainShop) {
            ((PlupApplication) getActivity().getApplication()).generateEvent("giftshopproduct", "giftshopstart", "mainGiftShop");
        }else{
            ((PlupApplication) getActivity().getApplication()).generateEvent("giftshopproduct", "giftshopstart", "liveGiftShop");
        }
        this.JoinTime = CommonUtils.getServerTimestamp();
        // The node is keyed by the signed-in user's uid, so each user has a single presence record
        // here.
        liveUserRef	 = new Firebase(PlupConfig.FIREBASE_URL).child("giftShopLiveUser").child(CommonUtils.getAuthUid(getActivity()));
        // Registered before setValue below, so it is already active when the record is written.
        // Any onChildChanged on uid or timeStamp, and any cancellation, opens a dialog whose OK or
        // cancel finishes the activity.
        liveUserListener = liveUserRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                showErrorDialog(R.string.shop_activity_err);
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                showErrorDialog(R.string.mediaplay_play_error_edge);
            }
        });
        // 데이터 정의
        HashMap<String, Object> val = new HashMap<String, Object>();
        val.put("uid", CommonUtils.getAuthUid(this));
        val.put("timeStamp", JoinTime);
        // Replaces the whole node with exactly these two fields.
        liveUserRef.setValue(val);

        View fragmentV = findViewById(R.id.fragment);
        ViewGroup.LayoutParams p = fragmentV.getLayoutParams();
        // The container is the screen width minus the shop margin, so a 1080 px screen with a 120
        // px margin gives 960 px.
        p.width = CommonUtils.getScreenWidth(this) - (int)(getResources().getDimension(R.dimen.shop_left_margin_size));
        fragmentV.setLayoutParams(p);
        initFragment();

        // Runs after the presence write and listener setup, so setFinish is needed here to detach
        // the listener; only the "KR" setting may stay.
        if(!PlupConfig.PlupPreferences.getSettingCountry(this).equals("KR")){// 다른나라 유저 구매 불가
            Toast.makeText(this, R.string.shop_buy_country_err, Toast.LENGTH_SHORT).show();
            setFinish();
        }
	}

    ShopProductListFragment shopFragment;

    /**
     * Uses replace plus addToBackStack, so the list fragment itself is the first back stack entry,
     * which onBackPressed relies on. commitAllowingStateLoss lets the commit go through after
     * state is saved, and any other exception is swallowed.
     */
    private void initFragment(){
        shopFragment = new ShopProductListFragment();
        try {
            getSupportFragmentManager().beginTransaction().addToBackStack(null).setCustomAnimations(R.anim.slide_shop_in, 0, 0, R.anim.slide_shop_out).replace(R.id.fragment, shopFragment).commitAllowingStateLoss();
        }catch(Exception e){}

        findViewById(R.id.v_back).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setFinish();
            }
        });
    }
	@Override
	protected void onResume() {
		super.onResume();
	}
    
	@Override
	public void onClick(View v) {

		switch(v.getId()) {
        case R.id.iv_back:
            setFinish();
            break;
		}
	}
	
	/**
	 * Paints the container white, then adds the page on top of the list instead of replacing it,
	 * with the type as the back stack name; popping that entry reveals the list again.
	 */
	public void setPageChange(Fragment fragment, String type) {
        try {
            View layout_root = (View) findViewById(R.id.fragment);
            layout_root.setBackgroundColor(Color.parseColor("#ffffff"));
        }catch(Exception e){}
        try {
            getSupportFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.slide_shop_in, 0, 0, R.anim.slide_shop_out).addToBackStack(type).add(R.id.fragment, fragment).commitAllowingStateLoss();
        }catch(Exception e){}
	}
	
	public void removeAllFragments() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, including the list's, so
        // initFragment below rebuilds a stack of exactly one.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);//한번에 다 지워버려.
		initFragment();
	}

    public boolean isMain(){
        return fromMainShop;
    }
    /*
     * 상점에서 라이브 시작
     */
    public void goLive(){
        // The result is set before finishing so the launching activity receives RESULT_OK.
        setResult(RESULT_OK);
        setFinish();
    }
    private void showErrorDialog(int resource){
        ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
        // The later setMessage(resource) replaces this text, so the dialog shows the passed
        // resource.
        builder.setMessage(R.string.free_charge_confirm_desc)
            .setTitle(R.string.dialog_info)
            .setMessage(resource)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setFinish();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setFinish();
                }
            });
        builder.create().show();
    }
    /**
     * Detaches the listener and nulls the reference, so onDestroy skips a second removal;
     * exceptions are ignored so finish() always runs.
     */
    public void setFinish(){
        try {
            if (liveUserRef != null) {
                if(liveUserListener != null)
                    liveUserRef.removeEventListener(liveUserListener);
                liveUserRef = null;
            }
        }catch(Exception e){}
        finish();
    }
    @Override
    public void onBackPressed() {
        // More than one entry means a page sits above the list fragment, which counts as entry
        // one; otherwise back closes the screen.
        if(getSupportFragmentManager().getBackStackEntryCount() > 1 )
            getSupportFragmentManager().popBackStack();
        else
            setFinish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers destruction paths that did not go through setFinish.
        if (liveUserRef != null) {
            if(liveUserListener != null)
                liveUserRef.removeEventListener(liveUserListener);
            liveUserRef = null;
        }
    }
}
