/*
 * Puts one VisitorListFragment in the container under a top bar, and the bar's title is the raw
 * type extra. Tapping the back area finishes the screen, and the fragment is built only on first
 * creation.
 */
package tv.pandora.plup.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.ui.chat.VisitorListFragment;

/**
 * Admin list of all users ranked by the "type" extra ("point" or "ppoint"), shown by
 * VisitorListFragment.
 */
public class AllUserListActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.fragment_host_ui);
        ((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

        // The same extra is both the title text and the fragment's argument, so a missing extra
        // gives an empty title and a null argument.
        String type = getIntent().getStringExtra("type");
        ((TextView) findViewById(R.id.tv_top_name)).setText(type);
        findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A recreated activity gets its earlier fragment back from the fragment manager, so adding
        // only when there is no saved state keeps a second copy from being stacked.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, VisitorListFragment.newInstance(type)).commit();
        }
    }
}
