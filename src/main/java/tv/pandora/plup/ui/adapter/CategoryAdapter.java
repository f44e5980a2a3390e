/*
 * Binds a list of CategoryInfo to RecyclerView rows in one of two layouts chosen at construction.
 * TYPE_MAIN builds grid rows whose height comes from the parent's width, and TYPE_POPUP builds a
 * plainer row. Each row shows the category name, plus its image when the category has an off image
 * and CategoryImageLoader already holds a drawable for its key; otherwise the image view is
 * hidden. Taps pass the bound position to the listener set through setOnItemClickListener. Rows
 * fade in the first time each position is bound, and the animation is cleared when a row leaves
 * the window.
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
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.data.CategoryImageLoader;
import tv.pandora.plup.data.CategoryInfo;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private Context context;
    private ArrayList<CategoryInfo> items;
    /**
     * The highest position that has run the fade-in; starting at -1 lets position 0 animate on its
     * first bind.
     */
    private int lastAnimatedPosition = -1;
    private CategoryItemClickListener itemClickListener;
    private String selectedCategory;
    private DisplayImageOptions imageOptions;
    /**
     * Set in onCreateViewHolder, so binding uses the width measured when the most recent holder
     * was created.
     */
    private int itemWidth;
    /**
     * The layout mode, TYPE_MAIN or TYPE_POPUP, fixed for the adapter's life; it decides both
     * which row layout is inflated and how rows are bound.
     */
    private int type;

    public final static int TYPE_MAIN = 0;
    public final static int TYPE_POPUP = 1;

    public CategoryAdapter(Context context, ArrayList<CategoryInfo> items, int type) {
        this.context = context;
        this.items = items;
        this.imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(500, true, true, false)).build();
        this.type = type;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = null;
        if(this.type == TYPE_MAIN) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_list_row, null);
        }else if(this.type == TYPE_POPUP) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_list_popup_row, null);
        }
        // Row width is the parent's width less 15dp. For example, a 1080 px parent where 15dp
        // converts to 45 px gives 1035, so main rows are 517 px high.
        itemWidth = viewGroup.getWidth() - CommonUtils.getDpToPix(context, 10+5);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder viewHolder, final int position) {
        try{
            // Any exception during binding, such as a position outside items, is caught and logged
            // through ErrorLogger rather than crashing the list.
            final CategoryInfo item = items.get(position);

            if(type == TYPE_MAIN) {
                String imgPath = item.getOffImage();
                if(imgPath == null || TextUtils.isEmpty(imgPath)) {
                    viewHolder.iv_img.setVisibility(View.GONE);
                }else {
                    // Only drawables CategoryImageLoader has already loaded are used and nothing
                    // is fetched here, so a category whose image is not loaded yet shows no image.
                    Drawable imgDrawable = CategoryImageLoader.getInstance().getLoadedDrawable(item.getKey());

                    if(imgDrawable != null) {
                        viewHolder.iv_img.setVisibility(View.VISIBLE);
                        viewHolder.iv_img.setImageDrawable(imgDrawable);
                    }else {
                        viewHolder.iv_img.setVisibility(View.GONE);
                    }
                }
                viewHolder.tv_name.setText(item.getName());


                // Layout params are created only when the view has none, so a row that already has
                // params keeps the height it was first given.
                GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();

                // grid rows are half the available width high
                if(layoutParams==null){
                    layoutParams = new GridLayoutManager.LayoutParams(GridLayoutManager.LayoutParams.MATCH_PARENT, itemWidth/2);
                    viewHolder.itemView.setLayoutParams(layoutParams);
                }
            }else if(type == TYPE_POPUP) {
                String imgPath = item.getOffImage();
                if(imgPath == null || TextUtils.isEmpty(imgPath)) {
                    viewHolder.iv_img.setVisibility(View.GONE);
                }else {
                    Drawable imgDrawable = CategoryImageLoader.getInstance().getLoadedDrawable(item.getKey());

                    if(imgDrawable != null) {
                        viewHolder.iv_img.setVisibility(View.VISIBLE);
                        viewHolder.iv_img.setImageDrawable(imgDrawable);
                    }else {
                        viewHolder.iv_img.setVisibility(View.GONE);
                    }

                }

                viewHolder.tv_name.setText(item.getName());

            }

            // The listener reports the position given at bind time; with no listener set, taps do
            // nothing.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(itemClickListener != null) itemClickListener.onItemClick(view, position);
                }
            });

            // The animation runs on the root container found in the holder, not on itemView
            // itself.
            startEntryAnimation(viewHolder.root, position);
        }catch (Exception e) {
            ErrorLogger.INSTANCE.error(CategoryAdapter.class.getSimpleName(), e);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onViewDetachedFromWindow(CategoryViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any fade still running on a row that leaves the window, so a reused holder does
        // not carry it into its next position.
        holder.clearAnimation();
    }

    // fades in each position only the first time it is bound
    private void startEntryAnimation(View viewToAnimate, int position){
        // Because lastAnimatedPosition only grows, rows bound again after scrolling back appear
        // without animation.
        if(position > lastAnimatedPosition){
            Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            viewToAnimate.startAnimation(anim);
            lastAnimatedPosition = position;
        }
    }

    /**
     * Caches the root, image and name views; root is the view the entry animation runs on.
     */
    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public ImageView iv_img;
        public TextView tv_name;

        public CategoryViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.layout_root);
            iv_img = (ImageView) view.findViewById(R.id.iv_category);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
        }

        public void clearAnimation()
        {
            root.clearAnimation();
        }
    }

    public void setSelectedCategory(String category) {
        this.selectedCategory = category;
    }

    public void setOnItemClickListener(CategoryItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    /**
     * Receives the position of a tapped row from the click listener set in onBindViewHolder.
     */
    public interface CategoryItemClickListener {
        void onItemClick(View v, int pos);
        void onItemLongClick(View v, int pos);
    }
}
