/*
 * Hosts VisitorListFragment2 in the container, with the back row closing the screen.
 */
package tv.pandora.plup.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.ui.chat.VisitorListFragment2;

/** Admin list of the users now in the app (the CurVisitor pings), shown by VisitorListFragment2. */
public class CurVisitorListActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.fragment_host_ui);
        ((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

        findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // After a recreation the fragment manager restores the fragment already added, so adding
        // it again would put a second list on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, VisitorListFragment2.newInstance(0)).commit();
        }
    }
}
