/*
 * Lists gift-shop products in a two-column grid and shows the user's star point balance.
 * onCreateView builds the adapter over the products list. loadProducts then reads the giftShop
 * node once from Firebase, drops hidden products for non-admins, sorts by order count and notifies
 * the adapter. A local broadcast refreshes the balance text; its receiver is registered in
 * onCreateView and unregistered in onDestroyView. Item clicks and the buy-list button hand a new
 * fragment to the host ShopProductActivity through setPageChange.
 */
package tv.pandora.plup.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.Prograss.LoadingDialog;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.data.ShopProducInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ShopProductActivity;
import tv.pandora.plup.ui.adapter.ShopProductAdapter;

public class ShopProductListFragment extends Fragment {
	
	private ShopProductAdapter adapter;
	/**
	 * Handed to the adapter in onCreateView and only changed in place by loadProducts (clear, add,
	 * sort). Each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<ShopProducInfo> products = new ArrayList<ShopProducInfo>();
	private Handler handler = new Handler();
	
	LoadingDialog progressDialog;
	
	private RecyclerView recyclerView;
	private View rootView;
	private TextView receivedStarText;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is reused if this runs again on the same instance, and everything
		// below is rebound to it.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.shop_produc_list_fragment, container, false);
		}
		
		recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
		
		rootView.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof ShopProductActivity) {
					((ShopProductActivity) getActivity()).setFinish();
				}
			}
		});
		
		receivedStarText = (TextView) rootView.findViewById(R.id.tv_received_star);
		
		adapter = new ShopProductAdapter(getActivity(), products, this);
		adapter.SetOnItemClickListener(new ShopProductAdapter.ShopProductItemClickListener() {
			@Override
			public void onItemClick(ShopProducInfo item, final int position) {
				// Null items are ignored. Otherwise a detail fragment for the tapped product is
				// pushed under the tag "view".
				if (item != null && (getActivity() instanceof ShopProductActivity)) {
					((ShopProductActivity) getActivity()).setPageChange(ShopProductViewFragment.newInstance(item), "view");
				}
			}
			
			@Override
			public void onItemLongClick(View view, final int position) {
			
			}
		});
		recyclerView.setAdapter(adapter);
		
		GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
		recyclerView.setLayoutManager(layoutManager);
		
		// The balance comes from the cached user info and shows at once, while the products arrive
		// later from the asynchronous Firebase read.
		updateReceivedStar();
		
		loadProducts();
		
		rootView.findViewById(R.id.btn_buy_list).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof ShopProductActivity) {
					((ShopProductActivity) getActivity()).setPageChange(new ShopBuyListFragment(), "view");
				}
			}
		});
		
		if (updateReceiver != null) {
			// Registered on each view creation and unregistered in onDestroyView, so the pair
			// stays balanced when the kept rootView is shown again.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("tv.pandora.plup.ACTION_LIVE_UPDATE_MYPAYMENT_STARPPOINT"));
		}
		
		if( getActivity() instanceof ShopProductActivity && !((ShopProductActivity)getActivity()).isMain() ) {
			((PlupApplication) getActivity().getApplication()).generateEvent("giftshopproduct", "giftshopBuyList", "liveGiftShop");
		} else {
			((PlupApplication) getActivity().getApplication()).generateEvent("giftshopproduct", "giftshopProductList", "mainGiftShop");
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		if (updateReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
		}
		super.onDestroyView();
	}
	
	private void loadProducts() {
		progressDialog = new LoadingDialog(getActivity());
		progressDialog.setMessage(getString(R.string.progress_loading));
		progressDialog.show();
		
		Firebase ref = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
		// This is a single read, so later changes to giftShop reach the list only when
		// loadProducts runs again. Firebase orders orderCount ascending, so the local sort below
		// is what sets the shown order.
		ref.child("giftShop").orderByChild("orderCount").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				if (snapshot != null) {
					// The list is cleared before refilling so a repeat load does not duplicate
					// entries. A null snapshot leaves the old list untouched.
					products.clear();
					ArrayList<ShopProducInfo> _tmpProducts = DataSnapshotParser.parseShopProducInfoList(snapshot);
					// An empty or null parse result leaves the list empty, and the adapter is
					// still notified, so the grid is cleared.
					if( _tmpProducts != null && _tmpProducts.size() > 0 ) {
						// When MainActivity.mUserInfo is not yet set, the user is treated as a
						// non-admin.
						if ( MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()) {
							// Admins get every product, including ones whose view flag is not 1.
							products.addAll(_tmpProducts);
						}else {
							// non-admins only see products marked visible
							for( ShopProducInfo _product : _tmpProducts ) {
								// Only view == 1 counts as visible; null entries and any other
								// value are dropped.
								if( _product != null && _product.getView() == 1 ) {
									products.add(_product);
								}
							}
						}
					}
					
					Collections.sort(products, orderComparator);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {
				// On failure only the dialog is dismissed, and the list keeps whatever it held.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Fires on the local broadcast action registered in onCreateView and redraws the balance from
	 * MainActivity.mUserInfo.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateReceivedStar();
		}
	};
	
	private void updateReceivedStar() {
		// With no user info yet, the text is left as is. A negative point shows as "0". Otherwise
		// the point is turned into a string and passed through CommonUtils.makePriceComma before
		// going into the shop_received_star format.
		if (MainActivity.mUserInfo != null) {
			if (MainActivity.mUserInfo.getPoint() > -1) {
				if (receivedStarText != null) {
					receivedStarText.setText(String.format(getString(R.string.shop_received_star), CommonUtils.makePriceComma(MainActivity.mUserInfo.getPoint() + "")));
				}
			} else {
				if (receivedStarText != null) {
					receivedStarText.setText(String.format(getString(R.string.shop_received_star), "0"));
				}
			}
		}
	}
	
	// sorts by order count, highest first
	private Comparator<ShopProducInfo> orderComparator = new Comparator<ShopProducInfo>() {
		@Override
		public int compare(ShopProducInfo lhs, ShopProducInfo rhs) {
			int value = 0;
			// Returning -1 when lhs has the larger count puts it first: counts 5 and 3 give -1, so
			// 5 sorts ahead. Equal counts give 0, and Collections.sort is stable, so ties keep
			// their parsed order.
			if (lhs.getOrderCount() > rhs.getOrderCount()) {
				value = -1;
			} else if (lhs.getOrderCount() == rhs.getOrderCount()) {
				value = 0;
			} else {
				value = 1;
			}
			return value;
		}
	};
	
}
