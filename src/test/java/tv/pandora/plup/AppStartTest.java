/*
 * Starts the app the way a device would and checks the result. The application object must be the
 * app's own PlupApplication with both image libraries, Fresco and the image loader, already
 * initialized. The test then builds the intro activity, runs the pending main-thread work, checks
 * that its window is showing and saves the screen as an image.
 */
package tv.pandora.plup;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tv.pandora.plup.ui.IntroActivity;

/** The app's start: Robolectric creates PlupApplication from the manifest and opens the launcher. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Before
    public void reset() {
        // Runs before the test so that state left by an earlier test class does not carry into
        // this one.
        TestSupport.reset();
    }

    @Test
    public void appStartsAndShowsTheLauncher() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PlupApplication);
        assertTrue(Fresco.hasBeenInitialized());
        assertTrue(ImageLoader.getInstance().isInited());
        // setup() takes the activity through create, start, resume and visible, so its decor view
        // is attached and isShown can be true.
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TestSupport.idle();
        View root = intro.getWindow().getDecorView();
        assertTrue(root.isShown());
        TestSupport.saveScreen(root, "screen-start.png");
    }
}
