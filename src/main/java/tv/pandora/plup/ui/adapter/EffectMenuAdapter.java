/*
 * Feeds a RecyclerView of effect category tabs. The tab whose key equals the selected category key
 * gets pink text and its on image; all others get white text and their off image. Clicks are
 * forwarded with the row position to a listener that can be attached after construction. The
 * selected key can be changed later and looked up as a position, but changing it does not redraw
 * any rows by itself.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.data.EffectInfo;

public class EffectMenuAdapter extends RecyclerView.Adapter<EffectMenuAdapter.EffectViewHolder> {

    private Context context;
    private ArrayList<EffectInfo> items;

    private EffectItemClickListener itemClickListener;

    private String selectedCategoryKey;

    /**
     * The list is stored as given, so any change to it must be followed by a notify call before
     * the RecyclerView reflects it.
     */
    public EffectMenuAdapter(Context context, ArrayList<EffectInfo> items, String selectedCatetgoryKey) {
        this.context = context;
        this.items = items;
        this.selectedCategoryKey = selectedCatetgoryKey;
    }

    @Override
    public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_list_menu_row, parent, false);
        EffectViewHolder vh = new EffectViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(EffectViewHolder holder, final int position) {
        // Any exception while binding, such as a null key, is logged and swallowed, which leaves
        // the row as its previous binding drew it.
        try {
            final EffectInfo item = items.get(position);

            String key = item.getKey();

            if(key.equals(selectedCategoryKey)) {
                holder.tv_name.setTextColor(Color.parseColor("#ee145b"));
                holder.iv_image.setImageResource(item.getOnImage());
            } else {
                holder.tv_name.setTextColor(Color.parseColor("#ffffff"));
                holder.iv_image.setImageResource(item.getOffImage());
            }

            // Only the value 1 shows the new badge; any other value hides it.
            if(item.getIsNew() == 1) {
                holder.tv_new.setVisibility(View.VISIBLE);
            } else {
                holder.tv_new.setVisibility(View.GONE);
            }

            holder.tv_name.setText(item.getName());
            // The listener captures the position passed at bind time and reports it together with
            // the tapped row view. With no listener set, the tap does nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, position);
                    }
                }
            });
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(EffectMenuAdapter.class.getSimpleName(), e);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(EffectItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface EffectItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
    /**
     * This only stores the key; callers must notify the adapter for the highlight to move.
     */
    public void setSelectedCatetgoryKey(String selectedCatetgoryKey) {
        this.selectedCategoryKey = selectedCatetgoryKey;
    }

    public int getSelectedCatetgoryPositon() {

        // The counter starts at -1 and is raised before each comparison, so a match on the first
        // item gives 0. With no match the loop runs to the end and the result is the last index,
        // or -1 when the list is empty. A null key on any item reached throws.
        int position = -1;

        for (EffectInfo item : items) {
            position++;
            if(item.getKey().equals(selectedCategoryKey)) {
                break;
            }
        }

        return position;

    }

    /**
     * Looks up the row's child views once, at creation, so binding does no findViewById calls.
     */
    static class EffectViewHolder extends RecyclerView.ViewHolder {

        public View root;

        public View div;

        public TextView tv_name;
        public TextView tv_new;
        public ImageView iv_image;

        public EffectViewHolder(View view) {
            super(view);

            root = (View)view.findViewById(R.id.layout_root);
            div = (View)view.findViewById(R.id.view_bottom_div);
            tv_name = (TextView)view.findViewById(R.id.tv_name);
            tv_new = (TextView)view.findViewById(R.id.tv_new);
            iv_image = (ImageView)view.findViewById(R.id.iv_image);
        }
    }
}
