/*
 * Lists ViewerInfo entries in a RecyclerView on the userlist_screen_viewer_row layout, showing a
 * profile image and a name for each. The list passed to the constructor is kept by reference.
 * remove and both add methods change that list and notify the RecyclerView in the same call, which
 * keeps the rows in line with the data. The one-argument add drops the oldest entry once the list
 * would grow past 100.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.ViewerInfo;

public class ViewerRecyclerAdapter extends RecyclerView.Adapter<ViewerRecyclerAdapter.ViewerViewHolder> {
    private Context context;
    private ArrayList<ViewerInfo> viewers;
    private DisplayImageOptions imageOptions;

    public ViewerRecyclerAdapter(Context c, ArrayList<ViewerInfo> mViewListData) {
        context = c;
        viewers = mViewListData;
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                .build();
    }

    @Override
    public ViewerViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.userlist_screen_viewer_row, parent, false);
        ViewerViewHolder pvh = new ViewerViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(ViewerViewHolder holder, final int position) {
        final ViewerInfo user = viewers.get(position);
        ImageView iv_img = holder.iv_img;
        // Each bind starts from the placeholder, so a recycled row does not keep the previous
        // viewer's picture when no new image is found.
        iv_img.setImageResource(R.drawable.img_profile_d2);
        String uid = user.getUid();
        if(!TextUtils.isEmpty(uid)){
            String imgpath = "";
            // The image path comes from the first entry in viewers with the same uid; when uids
            // repeat, that may be an earlier entry than the one at this position.
            if(viewers != null){
                for(ViewerInfo mViewerInfo:viewers){
                    if(mViewerInfo.getUid() != null && mViewerInfo.getUid().equals(uid)){
                        imgpath = mViewerInfo.getImgPath();
                        break;
                    }
                }
            }
            // An empty path leaves the placeholder. A path containing "://" is loaded directly
            // when the viewer also has a name; any other path, or a viewer without a name, goes to
            // ProfileViewBinder with no name view.
            if (!TextUtils.isEmpty(imgpath)) {
                if (imgpath.contains("://") && !TextUtils.isEmpty(user.getName())) {
                    ImageLoader.getInstance().displayImage(imgpath, iv_img, imageOptions);
                } else {
                    new ProfileViewBinder(context, iv_img, null).executeOnExecutor(uid);
                }
            }
        }
        TextView tv_name = holder.tv_name;
        holder.iv_profile_friend_add.setVisibility(View.GONE);
        // An empty name clears the old text, which may belong to the row's previous viewer.
        if (!TextUtils.isEmpty(user.getName())) {
            tv_name.setText(user.getName());
        } else {
            tv_name.setText("");
        }

        // Returning false leaves the long press unconsumed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // There is no null check, so the constructor's list must not be null.
        return viewers.size();
    }


    /**
     * The list and the RecyclerView change together; an index outside the list throws from
     * ArrayList before any notification is sent.
     */
    public void remove(int position) {
        viewers.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Inserts at the given index and notifies only that slot; valid indexes run from 0 to the
     * current size.
     */
    public void add(ViewerInfo mViewerInfo, int position) {
        viewers.add(position, mViewerInfo);
        notifyItemInserted(position);
    }

    /**
     * Appends at the end, then removes index 0 if the list held 100 or more entries before the
     * append. Example: 100 entries become 101, then the oldest is dropped, leaving 100; starting
     * from 99, the list grows to 100 with no removal.
     */
    public void add(ViewerInfo mViewerInfo) {
        int position = viewers.size();
        viewers.add(position, mViewerInfo);
        notifyItemInserted(position);

        if(position >= 100) {
            viewers.remove(0);
            notifyItemRemoved(0);
        }
    }

    /**
     * Looks up the image, name and friend-add views once per row view for reuse across binds.
     */
    static class ViewerViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv_img;
        public TextView tv_name;
        public ImageView iv_profile_friend_add;

        public ViewerViewHolder(View view) {
            super(view);
            iv_img = (ImageView) view.findViewById(R.id.iv_img);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            iv_profile_friend_add = (ImageView) view.findViewById(R.id.iv_profile_friend_add);
        }
    }

}
