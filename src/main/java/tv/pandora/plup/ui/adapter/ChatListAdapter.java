/*
 * Binds chat messages into RecyclerView rows and picks colours, backgrounds, text size and which
 * of two images to show from each message's type code. Each bind first resets the recycled row to
 * the look of a plain message, then applies one branch by type. The sender's picture comes from a
 * path that ChatFragment2 supplies for the sender's uid. The message list is the caller's own
 * ArrayList; add and remove change it in place and send the matching notification. Tapping the
 * avatar opens ProfilePopupActivity, and for a broadcaster a long press asks the fragment to
 * confirm blocking the sender.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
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

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.BitmapLruCache;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ImageLoadTask;
import tv.pandora.plup.common.LeftRoundedImageView;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.ChatInfo;
import tv.pandora.plup.data.PaymentItemType;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfilePopupActivity;
import tv.pandora.plup.ui.chat.ChatFragment2;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatListViewHolder> {
	/**
	 * Used for inflating, for resources and for the auth uid, and cast to Activity in the avatar
	 * click handler, so it must be an Activity.
	 */
	private Context context;
	/**
	 * Held by reference, not copied, so the caller and this adapter share one list; changes made
	 * to it outside add and remove need their own notify call.
	 */
	private ArrayList<ChatInfo> chats;
	/**
	 * Cast to ChatFragment2 on every bind and on long press, so only that fragment type can be
	 * passed here.
	 */
	private Fragment fragment;
	/**
	 * Selects 18sp message text instead of 12sp, and enables the block dialog on long press.
	 */
	private boolean isBroadcaster;
	private DisplayImageOptions imageOptions;

	public ChatListAdapter(Context context, ArrayList<ChatInfo> dataSet, Fragment fragment, boolean isBroadCaster) {
		this.context = context;
		this.chats = dataSet;
		this.fragment = fragment;
        isBroadcaster = isBroadCaster;
        // Built once and shared by every item-image load: memory and disk caching, RGB_565 to use
        // two bytes per pixel instead of four, and a 500 ms fade-in on network and disk loads but
        // not on memory hits.
        imageOptions = new  DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                .build();
	}

	@Override
	public ChatListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		View v = LayoutInflater.from(context).inflate(R.layout.chat_row, parent, false);
		ChatListViewHolder vh = new ChatListViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(ChatListViewHolder holder, int position) {
		final ChatInfo chat = chats.get(position);
		final LeftRoundedImageView iv_img = holder.iv_img;
        // The placeholder is set first so that a recycled row never shows the previous sender's
        // picture while the new one loads or when no path is found.
        iv_img.setImageResource(R.drawable.img_profile_d2);
		String uid = chat.getUid();
		if (!TextUtils.isEmpty(uid)) {
			// The path comes from the fragment's lookup by uid, not from the message itself.
			String imgpath = ((ChatFragment2)fragment).getViewerImagePath(uid);
			if (!TextUtils.isEmpty(imgpath)) {
				// A path with a scheme is not loaded here; ProfileViewBinder fetches the picture
				// by uid instead.
				if (imgpath.contains("://")) {
					new ProfileViewBinder(context, iv_img, null).executeOnExecutor(uid);
				} else {
					try {
						// The key built here is used both for the cache lookup and by
						// ImageLoadTask, so a bitmap stored under it is found again on the next
						// bind of the same path.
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
						// A cache hit is shown at once; a miss starts an asynchronous load into
						// the same view.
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

		final TextView tv_nickname = holder.tv_nickname;
		TextView tv_message = holder.tv_message;
		LinearLayout layout_content = holder.layout_content;
		ImageView iv_image = holder.iv_image;
		
		// Resets every property the branches below change, because a recycled row keeps whatever
		// its last message set.
		tv_nickname.setTextColor(Color.parseColor("#000000"));
		tv_message.setTextColor(Color.BLACK);
		layout_content.setBackgroundResource(R.drawable.chat_row_bg2);
		iv_img.setVisibility(View.VISIBLE);
		iv_image.setVisibility(View.GONE);
		
		String author = chat.getAuthor();
		// Type -1 fills the author into the chatlist_user_in string and shows it in white on bg3,
		// without the nickname line.
		if (chat.getType() == -1) {
			String str = String.format(context.getString(R.string.chatlist_user_in), author);
			tv_message.setText(str);
			tv_message.setTextColor(Color.WHITE);
			layout_content.setBackgroundResource(R.drawable.chat_row_bg3);
			tv_nickname.setVisibility(View.GONE);
			if (isBroadcaster) {
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			} else {
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}
			iv_img.setVisibility(View.VISIBLE);
			iv_image.setVisibility(View.GONE);
		}
		else if (chat.getType() == -2) {
			tv_message.setText(chat.getMessage());
			iv_img.setVisibility(View.GONE);
			tv_nickname.setVisibility(View.GONE);
			if (isBroadcaster) {
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			} else {
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}

			if (!TextUtils.isEmpty(chat.getItemImgPath())) {
				iv_img.setVisibility(View.VISIBLE);
				layout_content.setBackgroundResource(R.drawable.chat_row_bg2);
				ImageLoader.getInstance().displayImage(chat.getItemImgPath(), iv_image, this.imageOptions);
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
			if (isBroadcaster) {
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			} else {
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}			
			tv_message.setTextColor(Color.WHITE);
			iv_img.setVisibility(View.VISIBLE);
			layout_content.setBackgroundResource(R.drawable.chat_row_bg7);
		}
		else if (chat.getType() <= -300000) {
			tv_nickname.setVisibility(View.GONE);
			tv_message.setText(chat.getMessage());
			if (isBroadcaster) {
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			} else {
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}			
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
			// On its first bind an ordinary message gets a nickname colour: DB2064 if its uid is
			// the signed-in user's, 000000 otherwise. The colour is stored back on the ChatInfo,
			// so later binds skip the auth lookup. Stored values must be hex without '#', since
			// '#' is added before Color.parseColor.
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
			if (isBroadcaster) {
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			} else {
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}
			
			tv_nickname.setVisibility(View.VISIBLE);
			tv_nickname.setTextColor(Color.parseColor("#" + nickNameColor));
			tv_nickname.setText(author);
			iv_img.setVisibility(View.VISIBLE);
			iv_image.setVisibility(View.GONE);
			
			tv_message.setTextColor(Color.BLACK);
			layout_content.setBackgroundResource(R.drawable.chat_row_bg2);			
		}

		// A new listener is set on each bind so that it captures this row's chat and views rather
		// than those of the row's earlier message.
		iv_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(context, ProfilePopupActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("uid", chat.getUid());
				i.putExtra("displayName", tv_nickname.getText().toString());
				// The avatar drawable is handed over through the static
				// MainActivity.mSelectImgDrawable rather than the Intent, so it is set before
				// startActivity.
				MainActivity.mSelectImgDrawable = iv_img.getDrawable();
				// The launch runs with no transition animation and reports a click:profile event
				// through PlupApplication.
				context.startActivity(i);
				((Activity) context).overridePendingTransition(0, 0);
				((PlupApplication) ((Activity) context).getApplication()).generateEvent("event", "click:profile", "chattingMessageView") ;
			}
		});

        // Only a broadcaster gets the block confirmation, with the sender's uid, name and image
        // path.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isBroadcaster) {
                    ((ChatFragment2) fragment).blockConfirmDialog(chat.getUid(), chat.getAuthor(), chat.getImgPath());
                }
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
	 * position must lie inside the list, or ArrayList throws; the notification lets the rows below
	 * shift up with animation.
	 */
	public void remove(int position) {
        chats.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * position may range from 0 to the current size; outside that range ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void add(ChatInfo info, int position) { //add an item at position
    	chats.add(position, info);
        notifyItemInserted(position);
    }

    public void add(ChatInfo info) { //add at the last position, dropping the oldest once the list is full
    	int pos = chats.size();
    	chats.add(pos, info);
        notifyItemInserted(pos);
        // pos is the size before adding. Once the list holds 100 items, each add grows it to 101
        // and removes index 0 at once, so the size stays at 100.
        if (pos >= 100) {
            chats.remove(0);
            notifyItemRemoved(0);
        }
    }

	/**
	 * Looks up the row's child views once per inflated row, so binds avoid repeated findViewById
	 * calls.
	 */
	static class ChatListViewHolder extends RecyclerView.ViewHolder {
		public LeftRoundedImageView iv_img;
		public TextView tv_nickname;
		public TextView tv_message;
		public LinearLayout layout_content;
		public ImageView iv_image;
		public ChatListViewHolder(View view) {
			super(view);
			iv_img = (LeftRoundedImageView) view.findViewById(R.id.iv_img);
			tv_nickname = (TextView)view.findViewById(R.id.tv_nickname);
			tv_message = (TextView)view.findViewById(R.id.tv_message);
			layout_content = (LinearLayout)view.findViewById(R.id.layout_content);
			iv_image = (ImageView)view.findViewById(R.id.iv_image);
		}
	}
}
