/*
 * Detail screen for one product passed in through newInstance. onCreateView builds image options,
 * wires close and back, reads the product from the arguments and finds the views. bindProduct then
 * fills the image, brand, name, prices and HTML description, and sets up the buy button. At click
 * time the buy button compares the user's point balance in MainActivity.mUserInfo with the product
 * price. With enough points it pushes ShopBuyStep1Fragment; otherwise a ConfirmDialog2 explains
 * the shortage, and its wording and buttons depend on whether the host is a non-main
 * ShopProductActivity.
 */
package tv.pandora.plup.ui.chat;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.data.ShopProducInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ShopProductActivity;

public class ShopProductViewFragment extends Fragment {
	
	private ShopProducInfo product;
	
	private View rootView;
	private ImageView imageView;
	private TextView brandText;
	private TextView nameText;
	private TextView pointText;
	private TextView salePointText;
	private TextView descText;
	
	private DisplayImageOptions imageOptions;
	
	/**
	 * newInstance constructor for creating fragment with arguments
	 */
	public static ShopProductViewFragment newInstance(ShopProducInfo data) {
		// The product travels under the bundle key "data", which onCreateView reads back.
		ShopProductViewFragment fragmentFirst = new ShopProductViewFragment();
		Bundle args = new Bundle();
		args.putParcelable("data", data);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.shop_produc_view_fragment, container, false);
		}
		
		// Images are cached in memory and on disk and rotated by their EXIF data. They are decoded
		// as RGB_565, which takes two bytes per pixel instead of four and drops alpha.
		imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		
		rootView.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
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
		
		// Read before bindProduct, which uses it; a fragment made without newInstance has no
		// arguments and fails here.
		product = getArguments().getParcelable("data");
		
		imageView = (ImageView) rootView.findViewById(R.id.iv_img);
		
		brandText = (TextView) rootView.findViewById(R.id.tv_brand);
		
		nameText = (TextView) rootView.findViewById(R.id.tv_produc_name);
		pointText = (TextView) rootView.findViewById(R.id.tv_produc_point);
		
		descText = (TextView) rootView.findViewById(R.id.tv_produc_desc);
		
		salePointText = (TextView) rootView.findViewById(R.id.tv_produc_sale_point);
		
		bindProduct();
		
		if( getActivity() instanceof ShopProductActivity && !((ShopProductActivity)getActivity()).isMain() ) {
			((PlupApplication) getActivity().getApplication()).generateEvent("giftshopproduct", "giftshopBuyList", "liveGiftShop");
		} else {
			((PlupApplication) getActivity().getApplication()).generateEvent("giftshopproduct", "giftshopProductView", "mainGiftShop");
		}
		
		return rootView;
	}
	
	private void bindProduct() {
		if (product != null) {
			// With no image URL the loader is not called, and the image view keeps its layout
			// content.
			if( !TextUtils.isEmpty(product.getProduct_img()) ) {
				ImageLoader.getInstance().displayImage(product.getProduct_img(), imageView, imageOptions);
			}
			
			if( !TextUtils.isEmpty(product.getProduct_brand()) ) {
				brandText.setText(product.getProduct_brand());
			}else {
				brandText.setText("");
			}
			
			if( !TextUtils.isEmpty(product.getProduct_name()) ) {
				nameText.setText(product.getProduct_name());
			}else {
				nameText.setText("");
			}
			
			String point = "";
			
			// A positive sale point is shown struck through, and pointText gets the
			// shop_buy_sale_point label and " - " as a prefix. For sale 5000 and point 3000,
			// salePointText shows 5000 in the shop_pay_star format struck out. pointText then
			// shows the label, " - ", and 3000 in the same format.
			if( product.getProduct_sale_point() > 0 ) {
				salePointText.setText(String.format(getActivity().getString(R.string.shop_pay_star), CommonUtils.makePriceComma(product.getProduct_sale_point()+"")));
				salePointText.setPaintFlags(salePointText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				salePointText.setVisibility(View.VISIBLE);
				point += getActivity().getString(R.string.shop_buy_sale_point)+" - ";
			}else{
				salePointText.setVisibility(View.GONE);
			}
			
			// Zero counts as a valid price. A negative point shows the fixed 999999999 instead,
			// without the sale prefix.
			if ( product.getProduct_point() > -1 ) {
				pointText.setText(point+String.format(getActivity().getString(R.string.shop_pay_star), CommonUtils.makePriceComma(product.getProduct_point()+"")));
			}else {
				pointText.setText(String.format(getActivity().getString(R.string.shop_pay_star), CommonUtils.makePriceComma("999999999")));
			}
			
			String desc = "";
			// The two description parts are joined in order with no separator between them.
			if( !TextUtils.isEmpty(product.getProduct_desc00()) ) {
				desc += product.getProduct_desc00();
			}
			if( !TextUtils.isEmpty(product.getProduct_desc01()) ) {
				desc += product.getProduct_desc01();
			}
			
			try{
				// If MainActivity.mUserInfo is null, the exception is caught and the mark keeps
				// its layout visibility; this code only ever shows it. A balance of 3000 against a
				// price of 2500 gives 500 >= 0, so it is shown.
				boolean btnVisibilty = MainActivity.mUserInfo.getPoint() - product.getProduct_point() >= 0;
				
				if( btnVisibilty ) {
					rootView.findViewById(R.id.v_isbuy).setVisibility(View.VISIBLE);
				}
			}catch(Exception e) {
			
			}
			
			if( !TextUtils.isEmpty(desc) ) {
				// The description is parsed as HTML, so tags in the stored text are rendered
				// rather than shown as text.
				descText.setText(Html.fromHtml(desc));
			}else {
				descText.setText("");
			}
			
			// This uses the same view flag as the product list's non-admin filter: only 1 shows
			// the button.
			if (product.getView() == 1){
				rootView.findViewById(R.id.btn_buy).setVisibility(View.VISIBLE);
			}else {
				rootView.findViewById(R.id.btn_buy).setVisibility(View.GONE);
			}
			
			// The listener is attached even when the button is hidden.
			rootView.findViewById(R.id.btn_buy).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					boolean isPointBuy;
					
					try{
						// Checked again at click time, so the current balance decides. With no
						// user info the check fails and the shortage dialog shows.
						isPointBuy = MainActivity.mUserInfo.getPoint() - product.getProduct_point() >= 0;
					}catch(Exception e) {
						isPointBuy = false;
					}
					
					
					if( isPointBuy ) {
						if( product != null && (getActivity() instanceof ShopProductActivity) ) {
							((ShopProductActivity) getActivity()).setPageChange(ShopBuyStep1Fragment.newInstance(product), "buy1");
						}
					}else {
						
						// A non-main ShopProductActivity gets a dialog whose OK button, cancel
						// button and cancel action all just dismiss it.
						if( getActivity() instanceof ShopProductActivity && !((ShopProductActivity)getActivity()).isMain() ) {
							ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
							builder.setTitle(R.string.shop_buy_point_err);
							
							builder.setMessage(R.string.shop_buy_point_err_desc2);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							});
							ConfirmDialog2 alertDialog = builder.create();
							alertDialog.show();
						} else {
							// Any other host, including the main shop, gets a dialog whose
							// positive button offers to go live. goLive runs only when the host is
							// ShopProductActivity.
							ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
							builder.setTitle(R.string.shop_buy_point_err);
							
							builder.setMessage(R.string.shop_buy_point_err_desc1);
							builder.setPositiveButton(R.string.shop_buy_point_go_live, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									if (getActivity() instanceof ShopProductActivity) {
										((ShopProductActivity) getActivity()).goLive();
									}
								}
							});
							builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							});
							ConfirmDialog2 alertDialog = builder.create();
							alertDialog.show();
						}
					}
					
				}
			});
		}
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}
	
}
