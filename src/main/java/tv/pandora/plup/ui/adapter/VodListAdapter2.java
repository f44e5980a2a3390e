/*
 * Shows a grid of recorded videos built from LiveInfo items, each a square thumbnail with a title,
 * elapsed time and private overlay. Tapping the thumbnail opens a player activity chosen by the
 * video URL and passes the item in the intent. Long-pressing it inside AdminVodListActivity hands
 * the item to that activity for deletion. Taps elsewhere on the row go through the holder to a
 * VodItemClickListener. Cell size is computed once in the constructor from the screen width, and
 * elapsed times are measured from the adapter's creation time.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.ui.AdminVodListActivity;
import tv.pandora.plup.ui.VideoExoViewActivity2;
import tv.pandora.plup.ui.VideoViewActivity;

public class VodListAdapter2 extends RecyclerView.Adapter<VodListAdapter2.VodViewHolder> {
	Context context;
	List<LiveInfo> vodList;
	VodItemClickListener itemClickListener;
	private DisplayImageOptions imageOptions;
	private int itemWidth;
	/**
	 * A fixed reference time; every row measures its "time before" from this instant, so labels do
	 * not advance while the adapter lives.
	 */
	private long createTime;

	/**
	 * Leaves the list, image options and cell width unset; getItemCount treats the null list as
	 * empty.
	 */
	public VodListAdapter2(Context context) {
		this.context = context;
	}

	public VodListAdapter2(Context context, List<LiveInfo> versionModels) {
		this.imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(500, true, true, false)).build();
		this.context = context;
		this.vodList = versionModels;
		// Two cells per row with 1dp between them. For example, a 1080 px screen where 1dp
		// converts to 3 px gives (1080 - 3) / 2 = 538 px per side.
		this.itemWidth = (CommonUtils.getScreenWidth(context) - CommonUtils.getDpToPix(context, 1)) / 2;
		this.createTime = System.currentTimeMillis();
	}

	@Override
	public VodViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.profile_info_vod_list_row, viewGroup, false);
		VodViewHolder viewHolder = new VodViewHolder(view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(VodViewHolder holder, int position) {
		// A position past the end of the list leaves the row unbound instead of throwing.
		if (vodList.size() > position) {
			final LiveInfo item = vodList.get(position);

			String imagePath = item.getCapturePath();
			// Clears the recycled bitmap first, so an item without a capture path does not show
			// the previous item's thumbnail.
			holder.imageView.setImageBitmap(null);
			if (!TextUtils.isEmpty(imagePath)) {
				ImageLoader.getInstance().displayImage(imagePath, holder.imageView, imageOptions);
			}

			holder.titleView.setText(item.getTitle());
			holder.timeView.setText(CommonUtils.getTimeBefore(context, createTime, item.getEndTime()));
			// An isPrivate value of 1 shows the private overlay; any other value makes it
			// INVISIBLE, which keeps its space in the layout. The link icon is hidden in both
			// cases.
			if(item.getIsPrivate() == 1) {
				holder.privateLayout.setVisibility(View.VISIBLE);
				holder.linkIconView.setVisibility(View.GONE);
			} else {
				holder.privateLayout.setVisibility(View.INVISIBLE);
				holder.linkIconView.setVisibility(View.GONE);
			}

			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					LiveInfo vod = item;
					String url = vod.getVodPath();
					String videoTitle = vod.getTitle();
					Intent intent;
					// HLS playlists are played with the ExoPlayer based activity
					if(url.endsWith(".m3u8") || url.contains(".m3u8?")) {
						intent = new Intent(context, VideoExoViewActivity2.class);
					}else {
						intent = new Intent(context, VideoViewActivity.class);
					}
					// Both player activities get the same extras, so the URL check affects only
					// which class is started.
					intent.putExtra("url", url);
					intent.putExtra("title", videoTitle);
					intent.putExtra("lat", vod.getLat());
					intent.putExtra("lng", vod.getLng());
					intent.putExtra("liveinfo", vod);
					intent.putExtra("is_vod", true);
					context.startActivity(intent);
				}
			});
			holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press even outside AdminVodListActivity, so
					// it never also fires the click.
					if(context instanceof AdminVodListActivity) {
						((AdminVodListActivity)context).deleteVodMainList(item);
					}
					return true;
				}
			});

		}

	}

	@Override
	public int getItemCount() {
		// The null check covers the one-argument constructor, which never sets the list.
		return vodList == null ? 0 : vodList.size();
	}

	/**
	 * An inner class rather than a static one because it reads itemWidth and itemClickListener
	 * from the adapter.
	 */
	class VodViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		LinearLayout layoutRoot;
		ImageView imageView;
		TextView titleView;
		TextView timeView;
		ImageView linkIconView;
		ImageView backgroundImageView;
		LinearLayout privateLayout;

		public VodViewHolder(View v) {
			super(v);
			this.layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
			this.imageView = (ImageView) v.findViewById(R.id.iv_img);
			this.titleView = (TextView) v.findViewById(R.id.tv_name);
			this.linkIconView = (ImageView) v.findViewById(R.id.iv_url_link);
			// The link icon is hidden here at creation and again on every bind.
			linkIconView.setVisibility(View.GONE);
			this.timeView = (TextView) v.findViewById(R.id.tv_time);
			this.backgroundImageView = (ImageView) v.findViewById(R.id.iv_img_background);
			this.privateLayout = (LinearLayout) v.findViewById(R.id.lay_private);

			// The thumbnail, background and private overlay are each forced to an itemWidth square
			// so they line up exactly over one another.
			android.view.ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			layoutParams.width = itemWidth;
			layoutParams.height = itemWidth;
			imageView.setLayoutParams(layoutParams);

			android.view.ViewGroup.LayoutParams layoutParamsb = backgroundImageView.getLayoutParams();
			layoutParamsb.width = itemWidth;
			layoutParamsb.height = itemWidth;
			backgroundImageView.setLayoutParams(layoutParamsb);

			android.view.ViewGroup.LayoutParams layoutParamsp = privateLayout.getLayoutParams();
			layoutParamsp.width = itemWidth;
			layoutParamsp.height = itemWidth;
			privateLayout.setLayoutParams(layoutParamsp);

			// The thumbnail has its own listener, so only taps on the rest of the row reach this
			// onClick.
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Uses the holder's current position in the adapter; with no listener set, taps do
			// nothing.
			if (itemClickListener != null) itemClickListener.onItemClick(v, getPosition());

		}
	}

	public void SetOnItemClickListener(VodItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public interface VodItemClickListener {
		void onItemClick(View v, int pos);
	}
}
