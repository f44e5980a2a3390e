/*
 * Lists countries with a flag, a name and a check mark, recycling row views through a holder kept
 * in each row's tag. Flags are loaded asynchronously by Universal Image Loader, using display
 * options built once per adapter. The checked state is read straight from each CountryData, so a
 * selection changes when that data changes and the adapter is refreshed.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.data.CountryData;

public class CountryListAdapter extends ArrayAdapter<CountryData> {

    static class CountryViewHolder {
        LinearLayout layoutRoot;
        ImageView flagView;

        CheckedTextView nameView;
    }

    private Context context;
    private ArrayList<CountryData> countries;

    private DisplayImageOptions imageOptions;

    public CountryListAdapter(Context context, int layoutResourceId, ArrayList<CountryData> countries) {
        super(context, layoutResourceId, countries);
        this.context = context;
        this.countries = countries;
        // Images are cached in memory and on disk, rotated according to EXIF data, and decoded as
        // RGB_565, which uses two bytes per pixel instead of four.
        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        CountryViewHolder holder = null;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row layout is always country_list_row; the layoutResourceId given to the
            // constructor is only handed to ArrayAdapter.
            v = vi.inflate(R.layout.country_list_row, parent, false);
            holder = new CountryViewHolder();

            holder.layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
            holder.flagView = (ImageView) v.findViewById(R.id.iv_img);
            holder.nameView = (CheckedTextView) v.findViewById(R.id.tv_name);

            v.setTag(holder);
        } else {
            holder = (CountryViewHolder) v.getTag();
        }
        CountryData item = countries.get(position);
        String imgpath = item.getImg();
        String name = item.getName();
        item.getCode();

        // The image and name are set only when present, so a recycled row whose path or name is
        // empty keeps the flag or text of the country it showed before.
        if(!TextUtils.isEmpty(imgpath)) {
            ImageLoader.getInstance().displayImage(imgpath, holder.flagView, imageOptions);
        }
        if(!TextUtils.isEmpty(name)) {
            holder.nameView.setText(name);
        }
        // The checked state is set on every bind, so a recycled row never carries over a previous
        // check mark.
        holder.nameView.setChecked(item.isCheck());

        return v;
    }
}
