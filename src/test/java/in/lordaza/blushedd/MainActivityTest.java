/*
 * Robolectric tests of MainActivity's start-up. The first test covers a version gate read from the
 * PROJECT_DATA/ANDROID Firestore document, which either blocks with a dialog or lets the home tab
 * load. The second covers story links in ACTION_VIEW intents, which launch ChatActivity with the
 * story id. Each test empties the store and signs out first, then drains the main looper after
 * starting an activity so Firestore callbacks and fragment transactions finish before assertions.
 * homeFragment reads whatever fragment sits in R.id.main, so null means the home tab was never
 * committed.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import in.lordaza.blushedd.fragments.CategoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void emptyStore() {
        // Both steps run before each test, so a document or signed-in user left by one test cannot
        // change what MainActivity decides in the next.
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    private static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling after setup lets the version check's Firestore read complete, and its dialog or
        // fragment appear, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Fragment homeFragment(MainActivity main) {
        // Idles again because the home fragment may be committed from a callback posted after
        // start-up; findFragmentById then returns that fragment or null.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void versionAboveTheAppBlocksWithDialogOtherwiseHomeTabLoads() {
        DocumentReference android = FirebaseFirestore.getInstance().collection("PROJECT_DATA").document("ANDROID");
        // With 2.5 stored, start-up is expected to stop at the dialog; 2.4, written below, is the
        // value that is accepted.
        android.set(Collections.singletonMap("LAST_SUPPORTED_VERSION", "2.5"));
        MainActivity blocked = startMain(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version not supported", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertNull(homeFragment(blocked));
        // The negative button is expected to finish the activity; idling lets work posted by the
        // click run before isFinishing is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blocked.isFinishing());

        // Each startMain builds a new activity, so it reads the document as updated here.
        android.set(Collections.singletonMap("LAST_SUPPORTED_VERSION", "2.4"));
        assertTrue(homeFragment(startMain(null)) instanceof CategoryFragment);
        // without the document every version is accepted
        android.delete();
        assertTrue(homeFragment(startMain(null)) instanceof CategoryFragment);
    }

    @Test
    public void sharedStoryLinkOpensTheReaderAtStartAndInARunningInstance() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/story?storyID=s1"))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so the later call for s2 sees only
        // the intent caused by newIntent.
        Intent reader = nextStarted();
        assertEquals(ChatActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("s1", reader.getStringExtra("id"));
        assertNull(homeFragment(controller.get()));
        // coming back from the reader shows the home tab
        controller.pause().resume();
        // Pausing and resuming the controller is how returning from the reader is simulated; the
        // home tab is expected only after that resume.
        assertTrue(homeFragment(controller.get()) instanceof CategoryFragment);

        // newIntent hands the second link to the already running instance instead of building a
        // new activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/story?storyID=s2")));
        shadowOf(Looper.getMainLooper()).idle();
        reader = nextStarted();
        assertEquals(ChatActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("s2", reader.getStringExtra("id"));
    }
}
