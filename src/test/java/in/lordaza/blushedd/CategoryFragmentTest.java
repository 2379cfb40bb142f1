/*
 * Robolectric tests of MainActivity's home tab: each test seeds STORY and STORY_CATEGORY
 * documents, builds the activity and runs the main looper so the store callbacks arrive. The tests
 * then check the cards, the search box, offline handling and pull-to-refresh, and which activity
 * each tap starts.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {

    /**
     * Each test starts with an empty store and no signed-in user.
     */
    @Before
    public void emptyStore() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * uploadDay counts whole days since the epoch, so a larger day is newer. minimumVersion is
     * compared with the app's version 2.4, so a "2.5" story is never picked.
     */
    private static void putStory(String id, String name, long uploadDay, long views, String minimumVersion) {
        Map<String, Object> story = new HashMap<>();
        story.put("STORY_NAME", name);
        story.put("UPLOAD_DATE", new Date(uploadDay * 86400000L));
        story.put("VIEWS", views);
        story.put("MINIMUM_SUPPORTED_VERSION", minimumVersion);
        story.put("STORY_CATEGORIES", Arrays.asList("Horror"));
        FirebaseFirestore.getInstance().collection("STORY").document(id).set(story);
    }

    private static void putCategory(String name) {
        FirebaseFirestore.getInstance().collection("STORY_CATEGORY").document(name)
                .set(Collections.singletonMap("IMAGE_URL", "file:///no/" + name + ".png"));
    }

    /**
     * Runs main-looper tasks due within one second, letting store callbacks and short delayed
     * posts finish.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Takes the next started activity's intent, in start order, and checks which class it targets.
     */
    private static Intent nextStarted(Class<?> activity) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String[] categoryCards(MainActivity main) {
        LinearLayout cards = main.findViewById(R.id.cat_root);
        String[] titles = new String[cards.getChildCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = ((TextView) cards.getChildAt(i).findViewById(R.id.title)).getText().toString();
        return titles;
    }

    /**
     * What a finished pull does: the layout calls the listener the screen set on it (Robolectric
     * draws no frames, so the spinner animation that ends the gesture never ends by itself).
     */
    static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // The listener is private, so it is read through reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    @Test
    public void homeTabShowsCardsSearchesAndOpensTheStoryListOrTheReader() {
        // "future" is newest and most viewed but needs version 2.5, so the new arrival is "Fresh
        // Tale" (day 200 over 100) and the most viewed is "Old Tale" (900 views over 10).
        putStory("fresh", "Fresh Tale", 200, 10, "2.4");
        putStory("old", "Old Tale", 100, 900, "2.0");
        putStory("future", "Future Tale", 300, 5000, "2.5");
        putCategory("Horror");
        putCategory("Romance");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("Fresh Tale", text(main, R.id.new_arrival_title));
        assertEquals("Old Tale", text(main, R.id.most_viewed_title));
        assertEquals(Arrays.asList("Horror", "Romance"), Arrays.asList(categoryCards(main)));
        // Categories are also kept in the local database, in the same order as the cards.
        assertEquals(Arrays.asList("Horror", "Romance"), ((MyApplication) main.getApplication()).localDB.getCategoryNames());
        // the same fragment given a new view: its first card hides the page shimmer again
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.main);
        main.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        idle();
        assertEquals(View.GONE, home.getView().findViewById(R.id.shimmer).getVisibility());
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.cat_title).getVisibility());

        main.findViewById(R.id.search).performClick();
        AutoCompleteTextView search = main.findViewById(R.id.search_et);
        assertEquals(2, search.getAdapter().getCount());
        // "Rom" leaves only Romance in the drop-down.
        search.setText("Rom");
        idle();
        // a tap on the first row of the filtered drop-down, the only suggestion left
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Romance", nextStarted(StoryActivity.class).getStringExtra("category"));
        // Picking a suggestion hides the search bar.
        assertEquals(View.GONE, main.findViewById(R.id.search_bar).getVisibility());
        main.findViewById(R.id.search).performClick();
        search.setText("Zombie");
        assertEquals(View.VISIBLE, main.findViewById(R.id.nothing_found).getVisibility());
        search.setText("Hor");
        assertEquals(View.GONE, main.findViewById(R.id.nothing_found).getVisibility());

        ((LinearLayout) main.findViewById(R.id.cat_root)).getChildAt(0).performClick();
        assertEquals("Horror", nextStarted(StoryActivity.class).getStringExtra("category"));
        // Tapping a story card opens the reader with that story's id.
        main.findViewById(R.id.new_arrival_shimmer).performClick();
        assertEquals("fresh", nextStarted(ChatActivity.class).getStringExtra("id"));
        main.findViewById(R.id.most_viewed_shimmer).performClick();
        assertEquals("old", nextStarted(ChatActivity.class).getStringExtra("id"));
    }

    @Test
    public void homeTabOfflineThenPulledKeepsCategoriesInLocalDbUntilPulledAgain() throws Exception {
        putStory("future", "Future Tale", 300, 5000, "2.5");
        putCategory("Horror");
        // Offline start: the offline view shows and no category cards are built.
        SplashActivityTest.setOnline(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.offline).getVisibility());
        assertEquals(0, categoryCards(main).length);

        SplashActivityTest.setOnline(true);
        pullToRefresh(main.findViewById(R.id.swipe));
        assertEquals(View.GONE, main.findViewById(R.id.offline).getVisibility());
        assertEquals(Arrays.asList("Horror"), Arrays.asList(categoryCards(main)));
        // only a story needing a newer app: no new-arrival or most-viewed card
        assertEquals(View.GONE, main.findViewById(R.id.new_arrival_root).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.most_viewed_root).getVisibility());

        // A category added after the pull appears neither after a tab round trip nor before
        // another pull, because the tab rebuilds from the local database.
        putCategory("Romance");
        BottomNavigationView tabs = main.findViewById(R.id.bottomNavigationView);
        tabs.setSelectedItemId(R.id.bottom_nav_likes);
        idle();
        tabs.setSelectedItemId(R.id.bottom_nav_home);
        idle();
        assertEquals(Arrays.asList("Horror"), Arrays.asList(categoryCards(main)));
        pullToRefresh(main.findViewById(R.id.swipe));
        assertEquals(Arrays.asList("Horror", "Romance"), Arrays.asList(categoryCards(main)));
        assertTrue(main.findViewById(R.id.cat_title).isShown());
    }
}
