/*
 * Lets the user rotate the image named by the "image-path" extra and crop it with a crop box. It
 * then saves the crop as a JPEG in the profile directory and returns its path under the same key.
 * The box ratio comes from three boolean extras read in turn, each later one able to override the
 * mode set before it. Every exit goes through recycleAndFinish, which recycles the view's bitmap
 * before finish(). decodeFile downsamples like the helper in ImageCropActivity but allows at least
 * the screen width.
 */
package tv.pandora.plup.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.isseiaoki.simplecropview.CropImageFreeSizeView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ViewUtils;

public class ImageCropFreeSizeActivity extends Activity {
	 
	/**
	 * PATH carries the source path in and the saved path, or "", out.
	 */
	public static final String PATH = "image-path";
	public static final String IsFreeSIZE="IsFreeSIZE";
	public static final String IsWideSize="IsWideSize";
	public static final String IsFeed="IsFeed";
	

	private CropImageFreeSizeView cropView;
	private boolean isFreeSize = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop___activity_image_crop_freesize);
 
		cropView = (CropImageFreeSizeView) findViewById(R.id.painting_image);
		Intent mIntent=getIntent();
		// Any exception while reading an extra is swallowed, and the flag keeps its false default.
		try
		{
			if (mIntent != null) {
				isFreeSize=mIntent.getBooleanExtra(IsFreeSIZE, isFreeSize);
			}
		}
		catch(Exception e)
		{
			
		}
				
		// Precedence: IsFeed true forces a free ratio; otherwise IsWideSize true gives 16:9;
		// otherwise IsFreeSIZE picks free or 1:1. For example, free-size plus wide-size yields
		// 16:9.
		if(isFreeSize)
		{
			cropView.setCropMode(CropImageFreeSizeView.CropMode.RATIO_FREE);
		}
		else
		{
			cropView.setCropMode(CropImageFreeSizeView.CropMode.RATIO_1_1);
		}
		
		boolean isWideSize= false;
		try
		{
			if (mIntent != null) {
				isWideSize=mIntent.getBooleanExtra(IsWideSize, isWideSize);
			}
		}
		catch(Exception e)
		{
			
		}
				
		if(isWideSize)
		{
			cropView.setCropMode(CropImageFreeSizeView.CropMode.RATIO_16_9);
		}
		
		boolean isFeed= false;
		try
		{
			if (mIntent != null) {
				isFeed=mIntent.getBooleanExtra(IsFeed, isFeed);
			}
		}
		catch(Exception e)
		{
			
		}
				
		if(isFeed)
		{
			cropView.setCropMode(CropImageFreeSizeView.CropMode.RATIO_FREE);
		}
	 
		String path ="";
		
		 if (mIntent != null) {
			String pathIntent =mIntent.getStringExtra(PATH);
			 if(pathIntent!=null && !"".equals(pathIntent.trim()))
				 path= pathIntent;
		 }
		 
		 // With no usable path the activity cancels, and the buttons are never wired.
		 if("".equals(path.trim()))
		 {
			 Intent mRetIntent = new Intent(); 
			 mRetIntent.putExtra(PATH,"");
			 setResult(RESULT_CANCELED,mRetIntent);
			 recycleAndFinish();
		 }
		 else
		 {
			 // Kept in a field so crop() can tell whether the source already lives in the profile
			 // directory.
			 imagePath =path;
			 cropView.setImageBitmap(decodeFile(this,imagePath));	
			
			 View  viewRotate= findViewById(R.id.rotateRight);
			 ViewUtils.set(viewRotate, null);
			 viewRotate.setOnClickListener(new View.OnClickListener() {
							@Override
						public void onClick(View V) {
								cropView.rotateImage(CropImageFreeSizeView.RotateDegrees.ROTATE_90D);
							}
			 });			 
			 
			 
			 View viewCrop = findViewById(R.id.crop);
			 ViewUtils.set(viewCrop, null);
			 viewCrop.setOnClickListener(new View.OnClickListener() {
							@Override
						public void onClick(View V) {
								// A null crop makes crop() return RESULT_CANCELED with an empty
								// path.
								Bitmap bit =cropView.getCroppedBitmap();
								crop(bit);
							}
			});
			 // 초기 이미지 선택 안함 
			 View viewCancel = findViewById(R.id.btn_cancel);
			 ViewUtils.set(viewCancel, null);
			 viewCancel.setOnClickListener(new View.OnClickListener() {
								@Override
						public void onClick(View V) {
								Intent mRetIntent = new Intent(); 
								mRetIntent.putExtra(PATH,"");
								setResult(RESULT_CANCELED,mRetIntent);
								recycleAndFinish();
						}
			 });
		 }
	}	

	 
	/**
	 * Same two-pass power-of-two decode, but the limit is the larger of 1024 and the screen width.
	 * Example: on a 1440-pixel-wide screen a 2880-pixel side gives log2(2) = 1, scale 2, decoded
	 * at 1440. Returns null on any read or decode failure.
	 */
	public static Bitmap decodeFile(Context context,String path){//you can provide file path here
	    Bitmap b = null;
	    File f = new File(path);

	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    FileInputStream fis;
	    try {
	        fis = new FileInputStream(f);
	        BitmapFactory.decodeStream(fis, null, o);
	        fis.close();

	        int IMAGE_MAX_SIZE = 1024;

	        int screenSize=CommonUtils.getScreenWidth(context);
	        if(IMAGE_MAX_SIZE<screenSize)
	        	IMAGE_MAX_SIZE = screenSize;
	        
	        // Find the correct scale value. It should be the power of 2.
			int scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE|| o.outWidth > IMAGE_MAX_SIZE) 
			{
				scale = (int) Math.pow(2,(int) Math.round(Math.log(IMAGE_MAX_SIZE/ (double) Math.max(o.outHeight,o.outWidth))/ Math.log(0.5)));
			}
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			
			fis = new FileInputStream(f);
	        
	        b = BitmapFactory.decodeStream(fis, null, o2);
	        fis.close();

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return b;
	}
	
	
	public void crop(Bitmap bitmap)
	{
		 
		if (bitmap != null) {
			File file = PlupPreferences.getProfileFile(this);
			String filepath = file.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
			// Substring match: a source inside the profile directory is overwritten; any other
			// source gets a new file named by the current milliseconds.
			if(imagePath.contains(file.getAbsolutePath()))
				filepath =imagePath;
			File thumbFile = new File(filepath);

			try {
                FileOutputStream fos = new FileOutputStream(thumbFile);
            	bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
            					fos);
				// Only the cropped copy is recycled here; the view's source bitmap is released by
				// recycleAndFinish.
				bitmap.recycle();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			Intent mRetIntent = new Intent();
			mRetIntent.putExtra(PATH,thumbFile.getAbsolutePath());
			setResult(RESULT_OK,mRetIntent);
		} else {
			Intent mRetIntent = new Intent();
			mRetIntent.putExtra(PATH,"");
			setResult(RESULT_CANCELED,mRetIntent);
		}
		recycleAndFinish();
		
	}

	/*
	 * Recycle하고 닫기
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		recycleAndFinish();
	}
	
	/*
	 * Activity가 사용한 리소스를 해제
	 */
	private void recycleAndFinish()
	{
		// A recycled bitmap can no longer be drawn, so this runs only right before finish().
		if (cropView!=null)
		{
			Bitmap b =cropView.getImageBitmap();
			if(b!=null)
				b.recycle();
		}
		
		finish();
	}

	/**
	 * Stays "" unless onCreate received a non-blank path; crop() can only be reached in that case.
	 */
	private String imagePath ="";
	
	
}
