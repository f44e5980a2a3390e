/*
 * Binds a RecyclerView ranking grid with two kinds of rows. An item whose uid is "header" becomes
 * a spacer whose height is taken from its ranking value; every other item becomes a profile tile.
 * Each tile's image height is about a third of the screen width. Its profile comes from the local
 * DB and then from a ProfileViewBinder kept in the name view's tag, with a random placeholder
 * color. It shows a crown or a number derived from position minus 3. Tile clicks go to the
 * listener set with SetOnItemClickListener.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;
import java.util.Random;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.RankingInfo;

public class RankingRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType and checked in onCreateViewHolder.
     */
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_HEADER = 2;

    Context context;
    List<RankingInfo> items;
    OnItemClickListener itemClickListener;
    private int[] badgeIcons = new int[]{
            R.drawable.icon_ranking_1st_badge,
            R.drawable.icon_ranking_2nd_badge,
            R.drawable.icon_ranking_3rd_badge
    };

    /**
     * Pool for getRandomDrawbleColor; tiles share these same instances.
     */
    private ColorDrawable[] placeholderColors = {
            new ColorDrawable(Color.parseColor("#9ACCCD")),
            new ColorDrawable(Color.parseColor("#8FD8A0")),
            new ColorDrawable(Color.parseColor("#CBD890")),
            new ColorDrawable(Color.parseColor("#DACC8F")),
            new ColorDrawable(Color.parseColor("#D9A790")),
            new ColorDrawable(Color.parseColor("#D18FD9")),
            new ColorDrawable(Color.parseColor("#FF6772")),
            new ColorDrawable(Color.parseColor("#DDFB5C")),
    };
    /**
     * Image height in pixels for each tile, computed once in the two-argument constructor.
     */
    private int itemWidth;
    private long creationTime;
    private DisplayImageOptions imageOptions;

    /**
     * Leaves items null, so getItemCount returns 0, and itemWidth stays 0.
     */
    public RankingRecyclerAdapter(Context context) {
        this.context = context;
    }

    public RankingRecyclerAdapter(final Context context, final List<RankingInfo> versionModels) {
        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                .build();
        this.context = context;
        this.items = versionModels;
        // A third of the screen width after 2 dp of gaps, using integer division. For example, a
        // 1080-pixel screen where 2 dp is 6 pixels gives (1080 - 6) / 3 = 358.
        this.itemWidth = (CommonUtils.getScreenWidth(context) - CommonUtils.getDpToPix(context, 2)) / 3;
        this.creationTime = System.currentTimeMillis();
    }

    @Override
    public int getItemViewType(int position) {
        // Only an item whose uid is exactly "header" is a header; positions past the end of the
        // list, and any other or empty uid, are normal rows.
        return items.size() > position && !TextUtils.isEmpty(items.get(position).getUid())
                && "header".equals(items.get(position).getUid()) ? TYPE_HEADER : TYPE_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder;
        // i is the type from getItemViewType, so header items get the spacer layout and all others
        // the tile layout.
        if (TYPE_HEADER == i) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ranking_new_none_row, viewGroup, false);
            holder = new HeaderViewHolder(view);
        }
        else {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ranking_new_row, viewGroup, false);
            holder = new RankViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Dispatches by holder class to the matching onBindViewHolderGo overload.
        if (holder instanceof RankViewHolder) {
            onBindViewHolderGo((RankViewHolder) holder, position);
        } else if (holder instanceof HeaderViewHolder) {
            onBindViewHolderGo((HeaderViewHolder) holder, position);
        }

    }

    /**
     * Resizes a header spacer; positions past the end of the list are left unchanged.
     */
    public void onBindViewHolderGo(final HeaderViewHolder holder, int position) {
        if (items.size() > position) {
            final RankingInfo item = items.get(position);

            // For header rows the ranking value holds the header height
            if(item.getRanking()>=0) {
                ViewGroup.LayoutParams p = holder.layoutRoot.getLayoutParams();
                // LayoutParams height is in pixels, so a ranking of 120 makes a 120-pixel spacer;
                // a negative value keeps the layout's own height.
                p.height = (int) item.getRanking();
                holder.layoutRoot.setLayoutParams(p);
            }
        }
    }

    public void onBindViewHolderGo(final RankViewHolder holder, int position) {
        if (items.size() > position) {
            final RankingInfo item = items.get(position);
            ProfileViewBinder profileget = null;

            try {
                profileget = (ProfileViewBinder) holder.nameView.getTag();
            } catch (Exception e) {
            }

            // The binder is kept as the tag, so on the next bind a different uid stops the
            // previous binder and reloads the profile, while the same uid keeps the current one.
            if (profileget == null || !profileget.getUid().equals(item.getUid())) {
                if (profileget != null) {
                    profileget.setExit(true);
                }

                // The cached profile shows at once; without one, a default image and an empty name
                // show until the binder runs.
                ProfileInfo info = DBManager.createInstnace(context).getProfileInfo(item.getUid());

                if (info != null) {
                    CommonUtils.setProfileInfoFromDB(context, info, holder.nameView, holder.imgView);
                } else {
                    holder.imgView.setImageResource(R.drawable.img_profile_d_2);
                    holder.nameView.setText("");
                }

                // A new random placeholder color is passed each time the tile switches to another
                // user.
                ProfileViewBinder task = new ProfileViewBinder(context, item.getUid(), holder.imgView, holder.nameView, getRandomDrawbleColor());
                task.executeOnExecutor(item.getUid());
                holder.nameView.setTag(task);
            }

            // The signed-in user's tile uses the pink name color; every other tile resets to
            // white, which recycled holders need.
            if (CommonUtils.getAuthUid(context).equals(item.getUid())) {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.pink_ranking_div));
            } else {
                holder.nameView.setTextColor(Color.WHITE);
            }

            // Position 3 is the first tile, so position - 3 is the rank index. Positions 3, 4 and
            // 5 show the 1st, 2nd and 3rd crowns and hide the number; position 9 shows "7".
            switch (position - 3) {
                case 0: {
                    holder.crownView.setImageResource(R.drawable.icon_ranking_1st_crown);
                    holder.crownView.setVisibility(View.VISIBLE);
                    holder.rankingView.setVisibility(View.GONE);
                }
                break;
                case 1: {
                    holder.crownView.setImageResource(R.drawable.icon_ranking_2nd_crown);
                    holder.crownView.setVisibility(View.VISIBLE);
                    holder.rankingView.setVisibility(View.GONE);
                }
                break;
                case 2: {
                    holder.crownView.setImageResource(R.drawable.icon_ranking_3rd_crown);
                    holder.crownView.setVisibility(View.VISIBLE);
                    holder.rankingView.setVisibility(View.GONE);
                }
                break;
                default:
                    holder.crownView.setVisibility(View.GONE);
                    holder.rankingView.setText("" + (position + 1 - 3));
                    holder.rankingView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list, as left by the one-argument constructor, counts as empty.
        return items == null ? 0 : items.size();
    }

    /**
     * Creates a new Random on each call and returns one of the shared placeholderColors instances.
     */
    public ColorDrawable getRandomDrawbleColor() {
        int idx = new Random().nextInt(placeholderColors.length);
        ColorDrawable randomColor = placeholderColors[idx];
        return randomColor;
    }

    /**
     * Replaces any earlier listener; with null, tile clicks are ignored.
     */
    public void SetOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Sets the image height to itemWidth when the holder is created and makes the whole tile
     * clickable.
     */
    class RankViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        FrameLayout layoutRoot;
        ImageView imgView;
        ImageView crownView;
        TextView rankingView;
        TextView nameView;

        public RankViewHolder(final View v) {
            super(v);
            this.layoutRoot = (FrameLayout) v.findViewById(R.id.layout_root);
            this.imgView = (ImageView) v.findViewById(R.id.iv_img);
            this.crownView = (ImageView) v.findViewById(R.id.iv_crown);
            this.nameView = (TextView) v.findViewById(R.id.tv_name);
            this.rankingView = (TextView) v.findViewById(R.id.tv_ranking);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imgView.getLayoutParams();
            params.height = itemWidth;
            imgView.setLayoutParams(params);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            if (RankingRecyclerAdapter.this.itemClickListener != null) {
                // Passes the clicked view and the holder's position from getPosition at click
                // time.
                RankingRecyclerAdapter.this.itemClickListener.onItemClick(v, getPosition());
            }
        }
    }

    /**
     * Holds only the root view so the header bind can resize it.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        FrameLayout layoutRoot;

        public HeaderViewHolder(final View v) {
            super(v);
            this.layoutRoot = (FrameLayout) v.findViewById(R.id.layout_root);
        }

        @Override
        public void onClick(final View v) {
            if (RankingRecyclerAdapter.this.itemClickListener != null) {
                RankingRecyclerAdapter.this.itemClickListener.onItemClick(v, getPosition());
            }
        }
    }

}
