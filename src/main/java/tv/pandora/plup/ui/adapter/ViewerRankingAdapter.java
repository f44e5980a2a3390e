/*
 * Binds ranked ViewerInfo items to two row layouts: a highlighted row with a badge and tinted
 * background for ranks 1 to 3, and the resourceId row for every other rank. getItemViewType and
 * getViewTypeCount tell the list which layout each position needs, so a recycled row always has
 * the matching layout and its holder has the views getView expects. Each row's image path comes
 * first from the owning ViewerRankingListFragment by uid, then from the item, and is shown through
 * the shared ImageLoader or BitmapLruCache. Name, like points and the formatted rank number are
 * set on every bind, while the rank decides the badge, background alpha or divider.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.BitmapLruCache;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.common.ImageLoadTask;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.ui.chat.ViewerRankingListFragment;

public class ViewerRankingAdapter extends ArrayAdapter<ViewerInfo> {
    
    /**
     * topBackground is looked up only in high rows and topDivider only in ordinary rows, so in
     * each row type the other field stays null.
     */
    static class ViewerRankingViewHolder {
        LinearLayout rootLayout;
        View topBackground;
        ImageView profileImage;
        ImageView rankBadge;
        TextView nicknameView;
        TextView pointView;
        TextView rankNumberView;
        View topDivider;
    }

    private Context context;
    private ArrayList<ViewerInfo> viewerList;
    private int resourceId;
    private DisplayImageOptions imageOptions;
    private String analyticsScreenName;
    /**
     * Must be a ViewerRankingListFragment, since getView casts it to look up image paths by uid.
     */
    private Fragment fragment;
    /**
     * Badge drawables indexed by rank minus one, so rank 2 uses index 1.
     */
    private int[] rankBadgeIds = {R.drawable.icon_ranking_1st_badge, R.drawable.icon_ranking_2nd_badge, R.drawable.icon_ranking_3rd_badge};

    public ViewerRankingAdapter(Context context, int resource,
            ArrayList<ViewerInfo> items, Fragment fragment) {
        super(context, resource, items);

        this.context = context;
        this.viewerList = items;
        this.resourceId = resource;
        this.fragment = fragment;
        this.analyticsScreenName = "viewerListPopupView";

        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.drawable.img_profile_d_2)
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // The type decides which layout to inflate; because the list recycles rows only within a
        // type, a non-null convertView already has the right layout.
        int type = getItemViewType(position);
        ViewerRankingViewHolder holder;

        if (v == null) {
            // Type 0 always inflates viewer_ranking_high_row, whatever resource was given to the
            // constructor.
            if (type == 0) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.viewer_ranking_high_row, parent, false);
                holder = new ViewerRankingViewHolder();
                holder.rootLayout = (LinearLayout) v.findViewById(R.id.layout_root);
                holder.topBackground = v.findViewById(R.id.lay_bg);
                holder.profileImage = (ImageView) v.findViewById(R.id.iv_img);
                holder.rankBadge = (ImageView) v.findViewById(R.id.iv_number);
                holder.rankNumberView = (TextView) v.findViewById(R.id.tv_number);
                holder.nicknameView = (TextView) v.findViewById(R.id.tv_nickname);
                holder.pointView = (TextView) v.findViewById(R.id.tv_point);

                v.setTag(holder);
            } else {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Type 1 uses the constructor's resource and is the only type that caches the top
                // divider.
                v = vi.inflate(resourceId, parent, false);
                holder = new ViewerRankingViewHolder();
                holder.rootLayout = (LinearLayout) v.findViewById(R.id.layout_root);
                holder.profileImage = (ImageView) v.findViewById(R.id.iv_img);
                holder.rankBadge = (ImageView) v.findViewById(R.id.iv_number);
                holder.rankNumberView = (TextView) v.findViewById(R.id.tv_number);
                holder.nicknameView = (TextView) v.findViewById(R.id.tv_nickname);
                holder.pointView = (TextView) v.findViewById(R.id.tv_point);
                holder.topDivider = v.findViewById(R.id.top_div);

                v.setTag(holder);
            }

        } else {
            holder = (ViewerRankingViewHolder) v.getTag();
        }

        final ViewerInfo item = viewerList.get(position);

        String imgpath = null;
        // The fragment's path for this uid takes priority; an empty uid skips the lookup, and an
        // empty result falls back to the item's own path.
        if (!TextUtils.isEmpty(item.getUid())) {
            imgpath = ((ViewerRankingListFragment) fragment).getViewerImagePath(item.getUid());
        }
        
        if (TextUtils.isEmpty(imgpath)) {
            imgpath = item.getImgPath();
        }
        if (!TextUtils.isEmpty(imgpath)) {
            if (imgpath.contains("://")) {
                ImageLoader.getInstance().displayImage(imgpath, holder.profileImage, imageOptions);
            } else {
                try {
                    String mResultImageDataHash = "";
                    try {
                        if (imgpath.length() >= 10) {
                            mResultImageDataHash += imgpath.substring(imgpath.length() / 3, 5);
                            mResultImageDataHash += imgpath.substring(imgpath.length() / 3 * 2, 5);
                        } else {
                            mResultImageDataHash = imgpath;
                        }
                    } catch (Exception e) {
                        mResultImageDataHash = imgpath;
                    }

                    // A hit shows the cached bitmap; a miss starts ImageLoadTask with the path and
                    // the same lookup key.
                    Bitmap bitmap = BitmapLruCache.getInstance().get(mResultImageDataHash);
                    if (bitmap != null) {
                        holder.profileImage.setImageBitmap(bitmap);
                    } else {
                        new ImageLoadTask(holder.profileImage).execute(imgpath, mResultImageDataHash);
                    }
                } catch (Exception e) {
                    // A failure here is logged and leaves the image view unchanged, so a recycled
                    // row can keep its previous image.
                    ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
                }
            }
        } else {
            // No path from either source shows the default profile drawable.
            holder.profileImage.setImageResource(R.drawable.img_profile_d);
        }

        //set user name
        holder.nicknameView.setText(item.getName());

        //set like point
        holder.pointView.setText(String.valueOf(item.getLikePoint()));

        // The rank is turned into a String before formatting, so rank 5 passes "5" into the
        // ranking_format_number2 pattern.
        holder.rankNumberView.setText(String.format(context.getString(R.string.ranking_format_number2), String.valueOf(item.getRanking())));
        
        // Ranks 1 to 3 occur only in high rows, so they set the badge and background alpha (0.1,
        // 0.06 and 0.01 from first to third) and never touch topDivider, which those rows lack.
        switch (item.getRanking()) {
            case 1:
                holder.rankBadge.setImageResource(rankBadgeIds[0]);
                holder.topBackground.setAlpha(0.1f);
                break;
            case 2:
                holder.rankBadge.setImageResource(rankBadgeIds[1]);
                holder.topBackground.setAlpha(0.06f);
                break;
            case 3:
                holder.rankBadge.setImageResource(rankBadgeIds[2]);
                holder.topBackground.setAlpha(0.01f);
                break;
            // Rank 4 shows the divider above the first ordinary row; the default branch hides it
            // again for rows recycled from rank 4.
            case 4:
                holder.topDivider.setVisibility(View.VISIBLE);
                break;
            default:
                holder.topDivider.setVisibility(View.GONE);
                break;
        }

        return v;
    }
    
    @Override 
    public int getItemViewType(int position) {
        ViewerInfo item = viewerList.get(position);
        // Ranks 1 to 3 map to the top layout. All other ranks, including 0 and negative values,
        // use the other layout, so the default branch always has a topDivider.
        return item.getRanking() >= 1 && item.getRanking() <= 3 ? 0 : 1;
    }
    
    /**
     * Two types, matching the 0 and 1 returned by getItemViewType; the list uses this count to
     * keep a separate recycle pool for each layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
