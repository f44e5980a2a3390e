/*
 * Renders a mixed payment list in which each PaymentArrayType row is a divider line, a text
 * header, or a strip of up to three selectable tiles built from star styles or items. Every row
 * inflates the same paystaritem_list_row layout, and getView picks which of its three sections
 * shows from the row's type string. Tile rows fill the slots in list order and hide unused slots
 * with INVISIBLE so the filled ones keep their place. Taps go to the PaymentClickListener set
 * through setOnClickItem: star rows call OnclickStar and item rows call OnclickItem.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.PaymentArrayType;
import tv.pandora.plup.data.PaymentItemType;
import tv.pandora.plup.data.PaymentStarStyle;

public class PaymentAdapter extends ArrayAdapter<PaymentArrayType> {

	private Context context;
	private ArrayList<PaymentArrayType> items;
	private DisplayImageOptions imageOptions;
	/**
	 * May be null; each click handler checks it at tap time, so a listener set after the rows are
	 * bound still receives their clicks.
	 */
	private PaymentClickListener clickListener;
	public PaymentAdapter(Context context, int res, ArrayList<PaymentArrayType> list) {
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

	public void setOnClickItem(PaymentClickListener mOnClickItem){

		clickListener = mOnClickItem;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;


		// No view holder is used, so every findViewById below runs again on each bind, including
		// for recycled rows.
		if (v == null) {
			LayoutInflater inflater =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.paystaritem_list_row, parent, false);
		}


		final PaymentArrayType items_main = items.get(position);
		// An unknown or null type matches no branch, so a recycled row keeps the section
		// visibility of whatever it showed before.
		String dataType = items_main.getType();


		View layout_text = v.findViewById(R.id.layout_text);
		View layout_item = v.findViewById(R.id.layout_item);
		View layout_line = v.findViewById(R.id.layout_line);

		// The net result for a line row is that only layout_line is visible; layout_text is shown
		// and then hidden again.
		if ("line".equals(dataType)){
			layout_text.setVisibility(View.VISIBLE);
			layout_item.setVisibility(View.GONE);
			layout_line.setVisibility(View.GONE);

			// 텍스트 감춤
			layout_text.setVisibility(View.GONE);
			layout_line.setVisibility(View.VISIBLE);

		}else if ("text".equals(dataType)){
			layout_text.setVisibility(View.VISIBLE);
			layout_item.setVisibility(View.GONE);
			layout_line.setVisibility(View.GONE);

			// 텍스트
			TextView tv_cate_text = (TextView) v.findViewById(R.id.tv_cate_text);
			// The header text comes from the row object; the tile and line sections are hidden for
			// this type.
			tv_cate_text.setText(items_main.getText());

		}else if ("custom_star".equals(dataType) || "default_star".equals(dataType)){
			layout_text.setVisibility(View.GONE);
			layout_item.setVisibility(View.VISIBLE);
			layout_line.setVisibility(View.GONE);

			View layout1 = v.findViewById(R.id.layout1);
			View layout2 = v.findViewById(R.id.layout2);
			View layout3 = v.findViewById(R.id.layout3);
			ArrayList<PaymentStarStyle> items = items_main.getDataStar();
			// Slot visibility follows the list size; for example two entries leave slot 3
			// INVISIBLE so it still takes space. Any other size, including 0 or more than 3, takes
			// the last branch and hides all three slots.
			if(items.size() == 3){
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.VISIBLE);
				layout3.setVisibility(View.VISIBLE);
			}else if(items.size() == 2){
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.VISIBLE);
				layout3.setVisibility(View.INVISIBLE);
			}else if(items.size() == 1){
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.INVISIBLE);
				layout3.setVisibility(View.INVISIBLE);
			}else{
				layout1.setVisibility(View.INVISIBLE);
				layout2.setVisibility(View.INVISIBLE);
				layout3.setVisibility(View.INVISIBLE);
			}

			// i is the next slot to fill; once it reaches 3 no branch matches, so entries after
			// the third are skipped.
			int i=0;
			ImageView iv_img1 = (ImageView) v.findViewById(R.id.iv_img1);
			TextView tv_point1 = (TextView) v.findViewById(R.id.tv_point1);
			ImageView iv_img2 = (ImageView) v.findViewById(R.id.iv_img2);
			TextView tv_point2 = (TextView) v.findViewById(R.id.tv_point2);
			ImageView iv_img3 = (ImageView) v.findViewById(R.id.iv_img3);
			TextView tv_point3 = (TextView) v.findViewById(R.id.tv_point3);
			ImageView iv_tstar1 = (ImageView) v.findViewById(R.id.iv_tstar1);
			ImageView iv_tstar2 = (ImageView) v.findViewById(R.id.iv_tstar2);
			ImageView iv_tstar3 = (ImageView) v.findViewById(R.id.iv_tstar3);

			// Each star slot loads its image through the shared ImageLoader, shows the point in
			// purple with the tstar marker, and gets a click handler holding its own final item,
			// so a tap reports the entry bound at this pass.
			for (final PaymentStarStyle item : items){
				if (i == 0){
					ImageLoader.getInstance().displayImage(item.getVideo_seleted_img(), iv_img1, imageOptions);
					tv_point1.setTextColor(Color.parseColor("#625DCA"));
					iv_tstar1.setVisibility(View.VISIBLE);
					// Concatenating with an empty string makes a String, so the CharSequence
					// overload of setText is used.
					tv_point1.setText(item.getPoint()+"");
					layout1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(clickListener != null){
								clickListener.OnclickStar(item);
							}
						}
					});
					ViewUtils.set(layout1,null);
					i+=1;
				}else if (i == 1){
					ImageLoader.getInstance().displayImage(item.getVideo_seleted_img(), iv_img2, imageOptions);
					tv_point2.setTextColor(Color.parseColor("#625DCA"));
					iv_tstar2.setVisibility(View.VISIBLE);
					tv_point2.setText(item.getPoint()+"");
					layout2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(clickListener != null){
								clickListener.OnclickStar(item);
							}
						}
					});
					ViewUtils.set(layout2,null);

					i+=1;
				}else if (i == 2){
					ImageLoader.getInstance().displayImage(item.getVideo_seleted_img(), iv_img3, imageOptions);
					tv_point3.setTextColor(Color.parseColor("#625DCA"));
					iv_tstar3.setVisibility(View.VISIBLE);
					tv_point3.setText(item.getPoint()+"");
					layout3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(clickListener != null){
								clickListener.OnclickStar(item);
							}
						}
					});
					ViewUtils.set(layout3,null);

					i+=1;
				}

			}
		}else if ("custom_item".equals(dataType) || "default_item".equals(dataType)){
			layout_text.setVisibility(View.GONE);
			layout_item.setVisibility(View.VISIBLE);
			layout_line.setVisibility(View.GONE);

			View layout1 = v.findViewById(R.id.layout1);
			View layout2 = v.findViewById(R.id.layout2);
			View layout3 = v.findViewById(R.id.layout3);
			ArrayList<PaymentItemType> items = items_main.getDataItem();
			if(items.size() == 3){
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.VISIBLE);
				layout3.setVisibility(View.VISIBLE);
			}else if(items.size() == 2){
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.VISIBLE);
				layout3.setVisibility(View.INVISIBLE);
			}else if(items.size() == 1){
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.INVISIBLE);
				layout3.setVisibility(View.INVISIBLE);
			}else{
				layout1.setVisibility(View.INVISIBLE);
				layout2.setVisibility(View.INVISIBLE);
				layout3.setVisibility(View.INVISIBLE);
			}

			int i=0;
			ImageView iv_img1 = (ImageView) v.findViewById(R.id.iv_img1);
			TextView tv_point1 = (TextView) v.findViewById(R.id.tv_point1);
			ImageView iv_img2 = (ImageView) v.findViewById(R.id.iv_img2);
			TextView tv_point2 = (TextView) v.findViewById(R.id.tv_point2);
			ImageView iv_img3 = (ImageView) v.findViewById(R.id.iv_img3);
			TextView tv_point3 = (TextView) v.findViewById(R.id.tv_point3);
			ImageView iv_tstar1 = (ImageView) v.findViewById(R.id.iv_tstar1);
			ImageView iv_tstar2 = (ImageView) v.findViewById(R.id.iv_tstar2);
			ImageView iv_tstar3 = (ImageView) v.findViewById(R.id.iv_tstar3);

			// For each slot, ids "0" and "1" get bundled drawables with black text and no tstar
			// marker, while any other id loads icon_l remotely with purple text and the marker
			// shown; for example id "1" shows icon_view_star_star3.
			for (final PaymentItemType item : items){
				if (i == 0){
					if ("0".equals(item.getId())){
						iv_img1.setImageResource(R.drawable.icon_view_star_star1);
						tv_point1.setTextColor(Color.parseColor("#000000"));
						iv_tstar1.setVisibility(View.GONE);
					}else if ("1".equals(item.getId())){
						iv_img1.setImageResource(R.drawable.icon_view_star_star3);
						tv_point1.setTextColor(Color.parseColor("#000000"));
						iv_tstar1.setVisibility(View.GONE);
					}else{
						ImageLoader.getInstance().displayImage(item.getIcon_l(), iv_img1, imageOptions);
						tv_point1.setTextColor(Color.parseColor("#625DCA"));
						iv_tstar1.setVisibility(View.VISIBLE);
					}

					tv_point1.setText(item.getPoint()+"");
					layout1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(clickListener != null){
								clickListener.OnclickItem(item);
							}
						}
					});
					ViewUtils.set(layout1,null);
					i+=1;
				}else if (i == 1){
					if ("0".equals(item.getId())){
						iv_img2.setImageResource(R.drawable.icon_view_star_star1);
						tv_point2.setTextColor(Color.parseColor("#000000"));
						iv_tstar2.setVisibility(View.GONE);
					}else if ("1".equals(item.getId())){
						iv_img2.setImageResource(R.drawable.icon_view_star_star3);
						tv_point2.setTextColor(Color.parseColor("#000000"));
						iv_tstar2.setVisibility(View.GONE);
					}else{
						ImageLoader.getInstance().displayImage(item.getIcon_l(), iv_img2, imageOptions);
						tv_point2.setTextColor(Color.parseColor("#625DCA"));
						iv_tstar2.setVisibility(View.VISIBLE);
					}
					tv_point2.setText(item.getPoint()+"");
					layout2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(clickListener != null){
								clickListener.OnclickItem(item);
							}
						}
					});
					ViewUtils.set(layout2,null);

					i+=1;
				}else if (i == 2){
					if ("0".equals(item.getId())){
						iv_img3.setImageResource(R.drawable.icon_view_star_star1);
						tv_point3.setTextColor(Color.parseColor("#000000"));
						iv_tstar3.setVisibility(View.GONE);
					}else if ("1".equals(item.getId())){
						iv_img3.setImageResource(R.drawable.icon_view_star_star3);
						tv_point3.setTextColor(Color.parseColor("#000000"));
						iv_tstar3.setVisibility(View.GONE);
					}else{
						ImageLoader.getInstance().displayImage(item.getIcon_l(), iv_img3, imageOptions);
						tv_point3.setTextColor(Color.parseColor("#625DCA"));
						iv_tstar3.setVisibility(View.VISIBLE);
					}
					tv_point3.setText(item.getPoint()+"");
					layout3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(clickListener != null){
								clickListener.OnclickItem(item);
							}
						}
					});
					ViewUtils.set(layout3,null);

					i+=1;
				}

			}
		}









		return v;

	}

	/**
	 * Receives tile taps: OnclickStar gets the PaymentStarStyle from star rows and OnclickItem
	 * gets the PaymentItemType from item rows.
	 */
	public interface PaymentClickListener{
		public void OnclickStar(PaymentStarStyle mData);
		public void OnclickItem(PaymentItemType mData);
	}
}
