/*
 * Hosts a chat fragment for the uid given in the "uid" extra and sends text or image messages
 * through it. Sending either kind first needs checkFam to pass, which requires the signed-in uid
 * to be the target or to appear among the subscribers of the static mUserInfo; otherwise an info
 * dialog is shown. An image message passes through a chain of activity results: request 1116 picks
 * camera or gallery, 2211 or 2212 returns the photo, and 2213 returns the cropped file. That file
 * is re-encoded as JPEG and uploaded with ImageUploadTask, and the returned URL goes to the
 * fragment. profileImageMode is cleared for chat images and set back to true when the chain ends
 * or is cancelled.
 */
package tv.pandora.plup.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import tv.pandora.plup.Prograss.LoadingDialog;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ImageUploadTask;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.data.UserInfo;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.ui.chat.ProfileChatFragment;

public class ProfileInfoChatingActivity extends FragmentActivity implements View.OnClickListener{

	
	ProfileChatFragment chatFragment;
	LoadingDialog uploadProgress;
	LoadingDialog loadingProgress;
	
	ImageUploadTask uploadTask;
	
	/**
	 * Static and not assigned in this class; onCreate and checkFam treat null as "no user data".
	 */
	public static UserInfo mUserInfo;
	
	TextView sendButton;
	EditText chatInput;
	/**
	 * Holds the camera output path between the 1116 and 2211 results; "" means none is pending.
	 */
	private String pendingImagePath = "";
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_chat_activity_ui);
		findViewById(R.id. iv_back).setOnClickListener(this);
		uploadProgress = new LoadingDialog(this);
		uploadProgress.setMessage( getString(R.string.prograss_img_upload) );
		loadingProgress = new LoadingDialog(this);
		loadingProgress.setMessage( getString(R.string.progress_loading) );
		pushEnabled = true;
		/**상대방 uid*/
		Intent i = getIntent();
		targetUid = i.getStringExtra("uid");
		
		// The fragment is created only when user data and a target uid exist. Otherwise
		// chatFragment stays null, and updateChat and updateImageChat swallow the exception this
		// causes.
		if(mUserInfo != null && !TextUtils.isEmpty(targetUid)){

			
			ArrayList<String> blockList = mUserInfo.getBlock_user();
			if(blockList != null){
				for( String id : blockList){
					if(!TextUtils.isEmpty(id) && CommonUtils.getAuthUid(asActivity()).equals(id)){
						break;
					}
				}
			}
			
			chatFragment = new ProfileChatFragment();
			Bundle args = new Bundle();
			// The fragment receives page 0, the target uid and, when present, the block list.
			args.putInt("page", 0);
			args.putString("uid", targetUid);
			
			ArrayList<String> block = mUserInfo.getBlock_user();
			if(block != null){
				args.putStringArrayList("block", block);
			}
			chatFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, chatFragment).commit();
		}
		
		findViewById(R.id.iv_imageadd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setIsChatingImage();
			}
		});
		
		chatInput = (EditText) findViewById(R.id.et_chat);
		
		chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Sends only on the IME send action, but returns true for every action so the
				// editor never handles any of them itself.
				if(actionId == EditorInfo.IME_ACTION_SEND){
					updateChat(chatInput);
				}
				return true;
			}
		});
		sendButton = (TextView)findViewById(R.id.iv_chat);
		
		chatInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of characters inserted by this change. Typing "a" (count 1)
				// shows the button, while a backspace (count 0) hides it even if text remains.
				if(count > 0){
					sendButton.setVisibility(View.VISIBLE);
				}else{
					sendButton.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateChat(chatInput);
			}
		});
		
	}

	private Activity asActivity() { return this; }

	@Override
	protected void onResume() {
		super.onResume();
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id. iv_back:
			finish();
			break;

		default:
			break;
		}
		
	}
	
	//////////////////////////////////subscriber데이터받는곳//////////////////////
	private boolean pushEnabled = true;
	private boolean profileImageMode = true;
	public boolean isSubscriberPushEnable(){ return pushEnabled; }
	public void setSubscriberPushEnable(boolean value){ pushEnabled = value; }
	
	public ArrayList<SubscriberInfo> getSubscriberList(){
		// Prefers this class's static user, then MainActivity's, and returns null when neither is
		// set.
		return mUserInfo != null ? mUserInfo.getSubscribers() : MainActivity.mUserInfo != null ? MainActivity.mUserInfo.getSubscribers() : null; 
	}
	
	public void updateImageChat(String url,EditText editText){
		try
		{
			chatFragment.setImageMessage(url, editText);
		} catch(Exception e){}
	}
	
	public void updateChat(EditText editText){
		if(!checkFam()){
			ConfirmDialog2 dialog = new ConfirmDialog2.Builder(this).setTitle(R.string.dialog_info).setMessage(R.string.profile_info_need_fam).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			}).create();
			dialog.show();
		} else {
			try
			{
				chatFragment.sendMessage(editText);
			} catch(Exception e){}
		}
	}
	
	
	String targetUid;
	/**
	 * For example, viewing your own uid passes at once; otherwise your uid must match some
	 * subscriber of the viewed user. With mUserInfo null the result is false.
	 */
	public boolean checkFam(){
		boolean isFam = false;
		if(mUserInfo != null){
			String myUid = CommonUtils.getAuthUid(this);
			if(myUid.equals(targetUid)){
				isFam = true;
			} else {
				ArrayList<SubscriberInfo> list = mUserInfo.getSubscribers();
				for(SubscriberInfo info : list){
					if(myUid.equals(info.getUid())){
						isFam = true;
						break;
					}
				}
			}
		}
		return isFam;
	}

	
	
////////////////////////////프로파일 등록
	private void launchCameraSelect(){
		Intent i = new Intent(this, CameraSelectPopupActivity.class);
		// NO_HISTORY keeps the chooser popup off the back stack once it returns its result.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(i, 1116);
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A captured photo goes on to cropping only when the pending path is non-blank and the
		// file exists; otherwise the path is cleared.
		if(requestCode == 2211){
			if(resultCode == RESULT_OK){
				File f2 = new File(pendingImagePath);
				if("".equals(pendingImagePath.trim()) || f2 == null || !f2.exists()){
					pendingImagePath = "";
				} else {
					try{ cropImage(pendingImagePath); }catch (Exception e) {}
				}

			} else if(resultCode == RESULT_CANCELED){
				pendingImagePath = "";
				profileImageMode = true;
			}
		} else if(requestCode == 2212){
			if(resultCode == RESULT_OK){
				try
				{
			        String[] projection = { MediaStore.Images.Media.DATA };
	             	// Reads the file-system path of the picked image, then copies it into the
	             	// profile directory under a timestamp name so the crop works on a local copy.
	             	Cursor cursor = managedQuery( data.getData(), projection, null, null, null);
	             	int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			        cursor.moveToFirst();	        
			        String uploadFile = cursor.getString(column_index_data);
					File f = PlupPreferences.getProfileFile(this);
					String filepath = f.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
	
					File sourceLocation = new File (uploadFile);
					File targetLocation = new File (filepath);
					copy(sourceLocation, targetLocation);
					cropImage(filepath);		
				}
				catch(Exception e)
				{
				}
			} else {
				profileImageMode = true;
			}
		}
		else if(requestCode == 2213){

			// The mode is read once and reset at once, so the next chain starts in profile mode
			// whatever happens below.
			boolean isProfileImage = profileImageMode;
			profileImageMode = true;
			if(data != null)
			{
				try
				{
					
					final String path = data.getStringExtra("image-path");
					if(path != null && !"".equals(path)){
						Bitmap bitmap = ImageCropActivity.decodeFile(path);
						Bitmap mBit = null;
						int qual = 100;
						// Profile images are scaled to a square by size band, while chat images
						// keep their size and only the JPEG quality changes. For example, a
						// 150x300 profile crop becomes 100x100 at quality 100 (150 is not above
						// 200), and an 800x600 chat crop stays at full size at quality 80.
						if(isProfileImage)
						{
							if(bitmap.getWidth() > 400 && bitmap.getHeight() > 400){
								mBit = Bitmap.createScaledBitmap(bitmap, (int)400, (int)400, true);
								bitmap.recycle();
								bitmap=null;
								qual = 80;
							} else if (bitmap.getWidth() > 200 && bitmap.getHeight() > 200){
								mBit = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
								bitmap.recycle();
								bitmap=null;
								qual = 90;
							} else if (bitmap.getWidth() > 100 && bitmap.getHeight() > 100){
								mBit = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
								bitmap.recycle();
								bitmap=null;
								qual = 100;
							} else {
								mBit = bitmap;
							}
						} else {
							mBit = bitmap;
							if(bitmap.getWidth() > 400 && bitmap.getHeight() > 400){
								qual = 80;
							} else if (bitmap.getWidth() > 200 && bitmap.getHeight() > 200){
								qual = 90;
							} else if (bitmap.getWidth() > 100 && bitmap.getHeight() > 100){
								qual = 100;
							}
						}
						
						File f = PlupPreferences.getProfileFile(this);
						String filepath = f.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
						// A crop already inside the profile directory is overwritten in place
						// instead of getting a new timestamped file.
						if (path.contains(f.getAbsolutePath())) filepath = path;
						File file = new File(filepath);
						try {
							FileOutputStream filestream = new FileOutputStream(file);
							mBit.compress(Bitmap.CompressFormat.JPEG, qual, filestream);
							mBit.recycle();
							bitmap.recycle();
						} catch(Throwable e) {
							e.printStackTrace();
						}
						
						// Only chat images are uploaded here; profile-mode results are just saved
						// to disk.
						if(!isProfileImage)
						{
							setProfileImgeServerChat(file.getAbsolutePath());
						} 
					}
				} catch(Throwable e){}
			}
			pendingImagePath = "";
		} else if(requestCode == 1116 && resultCode == RESULT_OK){
			// The chooser returns type 0 for the camera and type 1 for the gallery.
			int type = data.getIntExtra("type", -1);
			if(type == 0){
				File f = PlupPreferences.getProfileFile(this);
				// A timestamped target in the profile directory is remembered so the 2211 result
				// can find the photo.
				pendingImagePath = f.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
				File f2 = new File(pendingImagePath);

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(f2) );
				intent.putExtra("return-data", false);
				startActivityForResult(intent, 2211);
			} else  if(type == 1){
				Intent intent = new Intent(Intent.ACTION_PICK).setType( "image/*" );
				startActivityForResult(intent, 2212);
			}
		}
	}
	
	/**
	 * Gives each image one automatic retry. The first failure raises the count to 1 and uploads
	 * again; a second failure raises it to 2, resets it and stops.
	 */
	private int retryCount;
	public void setProfileImgeServerChat(String path){
		
		try {
			if(loadingProgress != null)
				loadingProgress.show();
		} catch(Exception e){}
		
		final String mPath = path;
		
		File mFile = new File(mPath);
		// A missing or empty file just dismisses the progress dialog and skips the upload.
		if(mFile != null && mFile.exists() && mFile.length() > 0){
			uploadTask = new ImageUploadTask(this, new ImageUploadTask.UploadListener() {
				@Override
				public void onSuccess(ImageUploadTask.UploadResult result) {
					retryCount = 0;
					try {
						if(loadingProgress != null)
							loadingProgress.dismiss();
					} catch(Exception e){}
					updateImageChat(result.imgUrl, chatInput);
				}
				@Override
				public void onFail() {
					try {
						if(loadingProgress != null)
							loadingProgress.dismiss();
					} catch(Exception e){}
					retryCount++;
					if(retryCount > 1){
						retryCount = 0;
					} else {
						setProfileImgeServerChat(mPath);
					}
				}
			});
			
			// The task receives the file path and the signed-in uid, and runs on the shared thread
			// pool rather than the serial executor.
			uploadTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, path, CommonUtils.getAuthUid(this) );

		} else {
			try {
				if(loadingProgress != null)
					loadingProgress.dismiss();
			} catch(Exception e){}
		}
	}
	
	public void setIsChatingImage(){
		if(!checkFam()){
			ConfirmDialog2 dialog = new ConfirmDialog2.Builder(this).setTitle(R.string.dialog_info).setMessage(R.string.profile_info_need_fam).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			}).create();
			dialog.show();
		} else {
			// Cleared before launching so the crop and the 2213 handler treat the result as a chat
			// image.
			profileImageMode = false;
			launchCameraSelect();
		}
	}
	

	/**
	 * Copies in 1024-byte chunks until read returns -1 at end of stream; an IOException propagates
	 * to the caller.
	 */
	public void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	private void cropImage(String filePath){
		boolean isProfileImage = profileImageMode;
		
		Intent intent = new Intent(this, ImageCropFreeSizeActivity.class);
		intent.putExtra("image-path", filePath);
		// Chat images get a free-size crop; profile images use the crop activity's default.
		if(!isProfileImage)
			intent.putExtra("IsFreeSIZE", true);
		startActivityForResult(intent, 2213);
	}
	
	
}
