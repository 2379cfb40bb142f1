/*
 * Checks that a language chosen or cleared in the story list's dialog is saved to storage, not
 * only kept in memory. After each choice a new MyApplication is built on the same base context and
 * started, and its user's preferred language is compared with the choice. The store is cleared, no
 * user is signed in, and the choice goes first to HIN-GLISH and then to "none".
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;

/** A language chosen or cleared in the story list is in user.json, which a new start reads. */
@RunWith(RobolectricTestRunner.class)
public class StoryLanguageSavedTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void aLanguageChosenOrClearedInTheStoryListOutlivesTheProcess() throws Exception {
        FirebaseFirestore.reset();
        // No user is signed in, so the choice can only survive in local storage.
        FirebaseAuth.getInstance().signOut();
        FirebaseFirestore.getInstance().collection("LANGUAGE").document("ENGLISH").set(new HashMap<String, Object>());
        FirebaseFirestore.getInstance().collection("LANGUAGE").document("HIN-GLISH").set(new HashMap<String, Object>());
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class,
                new Intent(app, StoryActivity.class).putExtra("category", "Horror")).setup().get();
        // Lets the list's store reads finish before the menu is used.
        idle();

        shadowOf(activity).clickMenuItem(R.id.language_button);
        idle();
        // No idle follows the click before the check, so the choice must be written during the
        // click itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.hing).performClick();
        assertEquals("HIN-GLISH", languageOfANewStart());

        shadowOf(activity).clickMenuItem(R.id.language_button);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.clear_choice).performClick();
        assertEquals("none", languageOfANewStart());
    }

    /** Starts a new MyApplication on the same files, as the next launch of the app would. */
    private String languageOfANewStart() throws Exception {
        // Builds a second application on the first one's base context, so it reads the same files.
        MyApplication next = (MyApplication) Instrumentation.newApplication(MyApplication.class, app.getBaseContext());
        // onCreate is called by hand; it is where the new application loads its user.
        next.onCreate();
        return next.user.getPREFERRED_LANGUAGE();
    }

    private static void idle() {
        // Advances the main looper 500 ms, enough for the dialog and the list's reads in these
        // tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
