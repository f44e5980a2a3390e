/*
 * Inflates every layout listed in R.layout into a throwaway parent inside a themed
 * FragmentActivity. Each failure is collected, so one broken layout does not hide the others.
 */
package tv.pandora.plup;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every layout the code inflates builds with the app's theme and its custom views. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        // Each public static int field of R.layout is a layout id, so reflection covers every
        // layout without listing them by hand.
        for (Field field : R.layout.class.getFields()) {
            FrameLayout parent = new FrameLayout(activity);
            try {
                // The parent is new for each layout, and attaching to it also applies the layout's
                // root layout parameters.
                inflater.inflate(field.getInt(null), parent, true);
            } catch (RuntimeException e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        // The failure message names every layout that threw, together with its exception.
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
