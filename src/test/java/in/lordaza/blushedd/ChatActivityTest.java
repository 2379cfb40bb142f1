/*
 * Drives ChatActivity under Robolectric against the stub server data that StubData.load sets up,
 * signing out before and after every test so only tests that call signIn read or write per-user
 * data. The helpers open the activity with an intent and move the main looper forward by fixed
 * spans of app time, which lets Firestore tasks and delayed posts finish before the next
 * assertion. Rows are read and tapped through the chat RecyclerView's adapter count and layout
 * manager. The tests walk the story by taps, swipes and autoplay, then check the ad slot, likes,
 * bookmarks, sharing, view count, read-story preferences, saved progress, the message cache and
 * the message actions.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Every test reads this story; the assertions take it to have eight messages and an ad slot at
     * message index 4.
     */
    private static final String STORY = "midnight_call";

    @Before
    public void setUp() throws Exception {
        // Clears any user a previous test left signed in, so per-user paths such as
        // USERS/<uid>/STORY_PROGRESS are never read under a stale uid.
        FirebaseAuth.getInstance().signOut();
        StubData.load();
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * idleFor advances the main looper's clock and runs every task due within the span. Callers
     * use 10 ms after a server call, 100 ms after a UI action and 10000 ms to let autoplay run to
     * the end.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void signIn() {
        // Signs in with a Google credential made from a fixed id token and no access token, then
        // idles so the sign-in task has finished before getCurrentUser is read.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("?email=reader@example.org", null));
        idle(10);
    }

    private static DocumentSnapshot read(String path) {
        // Splits the path at its last slash, so "USERS/u/LIKES/midnight_call" reads document
        // "midnight_call" of collection "USERS/u/LIKES". The idle before getResult is needed
        // because getResult on a task that has not completed throws IllegalStateException.
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection(path.substring(0, path.lastIndexOf('/')))
                .document(path.substring(path.lastIndexOf('/') + 1)).get();
        idle(10);
        return task.getResult();
    }

    private static RecyclerView chat(ChatActivity activity) {
        return activity.findViewById(R.id.chat_recycler);
    }

    /**
     * The adapter count is the number of messages revealed so far, which every progress assertion
     * compares against.
     */
    private static int shown(ChatActivity activity) {
        return chat(activity).getAdapter().getItemCount();
    }

    /** The text of the last message on screen. */
    private static String lastText(ChatActivity activity) {
        // findViewByPosition returns null for a row that is not laid out, so this only works while
        // the last row is on screen.
        return ((TextView) row(activity, shown(activity) - 1).findViewById(R.id.message)).getText().toString();
    }

    private static void tapLast(ChatActivity activity) {
        // The 100 ms idle gives the click's posted work time to add the next message before the
        // count is read again.
        row(activity, shown(activity) - 1).performClick();
        idle(100);
    }

    /**
     * Sends only a down and an up event at the same height, 50 ms apart, with no move events
     * between; swipe(chat, 300, 100) is a 200 px move to the left.
     */
    private static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 10, 0));
        idle(100);
    }

    private static ActivityController<ChatActivity> open(Intent intent) {
        // setup runs the activity through create, start, resume and visible; the idle after it
        // lets the story load and the first rows bind.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle(100);
        return controller;
    }

    /**
     * Carries the id but no "story" JSON, so the activity has to fetch the story itself, and
     * fromNotification makes Back start MainActivity, as the second test asserts.
     */
    private static Intent byId() {
        return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("id", STORY).putExtra("fromNotification", true);
    }

    /**
     * set replaces the whole progress document with a single COUNT field. The write is not idled
     * here and finishes during the next idle, such as the one in open.
     */
    private static void setProgress(String uid, long count) {
        FirebaseFirestore.getInstance().collection("USERS/" + uid + "/STORY_PROGRESS").document(STORY)
                .set(Collections.singletonMap("COUNT", count));
    }

    private static View row(ChatActivity activity, int position) {
        // May return null when the position is not laid out, which makes callers throw rather than
        // fail an assertion.
        return chat(activity).getLayoutManager().findViewByPosition(position);
    }

    /** Job 5, opened as a story card opens it: the id and the story as JSON. */
    @Test
    public void readsAStoryOpenedFromACard() {
        // Signed in, so the like, bookmark and progress writes below go to the server under this
        // uid as well as to the local database.
        signIn();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("id", STORY)
                .putExtra("story", "{\"STORY_NAME\":\"The Midnight Call\",\"MESSAGE_COUNT\":8,\"VIEWS\":1520,\"ADS_LOCATION\":[4]}");
        ActivityController<ChatActivity> controller = open(intent);
        ChatActivity activity = controller.get();
        // With no saved progress only the first message, the date line, is shown.
        assertEquals(1, shown(activity));
        assertEquals("Today, 3:07 AM", lastText(activity));

        tapLast(activity);
        assertEquals("Hello? Who is this?", lastText(activity));
        // Moving 200 px to the left reveals one more message, as a tap does.
        swipe(chat(activity), 300, 100);
        assertEquals("You called me. Twice. From a number that does not exist.", lastText(activity));
        // a sent message with word meanings sits at the row's end, the sign on its top-end corner
        View sent = row(activity, 2), message = sent.findViewById(R.id.message);
        // message.getRight is measured from its parent, so adding the parent's left gives its
        // right edge in the row's coordinates, which must meet the row's right padding.
        assertEquals(sent.getWidth() - sent.getPaddingRight(), ((View) message.getParent()).getLeft() + message.getRight());
        assertEquals(message.getRight(), sent.findViewById(R.id.meaning_sign).getRight());
        tapLast(activity);
        // One row at the start, plus a tap, a swipe and a tap, gives four rows; the next tap
        // reveals index 4, the ad slot.
        assertEquals(4, shown(activity));
        assertNull(ShadowDialog.getLatestDialog());
        // Message index 4 is the story's ad slot: the dialog and the ad, then the story goes on.
        tapLast(activity);
        // The ad dialog was created and then dismissed before the assertion, and the story went on
        // to a fifth row.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(5, shown(activity));

        shadowOf(activity).clickMenuItem(R.id.chat_autoplay);
        // Ten seconds of app time is enough for autoplay to reveal messages six to eight; on
        // reaching the end it shows the "The End" toast and turns autoplay off.
        idle(10000);
        assertEquals(8, shown(activity));
        assertEquals("The line went dead.", lastText(activity));
        assertEquals("The End", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isAutoplaying);

        MyApplication app = (MyApplication) activity.getApplication();
        // both are on the bar, where their icons show the state
        activity.findViewById(R.id.chat_like).performClick();
        activity.findViewById(R.id.chat_bookmark).performClick();
        idle(10);
        assertTrue(app.localDB.isLiked(STORY));
        assertTrue(app.localDB.isBookmarked(STORY));
        assertTrue(read("USERS/" + uid + "/LIKES/" + STORY).exists());
        assertTrue(read("USERS/" + uid + "/BOOKMARKS/" + STORY).exists());
        activity.findViewById(R.id.chat_bookmark).performClick();
        idle(10);
        assertFalse(app.localDB.isBookmarked(STORY));
        assertFalse(read("USERS/" + uid + "/BOOKMARKS/" + STORY).exists());

        shadowOf(activity).clickMenuItem(R.id.chat_share);
        // The share action starts a chooser whose EXTRA_INTENT holds the send intent with the
        // text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        Uri link = Uri.parse(text.substring(text.indexOf("https://")));
        assertEquals(STORY, Uri.parse(link.getQueryParameter("link")).getQueryParameter("storyID"));

        // This one open counted one view on the server, one more than the 1520 in the card's JSON.
        assertEquals(1521L, (long) read("STORY/" + STORY).getLong("VIEWS"));
        SharedPreferences readIds = activity.getSharedPreferences("ReadStoryID", Context.MODE_PRIVATE);
        // The id set and its size under COUNT are the same pair DailyReminderTest writes for the
        // reminder receiver to read.
        assertEquals(Collections.singleton(STORY), readIds.getStringSet("storyIDs", null));
        assertEquals(1, readIds.getInt("COUNT", 0));
        assertEquals("The Midnight Call", activity.getSharedPreferences("ReadStoryName", Context.MODE_PRIVATE).getString(STORY, null));

        // Leaving counts once on the application. On destroy the reached count, 8, is stored both
        // under the user's STORY_PROGRESS and in the local history.
        int leftBefore = app.chatActivityLeaveCount;
        activity.onBackPressed();
        controller.pause().stop().destroy();
        idle(10);
        assertEquals(leftBefore + 1, app.chatActivityLeaveCount);
        assertEquals(8L, (long) read("USERS/" + uid + "/STORY_PROGRESS/" + STORY).getLong("COUNT"));
        assertEquals(8, app.localDB.getStoryHistory(STORY));
    }

    /** Opened by id alone (notification, link): the larger of local and, signed in, server progress. */
    @Test
    public void resumesAtTheLargerOfLocalAndServerProgress() {
        // The uid is taken while signed in, so server progress can be written for this user after
        // signing out.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        signIn();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        // Local history says three messages and the server says six; which one wins depends on
        // whether a user is signed in at open.
        app.localDB.updateStoryHistory(STORY, 3);
        setProgress(uid, 6);

        // Signed out, the server's progress is not read.
        ActivityController<ChatActivity> controller = open(byId());
        // Only local progress applies while signed out, so three rows show.
        assertEquals(3, shown(controller.get()));
        controller.pause().stop().destroy();

        signIn();
        controller = open(byId());
        ChatActivity activity = controller.get();
        // Signed in, the larger of 3 and 6 applies.
        assertEquals(6, shown(activity));
        // The ad slot at index 4 lies behind the resumed position.
        tapLast(activity);
        assertEquals(7, shown(activity));
        assertNull(ShadowDialog.getLatestDialog());
        // Opened from a notification with nothing beneath, Back goes home.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
        // Destroying the activity saved the new count, 7, to the server.
        assertEquals(7L, (long) read("USERS/" + uid + "/STORY_PROGRESS/" + STORY).getLong("COUNT"));

        // Lowering the server count to 2 does not move the reader back: the larger value, 7, still
        // applies.
        setProgress(uid, 2);
        assertEquals(7, shown(open(byId()).get()));
    }

    /** A story read whole from the server is cached once; the next open reads the cache. */
    @Test
    public void readsTheWholeStoryFromTheCacheOnceCached() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Opening and closing, signed out, fetches the whole story from the server and caches all
        // eight messages, although only the first is shown.
        open(byId()).pause().stop().destroy();
        assertEquals(8, app.localDB.getCachedStoryMessages(STORY).size());
        // Deleting every server message means the next open can only get its messages from the
        // cache.
        for (int id = 1; id <= 8; id++)
            FirebaseFirestore.getInstance().collection("STORY/" + STORY + "/MESSAGES").document("" + id).delete();
        idle(10);

        ChatActivity activity = open(byId()).get();
        // The second message still appears, so it came from the cache, and the cache still holds
        // eight messages after the second open.
        tapLast(activity);
        assertEquals("Hello? Who is this?", lastText(activity));
        assertEquals(8, app.localDB.getCachedStoryMessages(STORY).size());
    }

    /** With ADS_ENABLED false no ad stops the story at its slot. */
    @Test
    public void noAdAtTheSlotWhenAdsAreOff() {
        // Turns off the ads flag in the project data the activity reads before it opens.
        FirebaseFirestore.getInstance().collection("PROJECT_DATA").document("ANDROID")
                .update("ADS_ENABLED", false);
        ChatActivity activity = open(byId()).get();
        // Four taps from one row reveal index 4 and go on to a fifth row with no dialog, where the
        // enabled case stops at the slot.
        for (int tap = 0; tap < 4; tap++)
            tapLast(activity);
        assertEquals(5, shown(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Job 18: the image viewer, the word meanings and the web offer, from their messages. */
    @Test
    public void imageMeaningsAndOfferOpenFromTheirMessages() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Local history at 8 makes the activity show all messages at open, so rows 3, 4 and 6
        // exist.
        app.localDB.updateStoryHistory(STORY, 8);
        ChatActivity activity = open(byId()).get();

        // A long click on the image of row 4 starts MessageDialogActivity, which is then built
        // from that same intent.
        row(activity, 4).findViewById(R.id.image_layout).performLongClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageDialogActivity.class.getName(), image.getComponent().getClassName());
        MessageDialogActivity viewer = Robolectric.buildActivity(MessageDialogActivity.class, image).setup().get();
        ImageView photo = viewer.findViewById(R.id.alert_image);
        // Image decoding runs off the main thread, so each round sleeps 50 ms of real time and
        // then idles the looper for delivery; it gives up after 100 rounds, and the loader must be
        // hidden once the picture is set.
        for (int wait = 0; wait < 100 && photo.getDrawable() == null; wait++) {
            Thread.sleep(50);
            idle(100);
        }
        assertNotNull(photo.getDrawable());
        assertEquals(View.GONE, viewer.findViewById(R.id.loader).getVisibility());

        // A long click on row 3 shows MeaningsDialog under the tag WORD_MEANINGS, with one list
        // row per word meaning.
        row(activity, 3).performLongClick();
        idle(100);
        MeaningsDialog dialog = (MeaningsDialog) activity.getSupportFragmentManager().findFragmentByTag("WORD_MEANINGS");
        RecyclerView meanings = dialog.getView().findViewById(R.id.meaning_list);
        assertEquals(2, meanings.getAdapter().getItemCount());
        View first = meanings.getLayoutManager().findViewByPosition(0);
        assertEquals("ominous", ((TextView) first.findViewById(R.id.word)).getText().toString());
        assertEquals("giving the feeling that something bad will happen", ((TextView) first.findViewById(R.id.meaning)).getText().toString());

        // A click on the message of row 6 opens FinestWebViewActivity with the offer's address in
        // the "url" extra.
        row(activity, 6).findViewById(R.id.message).performClick();
        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("https://example.org/offer", offer.getStringExtra("url"));
    }
}
