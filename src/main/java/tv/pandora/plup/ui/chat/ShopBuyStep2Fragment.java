/*
 * Shows the purchase confirmation step: the product name, the buyer name and phone supplied by the
 * caller, and the current date and time, with the address row hidden. newInstance stores these
 * values in the arguments bundle. onCreateView reads them back, looks up the views and only then
 * calls fillViews, which needs both steps done. The buttons call setFinish, onBackPressed or
 * removeAllFragments on the host activity. An analytics event is sent whose labels depend on
 * whether the host is a non-main ShopProductActivity.
 */
package tv.pandora.plup.ui.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.ShopProducInfo;
import tv.pandora.plup.ui.ShopProductActivity;

public class ShopBuyStep2Fragment extends Fragment {
	
	private ShopProducInfo product;
	
	private View rootView;
	private TextView userNameText;
	private TextView productNameText;
	private TextView phoneText;
	private TextView addressText;
	private TextView dateTimeText;
	
	private String phone;
	private String userName;
	
	/** newInstance constructor for creating fragment with arguments */
	public static ShopBuyStep2Fragment newInstance(ShopProducInfo data, String hp, String username) {
		// Values travel in the arguments bundle because the framework restores arguments when it
		// recreates a fragment. The keys "data", "hp" and "username" must match the reads in
		// onCreateView.
		ShopBuyStep2Fragment fragmentFirst = new ShopBuyStep2Fragment();
		Bundle args = new Bundle();
		args.putParcelable("data", data);
		args.putString("hp", hp);
		args.putString("username", username);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept and reused if onCreateView runs again on this instance. The
		// listeners and lookups below are redone each time against that same view.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.shop_produc_buy2_fragment, container, false);
		}
		
		rootView.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast is guarded, so the click does nothing with any other host, or with no
				// activity attached, since instanceof on null is false.
				if (getActivity() instanceof ShopProductActivity) {
					((ShopProductActivity) getActivity()).setFinish();
				}
			}
		});
		
		rootView.findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		rootView.findViewById(R.id.tv_go_shop_home).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof ShopProductActivity) {
					((ShopProductActivity) getActivity()).removeAllFragments();
				}
			}
		});
		
		rootView.findViewById(R.id.tv_go_home).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof ShopProductActivity) {
					((ShopProductActivity) getActivity()).setFinish();
				}
			}
		});
		
		// The fragment must be built through newInstance, because without arguments getArguments()
		// returns null here.
		product = getArguments().getParcelable("data");
		phone = getArguments().getString("hp");
		userName = getArguments().getString("username");
		
		productNameText = (TextView) rootView.findViewById(R.id.tv_productname);
		userNameText = (TextView) rootView.findViewById(R.id.tv_user_name);
		phoneText = (TextView) rootView.findViewById(R.id.tv_user_hp);
		
		addressText = (TextView) rootView.findViewById(R.id.tv_user_address);
		dateTimeText = (TextView) rootView.findViewById(R.id.tv_user_datetime);
		
		final TextView tv_shop_buy_qna1 = (TextView) rootView.findViewById(R.id.tv_shop_buy_qna1);
		final TextView tv_shop_buy_qna2 = (TextView) rootView.findViewById(R.id.tv_shop_buy_qna2);
		// Linkify scans the text these two views hold at this point and makes web addresses and
		// email addresses tappable.
		Linkify.addLinks(tv_shop_buy_qna1, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		Linkify.addLinks(tv_shop_buy_qna2, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		ViewUtils.set((View) rootView.findViewById(R.id.tv_go_shop_home), null);
		ViewUtils.set((View) rootView.findViewById(R.id.tv_go_home), null);
		
		// Runs after the arguments and view references above are assigned, since fillViews reads
		// all of them.
		fillViews();
		
		// A host that is not ShopProductActivity falls to the else branch and is logged as the
		// main step-2 event.
		if( getActivity() instanceof ShopProductActivity && !((ShopProductActivity)getActivity()).isMain() ) {
			((PlupApplication) getActivity().getApplication()).generateEvent("giftshopproduct", "giftshopBuyList", "liveGiftShop");
		} else {
			((PlupApplication) getActivity().getApplication()).generateEvent("giftshopproduct", "giftshopProductBuyStep2", "mainGiftShop");
		}
		
		return rootView;
	}
	
	private void fillViews() {
		// With a null product nothing is filled, so the name, phone and date views keep their
		// layout text.
		if (product != null) {
			if( !TextUtils.isEmpty(product.getProduct_name()) ) {
				productNameText.setText(product.getProduct_name());
			}else{
				productNameText.setText("");
			}
			
			userNameText.setText(userName);
			phoneText.setText(phone);
			rootView.findViewById(R.id.layout_user_address).setVisibility(View.GONE);
			// The time shown is the moment the view is built, not a value stored with the product.
			dateTimeText.setText(CommonUtils.getTimestampByDateOnText(System.currentTimeMillis()));
		}
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}
}
