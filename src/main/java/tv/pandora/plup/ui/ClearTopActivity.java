package tv.pandora.plup.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Closes the app: started (with FLAG_ACTIVITY_CLEAR_TOP) when a blocked user or a rooted device is
 * turned away, it finishes every screen of the app's task, itself included.
 */
public class ClearTopActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes this screen and every screen below it in the task.
        finishAffinity();
    }
}
