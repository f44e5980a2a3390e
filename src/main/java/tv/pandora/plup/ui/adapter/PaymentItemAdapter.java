/*
 * Shows PaymentItemType entries in a RecyclerView, one staritem_view_list_row per entry. Each row
 * has a check mark when the entry is selected, an icon loaded through Universal Image Loader, the
 * point count, and a line built from weight times point. getItemViewType sorts each entry by chat
 * type into one of three holder classes, and onCreateViewHolder builds that holder on the same
 * layout. onBindViewHolder then sends each holder to the goViewHolder overload for its class. Taps
 * on a row's root layout reach the listener set through SetOnItemClickListener, along with the row
 * position.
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
import tv.pandora.plup.data.PaymentItemType;

public class PaymentItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Held by reference from the two-argument constructor, not copied; getItemCount treats null as
     * an empty list.
     */
    ArrayList<PaymentItemType> items;
    String uid="";
    boolean meBlock=false;
    /**
     * Stays null until SetOnItemClickListener is called, and while it is null the holders ignore
     * taps.
     */
    PaymentItemClickListener itemClickListener;
    /**
     * Built only by the two-argument constructor. It shows img_list_channel_d while an icon loads
     * or when loading fails, and decodes with RGB_565, which takes two bytes per pixel instead of
     * four.
     */
    private DisplayImageOptions imageOptions;

    /**
     * With this constructor items stays null, so getItemCount reports zero rows.
     */
    public PaymentItemAdapter(Activity c) {
        this.context = c;
    }

    public PaymentItemAdapter(Context c, ArrayList<PaymentItemType> versionModels) {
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
        // Positions at or past the end of the list fall back to type 0. Example: chat type 300000
        // gives 1, 150000 gives 2, and 99999 gives 0. The 300000 test must come first because
        // every value that passes it also passes the 100000 test.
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
        // Type 2 builds a MediumItemViewHolder, type 1 a LargeItemViewHolder, and any other value
        // a DefaultItemViewHolder. All three inflate the same layout, so the view types differ
        // only in holder class.
        if (i == 2) {
            View v = inflater.inflate(R.layout.staritem_view_list_row, viewGroup, false);
            viewHolder = new MediumItemViewHolder(v);
        } else if (i == 1) {
            View v = inflater.inflate(R.layout.staritem_view_list_row, viewGroup, false);
            viewHolder = new LargeItemViewHolder(v);
        } else {
            View v = inflater.inflate(R.layout.staritem_view_list_row, viewGroup, false);
            viewHolder = new DefaultItemViewHolder(v);

        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holders, int position) {
        // The instanceof checks are needed because overloads are picked at compile time, and
        // holders arrives typed as the base ViewHolder.
        PaymentItemType item=items.get(position);
        if(holders instanceof DefaultItemViewHolder){
            DefaultItemViewHolder holder = (DefaultItemViewHolder) holders;
            goViewHolder(holder,position,item);
        }else if(holders instanceof LargeItemViewHolder){
            LargeItemViewHolder holder = (LargeItemViewHolder) holders;
            goViewHolder(holder,position,item);

        }else if(holders instanceof MediumItemViewHolder){
            MediumItemViewHolder holder = (MediumItemViewHolder) holders;
            goViewHolder(holder,position,item);
        }
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }


    /**
     * Binds one row. Both outcomes of each visibility test are set explicitly because a recycled
     * holder keeps the state of the entry it showed before. starLayout becomes INVISIBLE rather
     * than GONE when point is zero or less, so the row keeps its space, while pointText still
     * receives the value.
     */
    public void goViewHolder(final MediumItemViewHolder holder, final int position, final PaymentItemType item){
        if(item.isSeleted()) holder.checkIcon.setVisibility(View.VISIBLE);
        else holder.checkIcon.setVisibility(View.GONE);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.getIcon_l(), holder.thumbnail, imageOptions);
        if(item.getPoint()<=0){
            holder.starLayout.setVisibility(View.INVISIBLE);
        }else{
            holder.starLayout.setVisibility(View.VISIBLE);
        }
        holder.pointText.setText(item.getPoint() + "");
        try{
            // The product weight * point is computed before + "" turns it into text; for example,
            // weight 3 and point 5 give "15", which fills the star_itemview_starweight format. Any
            // exception here is swallowed, and likeText keeps whatever text it held.
            holder.likeText.setText(String.format(context.getString(R.string.star_itemview_starweight), item.getWeight() * item.getPoint() +""));
        }catch(Exception e){}
    }
    /**
     * Same steps as the MediumItemViewHolder overload, applied to LargeItemViewHolder rows.
     */
    public void goViewHolder(final LargeItemViewHolder holder, final int position, final PaymentItemType item){
        if(item.isSeleted()) holder.checkIcon.setVisibility(View.VISIBLE);
        else holder.checkIcon.setVisibility(View.GONE);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.getIcon_l(),  holder.thumbnail, imageOptions);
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
     * Same steps as the MediumItemViewHolder overload, applied to DefaultItemViewHolder rows.
     */
    public void goViewHolder(final DefaultItemViewHolder holder, final int position, final PaymentItemType item){
        if(item.isSeleted()) holder.checkIcon.setVisibility(View.VISIBLE);
        else holder.checkIcon.setVisibility(View.GONE);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.getIcon_l(),  holder.thumbnail, imageOptions);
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
     * Looks up the row's views once per holder, so binding needs no findViewById calls, and makes
     * the root layout the tap target.
     */
    class DefaultItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        LinearLayout root;
        ImageView thumbnail;
        LinearLayout starLayout;
        TextView pointText;
        TextView likeText;
        ImageView checkIcon;

        public DefaultItemViewHolder(View v){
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
                // getPosition reports where the holder sits at tap time, which can differ from the
                // position it was bound with after inserts or removals.
                itemClickListener.onItemClick(v, getPosition());
            }
        }
    }
    /**
     * Same views and tap handling as DefaultItemViewHolder; only the class differs, and that is
     * what routes binding to its own overload.
     */
    class LargeItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        LinearLayout root;
        ImageView thumbnail;
        LinearLayout starLayout;
        TextView pointText;
        TextView likeText;
        ImageView checkIcon;

        public LargeItemViewHolder(View v){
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
    /**
     * Same views and tap handling as DefaultItemViewHolder; its class sends binding to the
     * MediumItemViewHolder overload.
     */
    class MediumItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        LinearLayout root;
        ImageView thumbnail;
        LinearLayout starLayout;
        TextView pointText;
        TextView likeText;
        ImageView checkIcon;

        public MediumItemViewHolder(View v){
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

    public void SetOnItemClickListener(final PaymentItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Receives the tapped root view and the row's position at tap time.
     */
    public interface PaymentItemClickListener {
        public void onItemClick(View v, int position);
    }
}
