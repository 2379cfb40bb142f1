/*
 * Tests RateDialog, the rating prompt. The first test follows the path from leaving ChatActivity
 * back to MainActivity, where the prompt appears, then through the good choice to the store. The
 * second takes the bad choice to a feedback form that checks the connection and then the text
 * before saving to FEEDBACKS. The app's isRatingDialogShown flag and an isRatingDone preference
 * record the prompt's state. Connection state is set through the shadow ConnectivityManager, and
 * reads of FEEDBACKS idle the looper before taking the result.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The rating prompt shown on coming back from the reader: store or feedback. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Before
    public void emptyStore() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void leavingTheReaderPromptsAndGoodLeadsToTheStore() throws Exception {
        StubData.load();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        // Not shown on the first start; the prompt is expected only after the reader has been
        // opened and left.
        assertFalse(app.isRatingDialogShown);
        main.pause();
        ActivityController<ChatActivity> reader = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("id", "midnight_call")).setup();
        idle(1000);
        // Finishing and destroying the reader and then resuming MainActivity simulates pressing
        // back from the reader.
        reader.get().finish();
        reader.pause().stop().destroy();
        main.resume();

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.good).performClick();
        // The good choice reveals the positive panel, which holds the rate button.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.positive).getVisibility());
        prompt.findViewById(R.id.rate_us).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=in.lordaza.blushedd", market.getDataString());
        // isRatingDone in the "others" preferences is set once the store link has been opened.
        assertTrue(app.getSharedPreferences("others", Context.MODE_PRIVATE).getBoolean("isRatingDone", false));
        assertFalse(prompt.isShowing());
    }

    @Test
    public void feedbackNeedsAConnectionAndTextThenIsSaved() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // Shown directly instead of through the reader, so this test covers only the feedback
        // path.
        new RateDialog().showDialog(activity);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.bad).performClick();
        prompt.findViewById(R.id.feedback).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        TextView message = feedback.findViewById(R.id.msg);

        // The connection is checked before the text, so even a real message gets the offline
        // notice and nothing is saved.
        connected(false);
        send(feedback, "More horror please");
        assertEquals("You are offline!", message.getText().toString());
        connected(true);
        // Whitespace only counts as empty.
        send(feedback, "   ");
        assertEquals("Please write something!", message.getText().toString());
        assertEquals(0, feedbacks().size());

        // Leading and trailing spaces are trimmed before saving.
        send(feedback, " More horror please ");
        List<DocumentSnapshot> saved = feedbacks();
        assertEquals(1, saved.size());
        assertEquals("More horror please", saved.get(0).getString("CONTENT"));
        assertEquals("OPEN", saved.get(0).getString("STATUS"));
        assertEquals("ANDROID", saved.get(0).getString("DEVICE"));
        // 2.4, the same version the start-up gate accepts in MainActivityTest.
        assertEquals("2.4", saved.get(0).getString("VERSION"));
        assertEquals("Feedback submitted!", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isShowing());
        assertFalse(prompt.isShowing());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void send(Dialog feedback, String text) {
        ((TextView) feedback.findViewById(R.id.feedback)).setText(text);
        feedback.findViewById(R.id.send).performClick();
    }

    private static List<DocumentSnapshot> feedbacks() {
        Task<QuerySnapshot> read = FirebaseFirestore.getInstance().collection("FEEDBACKS").get();
        // idle(0) runs only work that is already due, which is enough for the read to complete
        // here.
        idle(0);
        return read.getResult().getDocuments();
    }

    private void connected(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the mobile network info, connected or disconnected, which the feedback check is
        // expected to read.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
