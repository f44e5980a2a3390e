/*
 * Renders country rows for a list, showing each CountryData entry as a flag image and a checkable
 * name from the privateinvite_list_row layout. getView reuses a recycled row when Android offers
 * one and keeps its view lookups in a CountryViewHolder stored as the row's tag. The code is
 * handed to ProfileViewBinder with the row's image and name views, and the checked state comes
 * from the item itself.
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

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.CountryData;

public class CountryAdapter extends ArrayAdapter<CountryData>{
	
	
	private Context context;
	/**
	 * Same list object passed to super, so getView reads exactly the entries the ArrayAdapter
	 * counts and changes made through either reference appear in both.
	 */
	private ArrayList<CountryData> items;
	private DisplayImageOptions imageOptions;
	
	public CountryAdapter(Context context, int res, ArrayList<CountryData> list) {
		super(context, res, list);
		this.context  = context;
		this.items    = list;
		
		imageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		
	}
	
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View v = convertView;
        CountryViewHolder holder;
        
        
        // A null convertView means there is no row to recycle, so the row is inflated once and its
        // child lookups are saved in the tag for later reuse.
        if (v == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.privateinvite_list_row, parent, false);

            holder = new CountryViewHolder();
            holder.layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
            holder.flagImage = (ImageView) v.findViewById(R.id.iv_img);

            holder.nameText = (CheckedTextView) v.findViewById(R.id.tv_name);
            v.setTag(holder);
        }
        else{
        	holder = (CountryViewHolder) v.getTag();
        }
        
        
        final CountryData item = (CountryData) items.get(position);
        String image = item.getImg();
        String name = item.getName();
        String code = item.getCode();
        
        // With a null or empty code no binder runs, so a recycled row keeps whatever image and
        // name its previous item left behind.
        if (!TextUtils.isEmpty(code)){
        	new ProfileViewBinder(context, holder.flagImage, holder.nameText).executeOnExecutor(code);
        	
        }
        
        
        
        // Set on every call, outside the code check, so a recycled row always shows the current
        // item's checked state.
        holder.nameText.setChecked(item.isCheck());
        
        return v;
	}
	
	
	
	
	
	static class CountryViewHolder{
		CheckedTextView nameText;
		ImageView flagImage;
		LinearLayout layoutRoot;
	}

}
