/*
 * Fills a RecyclerView of shop products. Each cell shows an image, brand, name and point price,
 * with an optional struck-through sale price. Every view type uses the same cell layout.
 * goViewHolder first puts the cell back to defaults: a random placeholder color, no name
 * background and a hidden buy mark. It then applies whichever fields the item supplies and shows
 * the buy mark when MainActivity.mUserInfo holds enough points. Cell clicks go to the
 * ShopProductItemClickListener set through SetOnItemClickListener.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Random;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.data.ShopProducInfo;
import tv.pandora.plup.ui.MainActivity;

public class ShopProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Only the three-argument constructor replaces this list and builds displayOptions; it keeps
	 * the caller's list object.
	 */
	ArrayList<ShopProducInfo> items = new ArrayList<ShopProducInfo>();
	Activity activity;
	ShopProductItemClickListener itemClickListener;

	private Fragment fragment;
	private DisplayImageOptions displayOptions;
	private int thumbHeight = -1;
	private Handler handler = new Handler();

	/**
	 * Placeholder backgrounds, one of these eight is picked for each cell while its image loads.
	 */
	private ColorDrawable colorPalette[] = {
			new ColorDrawable(Color.parseColor("#9ACCCD")),
			new ColorDrawable(Color.parseColor("#8FD8A0")),
			new ColorDrawable(Color.parseColor("#CBD890")),
			new ColorDrawable(Color.parseColor("#DACC8F")),
			new ColorDrawable(Color.parseColor("#D9A790")),
			new ColorDrawable(Color.parseColor("#D18FD9")),
			new ColorDrawable(Color.parseColor("#FF6772")),
			new ColorDrawable(Color.parseColor("#DDFB5C")),

	};

	public ShopProductAdapter(Activity context) {
		activity = context;
	}

	public ShopProductAdapter(Activity context, ArrayList<ShopProducInfo> videoModels, Fragment fragment) {
		// Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
		// pixel instead of four.
		displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		activity = context;
		items = videoModels;
		this.fragment = fragment;
		// Integer division runs first: a 1920 pixel screen gives 1920 / 5 = 384, times 3 = 1152; a
		// 1001 pixel screen gives 200 * 3 = 600.
		thumbHeight = CommonUtils.getScreenHeight(activity) / 5 * 3;
	}

	/**
	 * The item's own type is used when it is zero or more; a negative type or an index past the
	 * end gives 1. For example, type 2 returns 2 and type -1 returns 1.
	 */
	public int getItemViewType(int idx) {
		return items.size() > idx&& items.get(idx).getType() > -1 ? (int) items.get(idx).getType() : 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = null;
		RecyclerView.ViewHolder holder = null;
		// Both branches inflate shop_produc_list_row, so every view type gets a
		// ShopProductViewHolder.
		if (i == 1) {

			v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_produc_list_row,
					viewGroup, false);
			holder = new ShopProductViewHolder(v);
		} else {
			v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_produc_list_row,
					viewGroup, false);
			holder = new ShopProductViewHolder(v);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holders, final int position) {
		final ShopProducInfo item = items.get(position);

		if (holders instanceof ShopProductViewHolder) {
			ShopProductViewHolder holder = (ShopProductViewHolder) holders;
			goViewHolder(holder, position, item);
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	public void goViewHolder(final ShopProductViewHolder holder, final int position, final ShopProducInfo item) {
		holder.setIsRecyclable(false);

		// Items are laid out in two columns with different backgrounds
		if(position % 2 == 0){
			holder.layoutRoot.setBackgroundResource(R.drawable.shop_list_left_background);
		}else{
			holder.layoutRoot.setBackgroundResource(R.drawable.shop_list_right_background);
		}

		// The placeholder color stays until ImageLoader delivers the product image.
		holder.imageView.setImageDrawable(getRandomDrawbleColor());
		holder.productNameView.setBackground(null);
		holder.buyMarkView.setVisibility(View.GONE);

		if (item != null) {
			if (!TextUtils.isEmpty(item.getProduct_img())) {
				ImageLoader.getInstance().displayImage(item.getProduct_img(),
						holder.imageView, displayOptions);
			}
			if (!TextUtils.isEmpty(item.getProduct_brand())) {
				holder.brandView.setText(item.getProduct_brand());
			}
			if (!TextUtils.isEmpty(item.getProduct_name())) {
				holder.productNameView.setText(item.getProduct_name());
			}
			
			// When on sale, the original price is shown struck through and the current price gets a prefix
			String s = "";
			// With a sale point of 0, s stays empty and the point text shows alone.
			if(item.getProduct_sale_point() > 0){
				holder.salePointView.setText(String.format(activity.getString(R.string.shop_pay_star), CommonUtils.makePriceComma(""+ item.getProduct_sale_point())));
				holder.salePointView.setPaintFlags(holder.salePointView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.salePointView.setVisibility(View.VISIBLE);
				
				s = activity.getString(R.string.shop_buy_sale_point) + " - ";
			}else{
				holder.salePointView.setVisibility(View.GONE);
			}
			
			// A point of -1 or less leaves the point text untouched.
			if(item.getProduct_point() > -1){
				holder.pointView.setText(s + String.format(activity.getString(R.string.shop_pay_star), CommonUtils.makePriceComma(""+ item.getProduct_point())));
			}

			// Any view value other than 1 highlights the name with a colored background.
			if (item.getView() != 1) {
				holder.productNameView.setBackgroundColor(Color
						.parseColor("#B0EECD"));
			}

			// Mark products the user has enough points to buy
			try{
				// Equality counts as affordable: 1000 points against a 1000 point product gives 0
				// and shows the mark.
				if(MainActivity.mUserInfo.getPoint() - item.getProduct_point() >= 0){
					holder.buyMarkView.setVisibility(View.VISIBLE);	
				}
			}catch(Exception e){

			}
			// The listener captures the item and position current at bind time.
			holder.layoutRoot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(item, position);
					}
				}
			});
		}
	}
	
	public void SetOnItemClickListener(
			final ShopProductItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * onItemClick receives the clicked product and its adapter position.
	 */
	public interface ShopProductItemClickListener {
		public void onItemClick(ShopProducInfo info, int position);
		public void onItemLongClick(View v, int position);
	}

	class ShopProductViewHolder extends RecyclerView.ViewHolder {
		View dimRoot;
		View layoutRoot;
		View buyMarkView;
		ImageView imageView;
		TextView brandView;
		TextView productNameView;
		TextView pointView;
		TextView salePointView;

		public ShopProductViewHolder(View v) {
			super(v);
			this.dimRoot = v.findViewById(R.id.layout_dim_root);
			this.layoutRoot = v.findViewById(R.id.layout_root);
			this.buyMarkView = v.findViewById(R.id.v_isbuy);
			this.imageView = (ImageView) v.findViewById(R.id.iv_img);
			this.brandView = (TextView) v.findViewById(R.id.tv_brand);
			this.productNameView = (TextView) v.findViewById(R.id.tv_produc_name);
			this.pointView = (TextView) v.findViewById(R.id.tv_produc_point);
			this.salePointView = (TextView) v.findViewById(R.id.tv_produc_sale_point);
		}
	}

	/**
	 * Makes a new Random on each call and picks an index from 0 to 7.
	 */
	public ColorDrawable getRandomDrawbleColor() {
		Random random = new Random();
		int index = random.nextInt(colorPalette.length);
		return colorPalette[index];
	}

}
