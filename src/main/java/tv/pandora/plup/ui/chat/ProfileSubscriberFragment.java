/*
 * Shows a list of subscribers, handed in as a Parcelable argument, in a three-column grid with an
 * empty-state message chosen by the page number. Tapping a cell opens that subscriber's
 * ProfileInfoActivity and hands over the shown name and image; when already inside a
 * ProfileInfoActivity, that screen is closed first. updateSubscribersList later replaces the whole
 * list. It needs the adapter and view made in onCreateView, so it must be called after
 * onCreateView has run.
 */
package tv.pandora.plup.ui.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.adapter.ProfileSubscriberAdapter;

public class ProfileSubscriberFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    private ProfileSubscriberAdapter adapter;
    private int page;
    private ArrayList<SubscriberInfo> subscribers = new ArrayList<SubscriberInfo>();
    /**
     * Set after the first onCreateView so the argument list is only copied once into subscribers.
     */
    private boolean argsLoaded;

    public static ProfileSubscriberFragment newInstance(int page, ArrayList<SubscriberInfo> list) {
        ProfileSubscriberFragment fragmentFirst = new ProfileSubscriberFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putParcelableArrayList("list", list);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inflated view is reused on later calls, and the spacing decoration is added only on
        // the first so it is not applied twice.
        boolean inflated = rootView == null;
        if (inflated) {
            rootView = inflater.inflate(R.layout.profile_info_list_ui, container, false);
        }

        page = getArguments().getInt("page");
        ArrayList<SubscriberInfo> list = getArguments().getParcelableArrayList("list");
        // The argument list is loaded once per instance; a repeated onCreateView on the same
        // instance keeps the retained list.
        if (list != null && !argsLoaded) {
        	subscribers.addAll(list);
        }
        argsLoaded = true;

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity().getBaseContext(), 3));
        recyclerView.setHasFixedSize(true);
        if (inflated) {
            recyclerView.addItemDecoration(new VodHistoryFragment.GridSpacingDecoration(3, CommonUtils.getDpToPix(getActivity(), 1.0), false));
        }
        // The adapter wraps the same subscribers list that updateSubscribersList edits.
        adapter = new ProfileSubscriberAdapter(getActivity(), subscribers, this);
        adapter.SetOnItemClickListener(new ProfileSubscriberAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            	try {
	                // Guards against a position left over from a longer list.
	                if (subscribers.size() > position) {
	                	SubscriberInfo mSubscriberInfo = subscribers.get(position);
	                	Intent intent = new Intent(getActivity(), ProfileInfoActivity.class);
	                	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                	intent.putExtra("uid", mSubscriberInfo.getUid());
	                	if (view != null) {
	                		ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
	                		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
	                		if (tv_name != null) intent.putExtra("displayName", tv_name.getText().toString());
	                		if (iv_img != null) {
	                			// A Drawable cannot go into an Intent extra, so the tapped image
	                			// is handed over through a static field on MainActivity.
	                			MainActivity.mSelectImgDrawable = iv_img.getDrawable();
	                		}
	                	}
	                	
	                	// Inside a profile screen, the current one is backed out and finished
	                	// before the next profile is started.
	                	if (getActivity() instanceof ProfileInfoActivity) {
		                	((ProfileInfoActivity)getActivity()).onBackPressed();
		                	getActivity().finish();
	                	}
	                	getActivity().startActivity(intent);
                    	getActivity().overridePendingTransition(0, 0);
                    	
                    	((PlupApplication) getActivity().getApplication()).generateEvent("event",
                                "click:profile", ((ProfileInfoActivity)getActivity()).getScreenName());
	                }        	
            	} catch (Exception e) {
            		
            	}
            }
        });
        recyclerView.setAdapter(adapter);
        
        updateEmptyView();

        return rootView;
    }
    
    private void updateEmptyView() {

    	// An empty list turns the background grey and shows one message for page 1 and another for
    	// any other page.
    	if (subscribers.size() == 0) {
    		FrameLayout layout_root = (FrameLayout) rootView.findViewById(R.id.layout_root);
    		layout_root.setBackgroundColor(Color.parseColor("#ececec"));
    		TextView tv_empty_title = (TextView) rootView.findViewById(R.id.tv_empty_title);
    		if (page == 1) {
    			tv_empty_title.setText(R.string.profile_info_empty_mj);
    		} else {
    			tv_empty_title.setText(R.string.profile_info_empty_mj2);
    		}

    		rootView.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
    	} else {
    		rootView.findViewById(R.id.layout_empty).setVisibility(View.GONE);
    	}

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

	/**
	 * Replaces the contents rather than appending; a null list leaves the grid empty.
	 */
	public void updateSubscribersList(ArrayList<SubscriberInfo> list) {
		subscribers.clear();
		if (list != null) {
			subscribers.addAll(list);
		}
		adapter.notifyDataSetChanged();
		updateEmptyView();
	}

}
