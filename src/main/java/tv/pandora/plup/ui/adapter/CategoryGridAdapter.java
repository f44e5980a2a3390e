/*
 * Binds category entries into grid rows for a parallax-capable RecyclerView adapter, showing each
 * entry's name and an optional image. An image already held by CategoryImageLoader under the
 * entry's key is used directly; otherwise the path is resolved and loaded through ImageLoader with
 * memory and disk caching and a fade-in. The width read when a holder is created sets the row
 * height the first time a row is bound. refreshList turns on staggered slide-in animations,
 * detached rows have their animation cleared, and clicks are forwarded by position to the
 * listener.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.h.a.ParallaxRecyclerAdapter;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.data.CategoryImageLoader;
import tv.pandora.plup.data.CategoryInfo;

public class CategoryGridAdapter extends ParallaxRecyclerAdapter {

	private Context context;
	private ArrayList<CategoryInfo> items;
	private DisplayImageOptions imageOptions;

	/**
	 * Parent width minus 15 dp via CommonUtils, rewritten each time a holder is created and read
	 * when a row first gets layout params.
	 */
	private int itemWidth;
	private final int fixedHeight = 300;

	private CategoryGridItemClickListener itemClickListener;

	private int lastPosition = -1;
	private boolean animateOnBind;
	/**
	 * Reset to zero by refreshList and raised once per animated bind, so each later row animates
	 * 100 ms longer.
	 */
	private int animationCounter;

	public CategoryGridAdapter(Context context, ArrayList<CategoryInfo> items) {
		super(items);
		this.context = context;
		this.items = items;
		// RGB_565 keeps decoded bitmaps at 2 bytes per pixel; the displayer fades in over 500 ms
		// for loads from network or disk but not from the memory cache.
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(500, true, true, false)).build();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup,
			ParallaxRecyclerAdapter parallaxRecyclerAdapter, int viewType) {
		// Inflated without a parent, so the row's XML layout params are not applied and bind
		// supplies them.
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.category_list_row, null);
		itemWidth = viewGroup.getWidth() - CommonUtils.getDpToPix(context, 15.0);
		return new GridViewHolder(v);
	}

	@Override
	public void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolder,
			ParallaxRecyclerAdapter parallaxRecyclerAdapter, int position) {
		try {
			CategoryInfo item = items.get(position);
			GridViewHolder holder = (GridViewHolder) viewHolder;
			String imgPath = item.getOffImage();
			// Holders are recycled, so a pending load started for an earlier position is cancelled
			// before it can land on this view.
			ImageLoader.getInstance().cancelDisplayTask(holder.iv_img);
			// A null or empty path hides the image view entirely.
			if (TextUtils.isEmpty(imgPath)) {
				holder.iv_img.setVisibility(View.GONE);
			} else {
				// A drawable CategoryImageLoader already holds for this key takes precedence over
				// an asynchronous load.
				Drawable imgDrawable = CategoryImageLoader.getInstance()
						.getLoadedDrawable(item.getKey());
				if (imgDrawable != null) {
					holder.iv_img.setVisibility(View.VISIBLE);
					holder.iv_img.setImageDrawable(imgDrawable);
				} else {
					String iconImagePath = CategoryImageLoader
							.getImagePath(imgPath);
					holder.iv_img.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(iconImagePath,
							holder.iv_img, imageOptions);
				}
			}
			holder.tv_name.setText(item.getName());
			GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) holder.itemView
					.getLayoutParams();
			// Params are created only when none exist, so later binds keep the first height; e.g.
			// itemWidth 1001 gives 500 px by integer division.
			if (layoutParams == null) {
				// row height is half of the available width
				layoutParams = new GridLayoutManager.LayoutParams(
						GridLayoutManager.LayoutParams.MATCH_PARENT, itemWidth / 2);
				holder.itemView.setLayoutParams(layoutParams);
			}
			// The listener field is read at click time, so a listener set after binding still
			// receives clicks.
			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(view, position);
					}
				}
			});
			// The flag stays on after refreshList until setRefreshAnimation(false), so rows bound
			// while scrolling animate too.
			if (animateOnBind) {
				animateItem(holder.root, position);
			}

		} catch (Exception e) {
			// Any failure while binding is logged and leaves the row with whatever was set before
			// it.
			ErrorLogger.INSTANCE.error(
					CategoryGridAdapter.class.getSimpleName(), e);
		}
	}

	@Override
	public int getItemCountImpl(ParallaxRecyclerAdapter parallaxRecyclerAdapter) {
		return items.size();
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		// Stops a running slide so a recycled view does not carry the animation onto its next
		// position.
		if (holder instanceof GridViewHolder) {
			((GridViewHolder) holder).clearAnimation();
		}
	}

	private void animateItem(View viewToAnimate, int position) {
		Animation animation = null;
		// Even positions slide in from the left and odd ones from the right.
		if (position % 2 == 0) {
			animation = AnimationUtils.loadAnimation(context,
					R.anim.slide_in_left);
		} else {
			animation = AnimationUtils.loadAnimation(context,
					R.anim.slide_in_right);
		}
		// Duration grows with each animated bind: with animationCounter at 2 it lasts 500 + 200 =
		// 700 ms; the counter is not capped.
		animation.setDuration(500 + (animationCounter * 100));
		viewToAnimate.startAnimation(animation);

		animationCounter++;
	}

	static class GridViewHolder extends RecyclerView.ViewHolder {
		public View root;
		public ImageView iv_img;
		public TextView tv_name;

		public GridViewHolder(View view) {
			super(view);
			root = view.findViewById(R.id.layout_root);
			iv_img = (ImageView) view.findViewById(R.id.iv_category);
			tv_name = (TextView) view.findViewById(R.id.tv_name);
		}

		public void clearAnimation() {
			root.clearAnimation();
		}
	}

	public void setOnItemClickListener(
			CategoryGridItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Resets the stagger to 500 ms and rebinds every row, which triggers the animations.
	 */
	public void refreshList() {
		animateOnBind = true;
		animationCounter = 0;
		notifyDataSetChanged();
	}

	public void setRefreshAnimation(boolean ani) {
		animateOnBind = ani;
	}

	public static interface CategoryGridItemClickListener {

		public void onItemClick(View view, int position);

		public void onItemLongClick(View view, int position);
	}
}
