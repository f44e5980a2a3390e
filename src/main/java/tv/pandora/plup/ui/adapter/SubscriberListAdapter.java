/*
 * Binds SubscriberInfo items into rows showing a profile image, a name and an on-air marker, using
 * a SettingsFragment for the activity and for live status. Each row caches its views in a
 * SubscriberViewHolder tag, and the name view's own tag records the uid the row last loaded, so
 * ProfileViewBinder runs only when a reused row now shows a different user. Margins give the first
 * and last rows 14 dp outer edges with 4 dp gaps between rows. The fragment is asked on each bind
 * whether the user is live.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.ui.chat.SettingsFragment;

public class SubscriberListAdapter extends ArrayAdapter<SubscriberInfo> {
    private SettingsFragment fragment;
    private ArrayList<SubscriberInfo> subscribers;
    private Context context;

    private DisplayImageOptions imageOptions;

    private int imageWidth;

    public SubscriberListAdapter(SettingsFragment fragment, int resource,
                                 ArrayList<SubscriberInfo> objects) {
        super(fragment.getActivity(), resource, objects);
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.subscribers = objects;

        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public void setImageWidth(int width) {
        this.imageWidth = width;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        SubscriberViewHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.mypage_mjlist_row, parent, false);

            holder = new SubscriberViewHolder();
            holder.root = (LinearLayout) row.findViewById(R.id.layout_root);
            holder.thumbImage = (ImageView) row.findViewById(R.id.iv_img);
            holder.nameText = (TextView) row.findViewById(R.id.tv_name);
            holder.onAirImage = (ImageView) row.findViewById(R.id.iv_onair);
            row.setTag(holder);
        }
        else
        {
            holder = (SubscriberViewHolder)row.getTag();
        }

        SubscriberInfo item = subscribers.get(position);
        String tag = null;
        // A fresh row has no tag yet; getTag returns null, the toString call throws, and the catch
        // leaves tag null so the profile gets loaded.
        try {
            tag = holder.nameText.getTag().toString();
        } catch (Exception ex) {

        }
        // only reload the profile when the row now shows another user
        if(tag == null || !tag.equals(item.getUid())) {
            // The placeholder is set first so the previous user's picture is not shown while the
            // binder runs; an exception from the binder is swallowed and the uid is still recorded
            // below.
            holder.thumbImage.setImageResource(R.drawable.img_profile_d);
            try {
                (new ProfileViewBinder(context, holder.thumbImage, holder.nameText)).executeOnExecutor(item.getUid());
            }catch (Exception ex) {

            }
            // Recording the uid even when loading failed means this row does not try again until
            // it shows a different uid.
            holder.nameText.setTag(item.getUid());
        }

        // First row gets 14 dp left and 0 right, last row 4 dp left and 14 dp right, others 4 dp
        // left and 0 right. With a single subscriber position 0 takes the first case, so that row
        // has no right margin. The params are changed in place and set back so the new margins
        // take effect.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.root.getLayoutParams();
        if (position == 0) {
            params.leftMargin = CommonUtils.getDpToPix(context, 14.0);
            params.rightMargin = 0;
        }
        else if (position == subscribers.size() - 1) {
            params.leftMargin = CommonUtils.getDpToPix(context, 4.0);
            params.rightMargin = CommonUtils.getDpToPix(context, 14.0);
        }
        else {
            params.leftMargin = CommonUtils.getDpToPix(context, 4.0);
            params.rightMargin = 0;
        }
        holder.root.setLayoutParams(params);

        // INVISIBLE rather than GONE keeps the marker's space, so rows keep the same size whether
        // or not the user is live.
        if (fragment.isLiveUser(item.getUid()))
            holder.onAirImage.setVisibility(View.VISIBLE);
        else
            holder.onAirImage.setVisibility(View.INVISIBLE);

        return row;
    }

    static class SubscriberViewHolder
    {
        LinearLayout root;
        ImageView thumbImage;
        TextView nameText;
        ImageView onAirImage;
    }
}
