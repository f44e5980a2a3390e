/*
 * Builds star_list_row rows for ViewerInfo entries in a list view, showing a profile thumbnail, a
 * name, a time string and a star count. getView reuses convertView together with its
 * ViewerRowHolder tag. It also stores on the name view the uid it last loaded, so a
 * ProfileViewBinder starts only when a row switches to a different viewer. The list passed to the
 * constructor is shared with the ArrayAdapter base.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.ViewerInfo;

public class ViewerArrayAdapter extends ArrayAdapter<ViewerInfo> {
    private Context context;
    private ArrayList<ViewerInfo> items;
    private int imageWidth;
    private DisplayImageOptions imageOptions;

    public ViewerArrayAdapter(Context c, int textViewResourceId, ArrayList<ViewerInfo> objects) {
        super(c, textViewResourceId, objects);
        this.context = c;
        this.items = objects;
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                .build();
    }

    public void setImageWidth(int w) {
        this.imageWidth = w;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewerRowHolder holder = null;
        // A new row inflates star_list_row and keeps its views in a ViewerRowHolder tag; a
        // recycled row takes them back from that tag.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.star_list_row, parent, false);
            holder = new ViewerRowHolder();
            holder.root = (LinearLayout) v.findViewById(R.id.layout_root);
            holder.thumbnail = (ImageView) v.findViewById(R.id.iv_img);
            holder.nameText = (TextView) v.findViewById(R.id.tv_name);
            holder.timeText = (TextView) v.findViewById(R.id.tv_time);
            holder.starText = (TextView) v.findViewById(R.id.tv_star);
            v.setTag(holder);
        } else {
            holder = (ViewerRowHolder) v.getTag();
        }
        // Positions past the list's end return the row as it is, without binding.
        if(items.size()>position){
            ViewerInfo item = items.get(position);
            String nametag = null;
            // With no tag set, getTag returns null and toString throws; the exception is caught,
            // so nametag stays null and the row counts as new.
            try{
                nametag = holder.nameText.getTag().toString();
            }catch(Exception ignore){}
            // Only when the row shows a different uid is the thumbnail reset to the placeholder
            // and a ProfileViewBinder started with the thumbnail and name views. A row rebound to
            // the same viewer keeps what it already shows.
            if(nametag == null || !nametag.equals(item.getUid())){
                holder.thumbnail .setImageResource(R.drawable.img_profile_d_2);
                try{
                    new ProfileViewBinder(context, holder.thumbnail, holder.nameText).executeOnExecutor(item.getUid());
                }catch(Exception e){
                }
                // The tag is set even if starting the binder threw, so this row does not retry
                // that uid until it shows another viewer.
                holder.nameText.setTag(item.getUid());
            }
            holder.timeText.setText(item.getTimeString());
            holder.starText.setText(String.valueOf(item.getStarCount()));
            // Every row gets 12 dp of top padding, and the last row also gets 12 dp at the bottom.
            // Both branches set all four sides because a recycled view may have been the last row
            // before.
            if(position == items.size()-1){
                holder.root.setPadding(0,CommonUtils.getDpToPix(context,12.0),0, CommonUtils.getDpToPix(context,12.0));
            }else{
                holder.root.setPadding(0,CommonUtils.getDpToPix(context,12.0),0,0);
            }

        }
        return v;
    }

    static class ViewerRowHolder {
        LinearLayout root;
        ImageView thumbnail;
        TextView nameText;
        TextView timeText;
        TextView starText;
    }
}
