/*
 * Binds NoticeInfo items into list rows, each showing a subject, content and time. A row is
 * inflated once, and its child views are cached in a NoticeRowHolder stored as the row's tag, so
 * reused rows skip the view lookups. Every row gets 12 dp of top padding and only the last row
 * also gets 12 dp at the bottom.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.data.NoticeInfo;

public class NoticeListAdapter extends ArrayAdapter<NoticeInfo> {
    private ArrayList<NoticeInfo> notices;
    private Context context;


    public NoticeListAdapter(Context context, int resource,
                                 ArrayList<NoticeInfo> objects) {
        super(context, resource, objects);
        this.context = context;
        // The same list object is also handed to the base adapter, so positions here and in the
        // base adapter refer to the same items.
        this.notices = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NoticeRowHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.notice_list_row, parent, false);

            holder = new NoticeRowHolder();
            holder.root = (LinearLayout) row.findViewById(R.id.layout_root);
            holder.subjectText = (TextView) row.findViewById(R.id.tv_subject);
            holder.contentText = (TextView) row.findViewById(R.id.tv_content);
            holder.timeText = (TextView) row.findViewById(R.id.tv_time);
            row.setTag(holder);
        }
        else
        {
            holder = (NoticeRowHolder)row.getTag();
        }

        NoticeInfo item = notices.get(position);
        holder.subjectText.setText(item.getSubject());
        holder.contentText.setText(item.getContents());
        holder.timeText.setText(item.getTimeStr());

        // Padding is set on every bind because a reused row may have been the last one before;
        // with 5 notices only position 4 gets the bottom padding.
        if (position == notices.size() - 1)
            holder.root.setPadding(0, CommonUtils.getDpToPix(context, 12.0),0,CommonUtils.getDpToPix(context, 12.0));
        else
            holder.root.setPadding(0, CommonUtils.getDpToPix(context, 12.0),0,0);

        return row;
    }

    static class NoticeRowHolder
    {
        LinearLayout root;
        TextView subjectText;
        TextView contentText;
        TextView timeText;
    }
}
