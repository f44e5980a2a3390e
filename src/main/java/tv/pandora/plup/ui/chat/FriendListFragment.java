/*
 * Shows the contacts passed in the "list" argument and opens a profile popup for a tapped row.
 * onCreateView reads the list on every call. When the list is missing or empty it shows the empty
 * layout and returns early; otherwise it binds a FriendListAdapter to the ListView.
 */
package tv.pandora.plup.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.data.ContactInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfilePopupActivity;
import tv.pandora.plup.ui.adapter.FriendListAdapter;

public class FriendListFragment extends Fragment {
    private View rootView;
    private ListView listView;
    private FriendListAdapter contactAdapter;
    private ArrayList<ContactInfo> contacts = new ArrayList<>();

    /**
     * Creates the fragment without a list, so onCreateView shows the empty layout.
     */
    public static FriendListFragment newInstance(int type) {
        FriendListFragment fragmentFirst = new FriendListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    public static FriendListFragment newInstance(int type, ArrayList<ContactInfo> list) {
        FriendListFragment fragmentFirst = new FriendListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putParcelableArrayList("list", list);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null)
            rootView = inflater.inflate(R.layout.contact_list_ui, container, false);

        // Read from the arguments on every view creation, while the inflated view itself is
        // reused.
        contacts = getArguments().getParcelableArrayList("list");

        if (contacts == null || contacts.isEmpty()) {
            rootView.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
            return rootView;
        }
        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // The tapped contact is cast to ProfileInfo to get its uid; any exception in
                    // this handler is logged and no popup opens.
                    ProfileInfo mViewerInfo = (ProfileInfo) contacts.get(position);

                    Intent i = new Intent(getActivity(), ProfilePopupActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("uid", mViewerInfo.getUid());
                    if (view != null) {
                        ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
                        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                        // The popup receives the name shown in the row, and the row's current
                        // image drawable through a static field on MainActivity.
                        if (tv_name != null)
                            i.putExtra("displayName", tv_name.getText().toString());

                        if (iv_img != null) {
                            MainActivity.mSelectImgDrawable = iv_img.getDrawable();
                        }
                    }

                    getActivity().startActivity(i);
                    // Passing 0, 0 turns off the transition animation for the popup.
                    getActivity().overridePendingTransition(0, 0);
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(FriendListFragment.class.getSimpleName(), e);
                }
            }
        });
        contactAdapter = new FriendListAdapter(getActivity(), R.layout.contact_friend_row, contacts);
        listView.setAdapter(contactAdapter);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
