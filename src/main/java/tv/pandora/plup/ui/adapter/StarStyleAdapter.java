/*
 * Shows PaymentStarStyle entries in a RecyclerView on the staritem_view_list_row layout. Each row
 * has a check mark when selected, a thumbnail, the point count, and a weight-times-point line.
 * getItemViewType ranks entries by chat type; onCreateViewHolder maps type 0 to
 * DefaultStarViewHolder and types 1 and 2 both to StarItemViewHolder, and onBindViewHolder sends
 * each holder to its goViewHolder overload. Entries with chat type 0 show the bundled star_main
 * image, while other entries load getVideo_seleted_img through Universal Image Loader. Row taps go
 * to the listener from SetOnItemClickListener.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.PaymentStarStyle;

public class StarStyleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Held by reference from the two-argument constructor; getItemCount treats null as empty.
     */
    ArrayList<PaymentStarStyle> items;
    String uid="";
    boolean meBlock=false;
    /**
     * Null until SetOnItemClickListener is called, and taps are ignored while it is null.
     */
    StarItemClickListener itemClickListener;
    /**
     * Set only by the two-argument constructor; it uses img_list_channel_d as the loading and
     * failure image and decodes in RGB_565.
     */
    private DisplayImageOptions imageOptions;


    /**
     * With this constructor items stays null, so getItemCount reports zero rows.
     */
    public StarStyleAdapter(Activity c) {
        this.context = c;
    }

    public StarStyleAdapter(Context c, ArrayList<PaymentStarStyle> versionModels) {
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.img_list_channel_d)
                .showImageOnFail(R.drawable.img_list_channel_d)
                .build();
        context = c;
        items = versionModels;
    }

    public void setUid(String uid){
        this.uid = uid;
    }
    public void setMeBlock(boolean meBlock){
        this.meBlock = meBlock;
    }

    // the chat type range selects the view holder variant
    @Override
    public int getItemViewType(int position){
        // Positions past the list's end give 0. Example: chat type 320000 gives 1, 100000 gives 2,
        // and 0 gives 0, which is also the only chat type that shows the star_main drawable.
        if(items.size() > position) {
            if (items.get(position).getChattype() >= 300000) {
                return 1;
            } else if (items.get(position).getChattype() >= 100000) {
                return 2;
            } else {
                return 0;
            }
        }else{
            return 0;
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Types 1 and 2 both yield StarItemViewHolder, so all chat types of 100000 and above share
        // one holder class; type 0 gets DefaultStarViewHolder.
        if (i == 2) {
            View v = inflater.inflate(R.layout.staritem_view_list_row, viewGroup, false);
            viewHolder = new StarItemViewHolder(v);
        } else if (i == 1) {
            View v = inflater.inflate(R.layout.staritem_view_list_row, viewGroup, false);
            viewHolder = new StarItemViewHolder(v);
        } else {
            View v = inflater.inflate(R.layout.staritem_view_list_row, viewGroup, false);
            viewHolder = new DefaultStarViewHolder(v);

        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holders, int position) {
        // The holder's runtime class must be tested because the goViewHolder overload is chosen at
        // compile time.
        PaymentStarStyle item=items.get(position);
        if(holders instanceof DefaultStarViewHolder){
            DefaultStarViewHolder holder = (DefaultStarViewHolder) holders;
            goViewHolder(holder,position,item);
        }else if(holders instanceof StarItemViewHolder){
            StarItemViewHolder holder = (StarItemViewHolder) holders;
            goViewHolder(holder,position,item);
        }
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }


    /**
     * Binds one row. Every visibility and image call covers both outcomes, because a recycled
     * holder still carries the previous entry's state.
     */
    public void goViewHolder(final StarItemViewHolder holder, final int position, final PaymentStarStyle item){
        if(item.isSeleted()) holder.checkIcon.setVisibility(View.VISIBLE);
        else holder.checkIcon.setVisibility(View.GONE);
        // Chat type 0 needs no download and gets the star_main drawable. Any other entry loads its
        // image URL, with imageOptions providing the loading and failure image.
        if(item.getChattype()==0) holder.thumbnail.setImageResource(R.drawable.star_main);
        else com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.getVideo_seleted_img(), holder.thumbnail, imageOptions);
        // INVISIBLE rather than GONE keeps the star area's space, so rows with and without points
        // stay the same size.
        if(item.getPoint()<=0){
            holder.starLayout.setVisibility(View.INVISIBLE);
        }else{
            holder.starLayout.setVisibility(View.VISIBLE);
        }
        holder.pointText.setText(item.getPoint() + "");
        try{
            // weight * point is evaluated before the string concatenation; weight 2 and point 4
            // give "8" for the star_itemview_starweight format. If this throws, the exception is
            // swallowed and likeText is left unchanged.
            holder.likeText.setText(String.format(context.getString(R.string.star_itemview_starweight), item.getWeight() * item.getPoint() +""));
        }catch(Exception e){}
    }
    /**
     * Same steps as the StarItemViewHolder overload, for rows built for chat type values below
     * 100000.
     */
    public void goViewHolder(final DefaultStarViewHolder holder, final int position, final PaymentStarStyle item){
        if(item.isSeleted()) holder.checkIcon.setVisibility(View.VISIBLE);
        else holder.checkIcon.setVisibility(View.GONE);
        if(item.getChattype()==0) holder.thumbnail.setImageResource(R.drawable.star_main);
        else com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.getVideo_seleted_img(),  holder.thumbnail, imageOptions);
        if(item.getPoint()<=0){
            holder.starLayout.setVisibility(View.INVISIBLE);
        }else{
            holder.starLayout.setVisibility(View.VISIBLE);
        }
        holder.pointText.setText(item.getPoint()+ "");
        try{
            holder.likeText.setText(String.format(context.getString(R.string.star_itemview_starweight), item.getWeight() * item.getPoint() + ""));
        }catch(Exception e){}
    }

    /**
     * Finds the row's views once and makes the root layout the tap target.
     */
    class DefaultStarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        LinearLayout root;
        ImageView thumbnail;
        LinearLayout starLayout;
        TextView pointText;
        TextView likeText;
        ImageView checkIcon;

        public DefaultStarViewHolder(View v){
            super(v);
            root = (LinearLayout)v.findViewById(R.id.layout);
            ViewUtils.set(root,null);
            root.setOnClickListener(this);
            thumbnail = (ImageView) v.findViewById(R.id.iv_img);
            starLayout = (LinearLayout)v.findViewById(R.id.lay_tstar);
            pointText =  (TextView) v.findViewById(R.id.tv_point);
            likeText =  (TextView) v.findViewById(R.id.tv_like);
            checkIcon =  (ImageView)v.findViewById(R.id.iv_check);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getPosition gives the holder's position at tap time, not necessarily the one it
                // was bound with.
                itemClickListener.onItemClick(v, getPosition());
            }
        }
    }
    /**
     * Same views and tap handling as DefaultStarViewHolder; the class alone selects its
     * goViewHolder overload.
     */
    class StarItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        LinearLayout root;
        ImageView thumbnail;
        LinearLayout starLayout;
        TextView pointText;
        TextView likeText;
        ImageView checkIcon;

        public StarItemViewHolder(View v){
            super(v);
            root = (LinearLayout)v.findViewById(R.id.layout);
            ViewUtils.set(root,null);
            root.setOnClickListener(this);
            thumbnail = (ImageView) v.findViewById(R.id.iv_img);
            starLayout = (LinearLayout)v.findViewById(R.id.lay_tstar);
            pointText =  (TextView) v.findViewById(R.id.tv_point);
            likeText =  (TextView) v.findViewById(R.id.tv_like);
            checkIcon =  (ImageView)v.findViewById(R.id.iv_check);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getPosition());
            }
        }
    }

    public void SetOnItemClickListener(final StarItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface StarItemClickListener {
        public void onItemClick(View v, int position);
    }
}
