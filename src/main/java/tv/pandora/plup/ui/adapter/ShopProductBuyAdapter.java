/*
 * Fills a RecyclerView with purchase history, mixing date separator rows and purchased product
 * rows. getItemViewType picks the layout, and onBindViewHolder dispatches on the holder's class to
 * one of the two goViewHolder overloads. Date rows show the purchase timestamp as text and show a
 * top view only at position 0. Product rows reset to defaults (a random placeholder color and no
 * name background), then apply the image, brand, name and point text. Row clicks go to the
 * ShopProductBuyItemClickListener.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import tv.pandora.plup.data.ShopProducBuyInfo;

public class ShopProductBuyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Only the three-argument constructor replaces this list and builds displayOptions; it keeps
	 * the caller's list object.
	 */
	ArrayList<ShopProducBuyInfo> items = new ArrayList<ShopProducBuyInfo>();
	Activity activity;
	ShopProductBuyItemClickListener itemClickListener;

	private Fragment fragment;
	private DisplayImageOptions displayOptions;
	private int thumbHeight = -1;
	private Handler handler = new Handler();

	/**
	 * Placeholder backgrounds, one of these eight is picked for each product row while its image
	 * loads.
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

	public ShopProductBuyAdapter(Activity context) {
		activity = context;
	}

	public ShopProductBuyAdapter(Activity context, ArrayList<ShopProducBuyInfo> videoModels, Fragment fragment) {
		displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		activity = context;
		items = videoModels;
		this.fragment = fragment;
		// Integer division runs first: 1920 / 5 = 384, then times 3 = 1152.
		thumbHeight = CommonUtils.getScreenHeight(activity) / 5 * 3;
	}

	// Type 1 is a date separator row; anything else is a purchased product row
	public int getItemViewType(int idx) {
		// A negative type or an index past the end falls back to 1, so such rows render as date
		// separators.
		return items.size() > idx&& items.get(idx).getType() > -1 ? (int) items.get(idx).getType() : 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = null;
		RecyclerView.ViewHolder holder = null;
		if (i == 1) {

			v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_produc_buy_dateline_list_row,
					viewGroup, false);
			holder = new DateViewHolder(v);
		} else {
			v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_produc_buy_list_row,
					viewGroup, false);
			holder = new ShopProductBuyViewHolder(v);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holders, final int position) {
		final ShopProducBuyInfo item = items.get(position);

		// Each holder class has its own goViewHolder overload, chosen here by the holder's runtime
		// class.
		if (holders instanceof ShopProductBuyViewHolder) {
			ShopProductBuyViewHolder holder = (ShopProductBuyViewHolder) holders;
			goViewHolder(holder, position, item);
		} else if (holders instanceof DateViewHolder) {
			DateViewHolder holder = (DateViewHolder) holders;
			goViewHolder(holder, position, item);
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	public void goViewHolder(final DateViewHolder holder, final int position, final ShopProducBuyInfo item) {
		holder.setIsRecyclable(false);

		// Only the first row of the list shows the top view; a date row at position 5 hides it.
		if (position == 0) {
			holder.topView.setVisibility(View.VISIBLE);
		} else {
			holder.topView.setVisibility(View.GONE);
		}

		// The text comes from the item's purchase timestamp, formatted by CommonUtils.
		String date = CommonUtils
				.getTimestampByDateOnText(item
						.getBuy_timeStamp());
		holder.dateView.setText(date);

	}

	public void goViewHolder(final ShopProductBuyViewHolder holder, final int position, final ShopProducBuyInfo item) {
		holder.setIsRecyclable(false);

		// The random placeholder color shows until ImageLoader delivers the product image.
		holder.imageView.setImageDrawable(getRandomDrawbleColor());
		holder.productNameView.setBackground(null);

		if (item != null) {
			if (!TextUtils.isEmpty(item.getProduct_img())) {
				ImageLoader.getInstance().displayImage(item.getProduct_img(),
						holder.imageView, displayOptions);
			}
			// An empty brand or name leaves the view's current text as it is.
			if (!TextUtils.isEmpty(item.getProduct_brand())) {
				holder.brandView.setText(item.getProduct_brand());
			}
			if (!TextUtils.isEmpty(item.getProduct_name())) {
				holder.productNameView.setText(item.getProduct_name());
			}
			
			if(item.getProduct_point() > -1){
				// The point is inserted as plain digits, with no price commas; a value of 3000
				// fills the shop_buylist_star format with "3000".
				holder.pointView.setText(String.format(activity.getString(R.string.shop_buylist_star), ""+ item.getProduct_point()));
			}

			// Any view value other than 1 highlights the name with a colored background.
			if (item.getView() != 1) {
				holder.productNameView.setBackgroundColor(Color
						.parseColor("#B0EECD"));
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
			final ShopProductBuyItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public interface ShopProductBuyItemClickListener {
		public void onItemClick(ShopProducBuyInfo info, int position);

		public void onItemLongClick(View v, int position);
	}

	/**
	 * Holds the views of a purchased product row; it has no sale price or buy mark view.
	 */
	class ShopProductBuyViewHolder extends RecyclerView.ViewHolder {
		View dimRoot;
		View layoutRoot;
		ImageView imageView;
		TextView brandView;
		TextView productNameView;
		TextView pointView;

		public ShopProductBuyViewHolder(View v) {
			super(v);
			this.dimRoot = v.findViewById(R.id.layout_dim_root);
			this.layoutRoot = v.findViewById(R.id.layout_root);
			this.imageView = (ImageView) v.findViewById(R.id.iv_img);
			this.brandView = (TextView) v.findViewById(R.id.tv_brand);
			this.productNameView = (TextView) v.findViewById(R.id.tv_produc_name);
			this.pointView = (TextView) v.findViewById(R.id.tv_produc_point);
		}
	}

	/**
	 * Holds the views of a date separator row, where topView shows only above the first row.
	 */
	class DateViewHolder extends RecyclerView.ViewHolder {
		View dimRoot;
		View layoutRoot;
		View topView;
		TextView dateView;

		public DateViewHolder(View v) {
			super(v);
			this.dimRoot = v.findViewById(R.id.layout_dim_root);
			this.layoutRoot = v.findViewById(R.id.layout_root);
			this.topView = v.findViewById(R.id.v_top);
			this.dateView = (TextView) v.findViewById(R.id.tv_date);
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
