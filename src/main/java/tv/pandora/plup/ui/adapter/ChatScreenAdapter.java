/*
 * Binds chat messages into chat_screen_row rows with type-driven colours, backgrounds and images,
 * the same as the main chat list but without the text-size switch. The sender's picture path comes
 * from a linear search of the viewers list by uid. Avatar taps and long presses are given
 * listeners that do nothing. add and remove edit the caller's list in place and notify the
 * RecyclerView.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.BitmapLruCache;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ImageLoadTask;
import tv.pandora.plup.common.LeftRoundedImageView;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.ChatInfo;
import tv.pandora.plup.data.PaymentItemType;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.ui.MainActivity;

public class ChatScreenAdapter extends RecyclerView.Adapter<ChatScreenAdapter.ChatScreenViewHolder> {
	private Context context;
	private ArrayList<ChatInfo> chats;
	/**
	 * Searched by uid on each bind; if it is null, no sender picture is loaded and the placeholder
	 * stays.
	 */
	private ArrayList<ViewerInfo> viewers;
	private DisplayImageOptions imageOptions;

	public ChatScreenAdapter(Context context, ArrayList<ChatInfo> dataSet, ArrayList<ViewerInfo> mViewListDataMax) {
		this.context = context;
		this.chats = dataSet;
		this.viewers = mViewListDataMax;
		// Shared by every item-image load: memory and disk caching, RGB_565 bitmaps and a 500 ms
		// fade-in.
		imageOptions = new  DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                .build();
	}

	@Override
	public ChatScreenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.chat_screen_row, parent, false);
		ChatScreenViewHolder vh = new ChatScreenViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(ChatScreenViewHolder holder, final int position) {
		final ChatInfo chat = chats.get(position);
		LeftRoundedImageView iv_img = holder.iv_img;
        // The placeholder goes in first so a recycled row does not keep the previous sender's
        // picture.
        iv_img.setImageResource(R.drawable.img_profile_d2);
		String uid = chat.getUid();
		if (!TextUtils.isEmpty(uid)) {
			String imgpath = "";
			// The first viewer whose uid matches wins, and entries with a null uid are skipped.
			// The cost of this scan grows with the number of viewers on every bind.
			if(viewers != null){
			  for(ViewerInfo mViewerInfo : viewers){
				  if(mViewerInfo.getUid() !=null && mViewerInfo.getUid().equals(uid)){
					  imgpath = mViewerInfo.getImgPath();
					  break;
				  }
			  }
			}
			
			// With no matching viewer, imgpath stays empty and the placeholder remains.
			if (!TextUtils.isEmpty(imgpath)) {
				// A path with a scheme is handed to ProfileViewBinder, which loads by uid rather
				// than by this path.
				if (imgpath.contains("://")) {
					new ProfileViewBinder(context, iv_img, null).executeOnExecutor(uid);
				} else {
					try {
						// The same key serves the cache lookup and ImageLoadTask's store, so the
						// next bind of this path finds the bitmap.
						String mResultImageDataHash = "";
						try {
							if (imgpath.length() >= 10) {
								mResultImageDataHash += imgpath.substring(imgpath.length() / 3, 5);
								mResultImageDataHash += imgpath.substring((imgpath.length() / 3) * 2, 5);
							} else {
								mResultImageDataHash = imgpath;
							}
						} catch (Exception e) {
							// If slicing the path throws, the whole path becomes the cache key.
							mResultImageDataHash = imgpath;
						}
						Bitmap bitmap = null;
						bitmap = BitmapLruCache.getInstance().get(mResultImageDataHash);
						if (bitmap != null) {
							iv_img.setImageBitmap(bitmap);
						} else {
							new ImageLoadTask(iv_img).execute(new String[]{imgpath, mResultImageDataHash});
						}
					} catch (Exception e) {
						
					}
				}
			}
		}

		TextView tv_nickname = holder.tv_nickname;
		TextView tv_message = holder.tv_message;
		LinearLayout layout_content = holder.layout_content;
		ImageView iv_image = holder.iv_image;
		
		// Resets the styling every branch may change, since a recycled row keeps what its last
		// message set.
		tv_nickname.setTextColor(Color.parseColor("#000000"));
		tv_message.setTextColor(Color.BLACK);
		layout_content.setBackgroundResource(R.drawable.chat_row_bg2);
		iv_img.setVisibility(View.VISIBLE);
		iv_image.setVisibility(View.GONE);
		
		String author = chat.getAuthor();
		// Type -1 shows the chatlist_user_in string with the author filled in, in white on bg3,
		// without the nickname.
		if (chat.getType() == -1) {
			String str = String.format(context.getString(R.string.chatlist_user_in), author);
			tv_message.setText(str);
			tv_message.setTextColor(Color.WHITE);
			layout_content.setBackgroundResource(R.drawable.chat_row_bg3);
			tv_nickname.setVisibility(View.GONE);
			iv_img.setVisibility(View.VISIBLE);
			iv_image.setVisibility(View.GONE);
		}
		else if (chat.getType() == -2) {
			tv_message.setText(chat.getMessage());
			iv_img.setVisibility(View.GONE);
			tv_nickname.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(chat.getItemImgPath())) {
				iv_img.setVisibility(View.VISIBLE);
				layout_content.setBackgroundResource(R.drawable.chat_row_bg2);
				//if item image, display in imageview.
				ImageLoader.getInstance().displayImage(chat.getItemImgPath(), iv_image, imageOptions);
				iv_image.setVisibility(View.VISIBLE);
				
			} else {
				iv_image.setVisibility(View.GONE);
				layout_content.setBackgroundResource(R.drawable.chat_row_bg4);
				tv_message.setTextColor(Color.WHITE);
			}
		}
		else if (chat.getType() == -3) {
			tv_nickname.setVisibility(View.GONE);
			tv_message.setText(chat.getMessage());
			tv_message.setTextColor(Color.WHITE);
			iv_img.setVisibility(View.VISIBLE);
			layout_content.setBackgroundResource(R.drawable.chat_row_bg7);
		}
		else if (chat.getType() <= -300000) {
			tv_nickname.setVisibility(View.GONE);
			tv_message.setText(chat.getMessage());
			tv_message.setTextColor(Color.WHITE);
			iv_img.setVisibility(View.VISIBLE);
			layout_content.setBackgroundResource(R.drawable.chat_row_bg9);
			
			long type = -chat.getType();
			if (MainActivity.mPaymentItemType != null) {
				for(PaymentItemType list : MainActivity.mPaymentItemType){
	                if (list.getChattype() == type) {
					    ImageLoader.getInstance().displayImage(list.getIcon_l(), iv_image, imageOptions);
					    iv_image.setVisibility(View.VISIBLE);
					    break;
	                }
				}
			}
		}
		else {
			// The nickname colour is chosen once per message: DB2064 for the signed-in user's own
			// uid, otherwise 000000. It is written back to the ChatInfo and gets '#' added before
			// parsing.
			String nickNameColor = chat.getNicknameColor();
			if (TextUtils.isEmpty(nickNameColor)) {
				String myUid = CommonUtils.getAuthUid(context);
				if (myUid.equals(chat.getUid())) {
					chat.setNicknameColor("DB2064");
				} else {
					chat.setNicknameColor("000000");
				}				
				nickNameColor = chat.getNicknameColor();
			}
			String str = chat.getMessage();

			tv_message.setText(str);
			
			tv_nickname.setVisibility(View.VISIBLE);
			tv_nickname.setTextColor(Color.parseColor("#" + nickNameColor));
			tv_nickname.setText(author);
			iv_img.setVisibility(View.VISIBLE);
			iv_image.setVisibility(View.GONE);
			
			tv_message.setTextColor(Color.BLACK);
			layout_content.setBackgroundResource(R.drawable.chat_row_bg2);			
		}

		// These empty listeners replace any listener the recycled views held, so taps and long
		// presses have no effect.
		iv_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
	}

	@Override
	public int getItemCount() {
		return chats.size();
	}

	/**
	 * position must be inside the list, or ArrayList throws.
	 */
	public void remove(int position) {
        chats.remove(position);
        notifyItemRemoved(position);
    }

    public void add(ChatInfo info, int position) { //add an item at position
    	chats.add(position, info);
        notifyItemInserted(position);
    }

    public void add(ChatInfo info) { //add at the last position, dropping the oldest once the list is full
    	int pos = chats.size();
    	chats.add(pos, info);
        notifyItemInserted(pos);
        // pos is the size before adding, so from 100 items on, each add briefly makes 101 and then
        // drops index 0, keeping the list at 100.
        if (pos >= 100) {
            chats.remove(0);
            notifyItemRemoved(0);
        }
    }

	static class ChatScreenViewHolder extends RecyclerView.ViewHolder {
		public LeftRoundedImageView iv_img;
		public TextView tv_nickname;
		public TextView tv_message;
		public LinearLayout layout_content;
		public ImageView iv_image;
		public ChatScreenViewHolder(View view) {
			super(view);
			iv_img = (LeftRoundedImageView) view.findViewById(R.id.iv_img);
			tv_nickname = (TextView)view.findViewById(R.id.tv_nickname);
			tv_message = (TextView)view.findViewById(R.id.tv_message);
			layout_content = (LinearLayout)view.findViewById(R.id.layout_content);
			iv_image = (ImageView)view.findViewById(R.id.iv_image);
		}
	}
}
