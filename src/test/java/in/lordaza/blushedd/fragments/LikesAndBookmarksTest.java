/*
 * Drives the likes and bookmarks tabs of MainActivity under Robolectric. setUp loads StubData and
 * signs in; each test then seeds the same story ids in the local database and under USERS/<uid> in
 * Firestore, opens the tab through the bottom navigation, and reads row titles from the story
 * RecyclerView. Rows are removed by a simulated horizontal drag and brought back with the
 * snackbar's undo action. Local lists are checked right after each step, while server deletions
 * are checked only after the activity is paused. Each UI or Firestore step is followed by an idle
 * of the main looper, so posted work and task callbacks run before the next assertion.
 */
package in.lordaza.blushedd.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import in.lordaza.blushedd.MainActivity;
import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.R;
import in.lordaza.blushedd.StubData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LikesAndBookmarksTest {

    private MyApplication app;
    /**
     * Signed-in uid used to build the USERS/<uid>/<collection> paths in onServer and putOnServer.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        StubData.load();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("?email=reader@example.org", null));
        // Lets the sign-in task complete so getCurrentUser is set before the uid is read.
        idle(10);
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void signOut() {
        // Runs after each test, so the next setUp signs in again from a signed-out state.
        FirebaseAuth.getInstance().signOut();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean onServer(String collection, String storyId) {
        // Reads the document and idles so the task has a result; existence alone is the answer,
        // since putOnServer writes no fields.
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection("USERS/" + uid + "/" + collection).document(storyId).get();
        idle(10);
        return task.getResult().exists();
    }

    private void putOnServer(String collection, String storyId) {
        // Not idled here; the write runs during the idles that follow, such as the one after the
        // activity is set up.
        FirebaseFirestore.getInstance().collection("USERS/" + uid + "/" + collection).document(storyId)
                .set(Collections.emptyMap());
    }

    private static List<String> titles(MainActivity activity) {
        // Only child views attached to the list are read, so the result is the visible rows in
        // layout order, not the adapter's full data.
        RecyclerView list = activity.findViewById(R.id.story_recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /** Drags the row at position from its left edge across most of the list. */
    private static void swipeAway(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.story_recycler);
        View row = list.getLayoutManager().findViewByPosition(position);
        // Touches at the row's vertical middle, which keeps the gesture on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Ten moves of 8% of the list width each, 10 ms apart; with a 1000 px list the finger goes
        // from x 10 through 90, 170 and so on to 810, where the UP event at 110 ms lands.
        for (int step = 1; step <= 10; step++)
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, 10 + step * list.getWidth() * 0.08f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, 10 + list.getWidth() * 0.8f, y, 0));
        // The long idle lets the swipe animation, the removal and the snackbar finish before the
        // caller asserts.
        idle(1000);
    }

    private static void clickUndo(MainActivity activity) {
        // The undo button is the material snackbar's action view, found in the decor view because
        // the snackbar is not inside the tab's own layout.
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle(100);
    }

    private MainActivity openTab(ActivityController<MainActivity> controller, int tab) {
        controller.get().findViewById(tab).performClick();
        idle(500);
        // Returns the same activity instance; the tab switch swaps fragments, not the activity.
        return controller.get();
    }

    /** Gives the tab's fragment a new view, as a return from the back stack does, after its stored stories were dropped. */
    private static void newViewFetchingAgain(MainActivity activity, boolean likes) {
        // coffee_date is removed and re-added in the local lists before the fragment's view is
        // rebuilt, so its row is written again.
        MyApplication app = (MyApplication) activity.getApplication();
        if (likes) {
            app.localDB.removeFromLikes("coffee_date");
            app.localDB.addToLikes("coffee_date");
        } else {
            app.localDB.removeFromBookmarks("coffee_date");
            app.localDB.addToBookmarks("coffee_date");
        }
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.main);
        // Detach then attach, each committed at once, destroys and re-creates the fragment's view
        // without replacing the fragment.
        activity.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        idle(500);
    }

    @Test
    public void likesTabListsCachedOrFetchedStoriesAndRemovesThemWithUndo() {
        // Stories with ad slots: the local DB keeps a row per category and slot.
        app.localDB.addToLikes("midnight_call");
        app.localDB.addToLikes("coffee_date");
        putOnServer("LIKES", "midnight_call");
        putOnServer("LIKES", "coffee_date");
        // setup takes the activity to the resumed state; the idle lets the seeded server writes
        // and the first screen load finish.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        MainActivity activity = openTab(controller, R.id.bottom_nav_likes);
        assertEquals(Arrays.asList("The Midnight Call", "Coffee Date"), titles(activity));
        newViewFetchingAgain(activity, true);
        assertEquals(Arrays.asList("The Midnight Call", "Coffee Date"), titles(activity));
        // Fetched once, the stories are read from the local DB when the tab opens again.
        FirebaseFirestore.getInstance().collection("STORY").document("midnight_call").delete();
        // Going to Home and back makes the likes tab load its list again.
        openTab(controller, R.id.bottom_nav_home);
        openTab(controller, R.id.bottom_nav_likes);
        assertEquals(Arrays.asList("The Midnight Call", "Coffee Date"), titles(activity));

        // Swiping the first row removes midnight_call from the local likes at once, before any
        // server call is checked.
        swipeAway(activity, 0);
        assertEquals(Collections.singletonList("Coffee Date"), titles(activity));
        assertFalse(app.localDB.isLiked("midnight_call"));
        clickUndo(activity);
        assertEquals(Arrays.asList("The Midnight Call", "Coffee Date"), titles(activity));
        assertTrue(app.localDB.isLiked("midnight_call"));
        // The second row is Coffee Date, so removing it leaves only midnight_call in the local
        // likes.
        swipeAway(activity, 1);
        assertEquals(Collections.singletonList("midnight_call"), app.localDB.getLikes());
        // swiped again after its undo: deleted on the server too
        swipeAway(activity, 0);
        assertEquals(Collections.emptyList(), app.localDB.getLikes());

        // Server state is checked only after pausing and idling, the point by which the test
        // expects the swiped likes to be gone from Firestore.
        controller.pause();
        idle(10);
        assertFalse(onServer("LIKES", "midnight_call"));
        assertFalse(onServer("LIKES", "coffee_date"));
    }

    @Test
    public void bookmarksTabShowsTheEmptyViewAfterTheLastSwipeAndItsBrowseButton() {
        app.localDB.addToBookmarks("locked_room");
        app.localDB.addToBookmarks("coffee_date");
        putOnServer("BOOKMARKS", "locked_room");
        putOnServer("BOOKMARKS", "coffee_date");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        MainActivity activity = openTab(controller, R.id.bottom_nav_bookmarks);
        assertEquals(Arrays.asList("The Locked Room", "Coffee Date"), titles(activity));
        newViewFetchingAgain(activity, false);
        assertEquals(Arrays.asList("The Locked Room", "Coffee Date"), titles(activity));
        View emptyView = activity.findViewById(R.id.no_bookmarks);

        // One of two rows removed, so the empty view stays hidden; the undo then brings the row
        // back.
        swipeAway(activity, 1);
        assertEquals(View.GONE, emptyView.getVisibility());
        clickUndo(activity);
        swipeAway(activity, 1);
        // After both rows are removed the empty view shows; the undo that follows restores only
        // the last row swiped, The Locked Room.
        swipeAway(activity, 0);
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertEquals(Collections.emptyList(), app.localDB.getBookmarks());
        clickUndo(activity);
        assertEquals(View.GONE, emptyView.getVisibility());
        assertEquals(Collections.singletonList("The Locked Room"), titles(activity));
        assertTrue(app.localDB.isBookmarked("locked_room"));
        controller.pause();
        idle(10);
        // The restored bookmark must still be on the server after the pause, while the swiped one
        // must be gone.
        assertTrue(onServer("BOOKMARKS", "locked_room"));
        assertFalse(onServer("BOOKMARKS", "coffee_date"));

        activity.findViewById(R.id.browse).performClick();
        // The browse button ends this activity and starts a new MainActivity, taken from the
        // shadow's queue of started activities.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
