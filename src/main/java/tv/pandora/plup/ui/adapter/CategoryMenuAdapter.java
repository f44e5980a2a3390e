/*
 * Shows category names as a menu list in which the entry whose key equals the selected key gets
 * the highlight text color and a visible bottom divider. The selected key comes from the
 * constructor or setSelectedCatetgoryKey, and getSelectedCatetgoryPositon maps it back to a list
 * index. Clicks are forwarded by bound position to the listener.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.data.CategoryInfo;

public class CategoryMenuAdapter extends
		RecyclerView.Adapter<CategoryMenuAdapter.MenuViewHolder> {

    private Context context;

    private ArrayList<CategoryInfo> items;

    private String selectedKey;

    private CategoryMenuItemClickListener itemClickListener;

    public CategoryMenuAdapter(Context context, ArrayList<CategoryInfo> items,
            String selectedCatetgoryKey) {
        this.context = context;
        this.items = items;
        this.selectedKey = selectedCatetgoryKey;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated against the parent without attaching, so the row keeps the layout params from
        // its XML.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.category_list_menu_row, viewGroup, false);
        return new MenuViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder viewHolder, final int position) {
        try {
            CategoryInfo item = items.get(position);
            String key = item.getKey();
            // A null selected key matches nothing; a null item key throws here and is caught and
            // logged below.
            if (key.equals(selectedKey)) {
                viewHolder.tv_name.setTextColor(Color.parseColor("#ee145b"));
                viewHolder.div.setVisibility(View.VISIBLE);
            }
            else {
                // Both branches set the color and divider because recycled holders still show the
                // previous row's state.
                viewHolder.div.setVisibility(View.GONE);
                viewHolder.tv_name.setTextColor(Color.parseColor("#8a8a8a"));
            }
            viewHolder.tv_name.setText(item.getName());
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, position);
                    }
                }
            });

        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(
                    CategoryMenuAdapter.class.getSimpleName(), e);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the list passed in, so changes to that list appear only
        // after the adapter is notified.
        return items.size();
    }

    public void setOnItemClickListener(CategoryMenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    static class MenuViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public View div;
        public TextView tv_name;

        public MenuViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.layout_root);
            div = view.findViewById(R.id.view_bottom_div);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
        }
    }

    /**
     * Only stores the key; rows already bound keep their colors until the adapter rebinds them.
     */
    public void setSelectedCatetgoryKey(String selectedCatetgoryKey) {
        this.selectedKey = selectedCatetgoryKey;
    }

    public int getSelectedCatetgoryPositon() {
        // Counts up before each check, so a match returns its index: for keys A, B, C and
        // selection B it returns 1. When nothing matches the last index is returned, and only an
        // empty list gives -1.
        int index = -1;
        for (CategoryInfo item : items) {
            index++;
            if (item.getKey().equals(selectedKey)) {
                break;
            }
        }
        return index;
    }

    public static interface CategoryMenuItemClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }
}
