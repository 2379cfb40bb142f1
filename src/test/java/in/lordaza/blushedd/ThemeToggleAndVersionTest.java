/*
 * Tests the home screen's dark theme toggle and the account screen's version displays.
 * MainActivity runs through an ActivityController, so after the toggle recreates the screen,
 * controller.get() returns the new instance, whose theme is checked. menu reads the toolbar menu,
 * which changes with the selected bottom tab. Each test starts with an empty store and no
 * signed-in user.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The home menu's dark theme toggle, the profile menu's version and the footer's long press. */
@RunWith(RobolectricTestRunner.class)
public class ThemeToggleAndVersionTest {

    @Before
    public void emptyStore() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void darkModeToggleRecreatesTheScreenDarkAndProfileShowsTheVersion() {
        // The controller is kept because the recreated activity can only be reached through it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity light = controller.get();
        idle();
        // Runs the menu item's handler as a tap would; the toggle writes the preference and shows
        // a toast at once.
        menu(light).performIdentifierAction(R.id.dark_toggle, 0);
        assertTrue(new sharedPrefManager(RuntimeEnvironment.getApplication()).getDarkMode());
        assertEquals("Dark mode on!", ShadowToast.getTextOfLatestToast());
        // Idling lets the recreation that the toggle requested run.
        idle();

        MainActivity dark = controller.get();
        assertNotSame(light, dark);
        TypedValue balloon = new TypedValue();
        dark.getTheme().resolveAttribute(R.attr.balloonReceivedColor, balloon, true);
        // The recreated screen resolves balloonReceivedColor to the dark theme's value, so the new
        // theme is in use.
        assertEquals(0xFF424242, balloon.data);

        // Moving to the account tab swaps the toolbar menu: the version item appears and the dark
        // toggle is gone.
        dark.findViewById(R.id.bottom_nav_my_account).performClick();
        idle();
        assertEquals("V2.4", menu(dark).findItem(R.id.account_version_text).getTitle().toString());
        assertNull(menu(dark).findItem(R.id.dark_toggle));
        // A long press on the footer shows the same version as a toast.
        dark.findViewById(R.id.footer).performLongClick();
        assertEquals("Version 2.4", ShadowToast.getTextOfLatestToast());
    }

    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.mainToolbar)).getMenu();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
