/*
 * Binds ViewerInfo items to chat_viewer_row rows that show the profile image, name, star count and
 * a small friend indicator; it adds no click handling. getView reuses rows through a view holder.
 * Images load through the shared ImageLoader when the path contains "://", otherwise through
 * BitmapLruCache with an ImageLoadTask on a miss. setIsBroadCaster must be called before rows are
 * first created, because star-count visibility is fixed when a row is inflated.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.BitmapLruCache;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ImageLoadTask;
import tv.pandora.plup.data.ViewerInfo;

public class ViewerListAdapter extends ArrayAdapter<ViewerInfo> {

    private ArrayList<ViewerInfo> viewerList;
    private Context context;
    private int imageWidth;
    private DisplayImageOptions imageOptions;
    /**
     * Whether the star count column is shown; it is read only when a new row is inflated.
     */
    private boolean broadcaster;

    /**
     * resource is passed only to ArrayAdapter; getView always inflates chat_viewer_row.
     */
    public ViewerListAdapter(Context context, int resource, ArrayList<ViewerInfo> items) {
        super(context, resource, items);

        this.context = context;
        this.viewerList = items;

        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.drawable.img_profile_d_2)
                .build();
    }

    public void setImageWidth(int width) {
        imageWidth = width;
    }
    
    /**
     * Has effect only on rows inflated after the call.
     */
    public void setIsBroadCaster(boolean isBroadCaster) {
    	broadcaster = isBroadCaster;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewerListViewHolder holder;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.chat_viewer_row, parent, false);
            holder = new ViewerListViewHolder();
            holder.profileLayout = (FrameLayout) v.findViewById(R.id.layout_profile_img);
            holder.profileImage = (ImageView) v.findViewById(R.id.iv_img);
            holder.nameView = (TextView) v.findViewById(R.id.tv_name);
            holder.starCountLayout = (LinearLayout) v.findViewById(R.id.layout_starcount);
            holder.starView = (TextView) v.findViewById(R.id.tv_star);
            // Visibility is applied once per inflated row and never on rebind, so rows built
            // before a broadcaster change keep the old setting when recycled.
            if (broadcaster) {
            	holder.starCountLayout.setVisibility(View.VISIBLE);
            } else {
            	holder.starCountLayout.setVisibility(View.GONE);
            }
            holder.friendIcon = (ImageView) v.findViewById(R.id.iv_profile_friend_small);

            v.setTag(holder);

        } else {
            // A recycled row returns its holder from the tag; the fields below are all reset on
            // each bind.
            holder = (ViewerListViewHolder)v.getTag();
        }

        final ViewerInfo item = viewerList.get(position); 

        //set profile image
        String imgpath = item.getImgPath();
        if (!TextUtils.isEmpty(imgpath)) {
            if(imgpath.contains("://")){
                ImageLoader.getInstance().displayImage(imgpath, holder.profileImage, imageOptions);
            }else{
                try {
                    String mResultImageDataHash = "";
                    try {
                        if(imgpath.length() >= 10){
                            mResultImageDataHash += imgpath.substring(imgpath.length()/3, 5);
                            mResultImageDataHash += imgpath.substring(imgpath.length()/3*2, 5);
                        }else{
                            mResultImageDataHash = imgpath;
                        }
                    } catch (Exception e) {
                        mResultImageDataHash = imgpath;
                    }

                    // A cache hit shows the bitmap immediately; a miss starts ImageLoadTask with
                    // the path and the same key used for this lookup.
                    Bitmap bitmap = BitmapLruCache.getInstance().get(mResultImageDataHash);
                    if ( bitmap != null ){
                        holder.profileImage.setImageBitmap(bitmap);
                    }else{
                        new ImageLoadTask(holder.profileImage).execute(imgpath, mResultImageDataHash);
                    }
                } catch (Exception e) {
                    
                }
            }
        } else {
            // An empty or null path shows the default profile drawable, replacing any image from a
            // recycled row.
            holder.profileImage.setImageResource(R.drawable.img_profile_d);
        }

        //set user name
        holder.nameView.setText(item.getName());

        holder.nameView = (TextView)holder.nameView;
        holder.profileImage = (ImageView)holder.profileImage;

        //set starCount
        holder.starView.setText(String.valueOf(item.getStarCount()));
        
        //set friend icon
        if (CommonUtils.getAuthUid(context).equals(item.getUid())) {
        	// The signed-in user's own row hides the friend indicator.
        	holder.friendIcon.setVisibility(View.GONE);
        } else {
        	// Other rows make the icon visible again, which matters for rows recycled from the
        	// user's own row, then show minus for friends and plus otherwise.
        	holder.friendIcon.setVisibility(View.VISIBLE);
        	if (CommonUtils.isMyFriend(item.getUid())) {
            	holder.friendIcon.setImageResource(R.drawable.icon_friend_minus_ss);
            } else {
            	holder.friendIcon.setImageResource(R.drawable.icon_friend_plus_ss);
            }
        }

        return v;
    }

    /**
     * Child views looked up once per inflated row; starCountLayout's visibility is set only at
     * that point.
     */
    static class ViewerListViewHolder {
        FrameLayout profileLayout;
        ImageView profileImage;
        TextView nameView;
        LinearLayout starCountLayout;
        TextView starView;
        ImageView friendIcon;
    }
}
