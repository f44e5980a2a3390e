/*
 * Shows a swipeable full-screen pager of image URLs passed in the "ImageList" extra. It opens at
 * the "index" extra and shows a one-based "n/total" counter. A close button finishes the activity.
 * A download button, hidden when the "down" extra is false, saves the current image as a
 * time-named jpg in the external storage download folder and asks the media scanner to index it.
 * The adapter and the download handler read the same list reference.
 */
package tv.pandora.plup.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tv.pandora.plup.R;
import tv.pandora.plup.common.ImageDownloader2;
import tv.pandora.plup.common.ViewTouchImageView;
import tv.pandora.plup.common.ViewTouchViewPager;

public class ShowImageActivity extends ActionBarActivity implements  ViewPager.OnPageChangeListener, View.OnClickListener {
	private ViewTouchViewPager viewPager;
	private ImagePagerAdapter adapter;
	private int startIndex;
	/**
	 * Static, so every instance shares one list, and each onCreate overwrites it with its own
	 * intent's list.
	 */
	private static List<String> imageList=new ArrayList<String>();
	TextView pageIndicator;
    boolean downloadEnabled = true;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image_ui);
        getSupportActionBar().hide();
		Intent intent = getIntent();
		// The caller must supply "ImageList", because size() below needs a non-null list.
		imageList=intent.getStringArrayListExtra("ImageList");
		startIndex= intent.getIntExtra("index", 0);
        downloadEnabled = intent.getBooleanExtra("down",true);
        if(downloadEnabled)
            findViewById(R.id.btn_down).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.btn_down).setVisibility(View.GONE);
		pageIndicator = (TextView) findViewById(R.id.tv_page);
		findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_down).setOnClickListener(this);
		// The counter is one-based: start index 0 in a five-image list shows "1/5".
		pageIndicator.setText((startIndex+1)+"/"+imageList.size());
		viewPager = (ViewTouchViewPager) findViewById(R.id.viewpager);
		adapter = new ImagePagerAdapter(this,imageList,this);
		viewPager.setAdapter(adapter);
		// Set after setAdapter so the pager has pages to move to.
		viewPager.setCurrentItem(startIndex);
		viewPager.setOnClickListener(this);
		// This anonymous listener is the one attached, so the activity's own empty page callbacks
		// never run, and this listener alone keeps the counter current.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int currentPosition) {
				try
				{
					pageIndicator.setText((currentPosition+1)+"/"+imageList.size());
				} catch(Exception e){}
				
			}
		});
		
	}

	// ViewPager
	public class ImagePagerAdapter extends PagerAdapter {
		private List<String> images;
		private LayoutInflater inflater;
		private View.OnClickListener clickListener;
		private DisplayImageOptions displayOptions;

		public ImagePagerAdapter(Context context, List<String> images,
				View.OnClickListener listener) {
			inflater = LayoutInflater.from(context);
			this.clickListener = listener;
			this.images = images;
			// Caches each image in memory and on disk, applies EXIF orientation and decodes in
			// RGB_565 (two bytes per pixel, no alpha). Images fade in over 500 ms.
			displayOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(500,true,true,false)).build();
		}

		/**
		 * Each page is a freshly inflated layout, added at index 0 and returned as the page key,
		 * which isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			String item = images.get(position);

			View layout = inflater.inflate(R.layout.show_image_view_pager_item, null);

			ViewTouchImageView iv = (ViewTouchImageView) layout
					.findViewById(R.id.iv_profile_my_big_image_view_pager);
			// MATRIX scale type leaves the image placement to the view's image matrix.
			iv.setScaleType(ImageView.ScaleType.MATRIX);

			ImageLoader.getInstance().displayImage(item, iv, displayOptions);

			((ViewPager) container).addView(layout, 0);

			return layout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Removes the exact view instantiateItem returned for this position.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.size();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		
	}
@Override
public void onClick(View v) {
	switch(v.getId()){
	case R.id.btn_close:
		finish();
		break;
    case R.id.btn_down:
        try
        {
            int position = viewPager.getCurrentItem();
            // Guards against a current item past the end of the list.
            if(imageList.size() > position){
                String path = imageList.get(position);
                // The folder is created on first use, and the result of mkdirs is not checked.
                File downloadDir = new File(Environment.getExternalStorageDirectory().toString() + "/download");
                if(!downloadDir.exists())
                    downloadDir.mkdirs();
                // The name is built from the current time down to seconds (kk is the 1–24 hour),
                // so two saves in the same second produce the same path.
                String newpath = downloadDir.getAbsolutePath()+"/"+ DateFormat.format("yyyy-MM-dd_kk-mm-ss", Calendar.getInstance().getTimeInMillis()).toString()+".jpg";
                // The downloader gets the source URL and target path, and reports through these
                // callbacks with this activity as context.
                new ImageDownloader2(new ImageDownloader2.DownloadCallback() {
                    @Override
                    public void onSuccess(File f) {
                        try
                        {
                            // Counts as success only if the file exists and is non-empty; a null
                            // or zero-length file gets the failure toast.
                            if(f!=null&&f.exists()&&f.length()>0)
                            {
                                Toast.makeText(ShowImageActivity.this,getString(R.string.profile_popup_chat_image_downok),Toast.LENGTH_SHORT).show();
                                // The scan broadcast makes the saved file visible to gallery apps.
                                sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + f.getAbsolutePath())));
                            }
                            else
                                Toast.makeText(ShowImageActivity.this, getString(R.string.profile_popup_chat_image_downfail), Toast.LENGTH_SHORT).show();

                        }catch(Exception e){
                        }
                    }

                    @Override
                    public void onFail() {
                        try
                        {

                            Toast.makeText(ShowImageActivity.this, getString(R.string.profile_popup_chat_image_downfail), Toast.LENGTH_SHORT).show();

                        }catch(Exception e){
                        }
                    }
                },this).execute(path,newpath);
            }

        }catch(Exception e){
        }

        break;
		}
    }
}
