/*
 * Shows the image named by the "path" extra in a gesture view that can be panned, zoomed and
 * rotated, and returns a JPEG of what the view shows. The crop button asks the view for a
 * snapshot. The snapshot callback shrinks it to 100x100 when both sides exceed 100, writes it into
 * the profile directory and returns its path with RESULT_OK. A missing or blank path and the
 * cancel button both finish with RESULT_CANCELED and an empty "path" extra. The static decodeFile
 * loads the source downsampled by a power of two.
 */
package tv.pandora.plup.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;
import tv.pandora.plup.common.ViewUtils;

/**
 * image crop 
 */
public class ImageCropActivity extends Activity {
	private DisplayImageOptions displayOptions ;
	
	GestureImageView imageView;
	String path = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.crop___activity_image_crop);
	
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565) // 디코딩 퀄리티
				.displayer(new FadeInBitmapDisplayer(500, true, true, false)).build();
		
		// Frame size in pixels, used below as the gesture view's movement area so the image is
		// placed against that frame.
		final int frameW = getResources().getDimensionPixelSize(R.dimen.crop__image_frame_width);
		final int frameH = getResources().getDimensionPixelSize(R.dimen.crop__image_frame_height);
		
		 final Intent mIntent = getIntent();

		 if (mIntent != null) {
			 String pathIntent = mIntent.getStringExtra("path");
			 if(pathIntent!=null && !"".equals(pathIntent.trim()))
				 path= pathIntent;
		 }

		 // Cancel at once when no usable path arrived; finish() does not leave onCreate, so the
		 // view setup is kept in the else branch.
		 if("".equals(path.trim()))
		 {
			 Intent mRetIntent = new Intent(); 
			 mRetIntent.putExtra("path","");
			 setResult(RESULT_CANCELED,mRetIntent);
			 finish();
		 }
		 else
		 {
			 imageView = (GestureImageView)findViewById(R.id.painting_image);
			  
			 // OUTSIDE fit with fill viewport scales the image to cover the movement area rather
			 // than fit inside it.
			 imageView.getController().getSettings()
			 .setFitMethod(Settings.Fit.OUTSIDE)
	            .setFillViewport(true)
	            .setMovementArea(frameW, frameH)
	            .setRotationEnabled(true);
			 imageView.setImageBitmap(decodeFile(path));
			  
			 View viewCrop = findViewById(R.id.crop);
			 ViewUtils.set(viewCrop, null);
			 viewCrop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View V) {
						crop();
					}
			 });
			// 초기 이미지 선택 안함 
			 View viewCancel = findViewById(R.id.btn_cancel);
			 ViewUtils.set(viewCancel, null);
			 viewCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View V) {
						Intent mRetIntent = new Intent(); 
						mRetIntent.putExtra("path","");
						setResult(RESULT_CANCELED,mRetIntent);
						finish();
					}
			 });
			 
		 }
	}	
	
	 
	/**
	 * Decodes in two passes: the first, with inJustDecodeBounds, reads only the size, then the
	 * file is reopened because the first stream was consumed. Returns null when the file can't be
	 * read or decoded; the exception is only printed.
	 */
	public static Bitmap decodeFile(String path){//you can provide file path here
	    Bitmap b = null;
	    File f = new File(path);

	    //Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    FileInputStream fis;
	    try {
	        fis = new FileInputStream(f);
	        BitmapFactory.decodeStream(fis, null, o);
	        fis.close();

	        int IMAGE_MAX_SIZE = 1024;
	        
	        // Find the correct scale value. It should be the power of 2.
			int scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE|| o.outWidth > IMAGE_MAX_SIZE) 
			{
				// scale is 2 raised to the rounded log2 of (longer side / 1024). Example:
				// 4000x3000 gives log2(3.91) ≈ 1.97, rounded to 2, scale 4, decoding about
				// 1000x750. Rounding can leave a side above 1024: a 1400-pixel side gives
				// log2(1.37) ≈ 0.45, rounded to 0, scale 1.
				scale = (int) Math.pow(2,(int) Math.round(Math.log(IMAGE_MAX_SIZE/ (double) Math.max(o.outHeight,o.outWidth))/ Math.log(0.5)));
			}
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			
			//Decode with inSampleSize
	        fis = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(fis, null, o2);
	        fis.close();

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return b;
	}
	
	public void crop()
	{
		// The snapshot arrives in a callback, so the result and finish() are set there rather than
		// after this call.
		imageView.getSnapshot(new GestureImageView.OnSnapshotLoadedListener() {
			@Override
			public void onSnapshotLoaded(Bitmap bitmap) {
				if (bitmap != null) {
					Bitmap mBit = bitmap;
					Log.e("ImageCrop" , bitmap.getWidth() + "//" + bitmap.getHeight());

					// Scaling to exactly 100x100 ignores aspect ratio and happens only when both
					// sides exceed 100: 300x200 becomes 100x100, while 300x80 is saved as is.
					if(bitmap.getWidth()>100 && bitmap.getHeight()>100)
					{
						mBit = Bitmap
								.createScaledBitmap(bitmap, 100, 100, true);
						bitmap.recycle();
						bitmap = null;
					}
					File file = PlupPreferences.getProfileFile(ImageCropActivity.this);
					// The default name is the current time in milliseconds; if the source path
					// contains the profile directory path, the source file is overwritten instead.
					String filepath = file.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
					if(path.contains(file.getAbsolutePath()))
						filepath = path;
					// 이건 그냥 프로필파일이니깐 그냥 여기다 덮어 씌우자.
					File thumbFile = new File(filepath);

					try {
		                FileOutputStream fos = new FileOutputStream(thumbFile);
		            	// JPEG at quality 100; a write failure is only printed, and the result
		            	// below still carries this path.
		            	mBit.compress(Bitmap.CompressFormat.JPEG, 100,
		            			fos);
		            	
						mBit.recycle();
		            	bitmap.recycle();
					} catch (Throwable e) {
						e.printStackTrace();
					}

					// save 파일 저장 데이터
					Intent mRetIntent = new Intent();
					mRetIntent.putExtra("path",thumbFile.getAbsolutePath());
					setResult(RESULT_OK, mRetIntent);
				} else {
					Intent mRetIntent = new Intent();
					mRetIntent.putExtra("path", "");
					setResult(RESULT_CANCELED, mRetIntent);
				}
				finish();
			}
		});
	}
	
}
