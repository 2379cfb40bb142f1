/*
 * Tests StoryAdapter's text helpers and its card behavior. getViewsText shortens counts at each
 * thousand and million threshold, and getDurationText picks the largest time unit passed. The card
 * tests use a real RecyclerView or hand-made view holders inside a Robolectric activity, and check
 * that a tap after a removal opens the right story, that a view count update rebinds the right
 * card, and that a thumbnail loading late does not land on a recycled row.
 */
package in.lordaza.blushedd.adapters;

import static in.lordaza.blushedd.adapters.StoryAdapter.getDurationText;
import static in.lordaza.blushedd.adapters.StoryAdapter.getViewsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.lordaza.blushedd.R;
import in.lordaza.blushedd.models.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryAdapterTest {

    private static Date minutesAgo(long minutes) {
        // One minute is 60000 ms, measured back from the current clock.
        return new Date(System.currentTimeMillis() - minutes * 60000);
    }

    @Test
    public void viewsTextShortensAtEachThreshold() {
        // The three rows below show the switch points: 1000 gives "1.0K" with one decimal, 100000
        // gives "100K" with none, and the millions follow the same pattern.
        assertEquals("999", getViewsText(999));
        assertEquals("1.0K", getViewsText(1000));
        assertEquals("100K", getViewsText(100000));
        assertEquals("1.0M", getViewsText(1000000));
        assertEquals("10M", getViewsText(10000000));
    }

    @Test
    public void durationTextUsesTheLargestUnitPassed() {
        assertEquals("Just now", getDurationText(new Date(System.currentTimeMillis() - 30000)));
        assertEquals("5 minute(s) ago", getDurationText(minutesAgo(5)));
        // 90 minutes shows as 1 hour, so the count is rounded down.
        assertEquals("1 hour(s) ago", getDurationText(minutesAgo(90)));
        assertEquals("27 day(s) ago", getDurationText(minutesAgo(27 * 1440)));
        // a month is 28 days and a year 12 such months (336 days)
        assertEquals("1 month(s) ago", getDurationText(minutesAgo(29 * 1440)));
        // 340 days is past the 336-day year, so it shows as one year.
        assertEquals("1 year(s) ago", getDurationText(minutesAgo(340 * 1440)));
    }

    private static Story story(String name, String language, long daysAgo, String imageUrl) {
        // The extra 60 minutes keeps each card safely inside its day, so 5 days ago shows as "5
        // day(s) ago".
        return new Story("A", "B", name, Arrays.asList("Horror"), "", imageUrl, language,
                minutesAgo(daysAgo * 1440 + 60), 40, 10, "1.0", new ArrayList<>());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void cardTappedAfterARemovalOpensItsOwnStoryAndKeepsItsOwnStats() {
        // The lists are mutable because removeItem takes an entry out of them.
        List<String> ids = new ArrayList<>(Arrays.asList("a", "b", "c"));
        List<Story> stories = new ArrayList<>(Arrays.asList(story("A", "ENGLISH", 2, "file:///no/a.png"),
                story("B", "HINDI", 5, "file:///no/b.png"), story("C", "ENGLISH", 9, "file:///no/c.png")));
        // A real activity hosts the list, so the Intent a tap starts can be read from it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        StoryAdapter adapter = new StoryAdapter(host, ids, stories);
        list.setAdapter(adapter);
        host.setContentView(list);
        idle();

        // swiped away, as in the Likes tab: the later cards move up without a rebind
        adapter.removeItem(0);
        idle();
        // Position 0 now holds story B, and the tap must open "b", not the "a" the card was first
        // bound with.
        list.getLayoutManager().findViewByPosition(0).performClick();
        assertEquals("b", shadowOf(host).getNextStartedActivity().getStringExtra("id"));
        // back from the reader: the tapped story's views are updated and every card rebinds
        adapter.updateStoryViewCount(adapter.getOpenedStoryPosition(), 11);
        idle();
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("B", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The rebound card shows B's own age and language, not A's.
        assertEquals("5 day(s) ago | HINDI", ((TextView) first.findViewById(R.id.stats)).getText().toString());
        assertEquals("11", ((TextView) first.findViewById(R.id.viewsText)).getText().toString());
    }

    @Test
    public void thumbnailLoadedAfterItsRowWasRecycledStaysOffTheNewStory() throws Exception {
        // A's thumbnail is a real image file; B's points to a file that does not exist, so it
        // never loads.
        List<String> ids = Arrays.asList("a", "b");
        List<Story> stories = Arrays.asList(story("A", "ENGLISH", 2, new File("stubs/data/img/comedy.png").getAbsoluteFile().toURI().toString()),
                story("B", "HINDI", 5, "file:///no/b.png"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        StoryAdapter adapter = new StoryAdapter(host, ids, stories);
        StoryAdapter.StoryVH recycled = adapter.onCreateViewHolder(parent, 0);
        StoryAdapter.StoryVH stays = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(stays, 0);
        // scrolled on before A's image arrives: the row now shows B, whose image never loads
        adapter.onBindViewHolder(recycled, 1);
        // Sleeping real time between idles lets the load finish outside the looper's clock; the
        // loop stops once "stays" shows its thumbnail, or after 100 tries of 50 ms (about 5 s).
        for (int i = 0; i < 100 && stays.thumbnailRoot.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
        assertEquals(View.VISIBLE, stays.thumbnailRoot.getVisibility());
        // A's image, arriving after the row was rebound to B, must not be set on it.
        assertEquals(View.GONE, recycled.thumbnailRoot.getVisibility());
        assertNull(recycled.thumbnail.getDrawable());
        // a row that shows A's cached image, rebound to B, hides it
        adapter.onBindViewHolder(stays, 1);
        assertEquals(View.GONE, stays.thumbnailRoot.getVisibility());
    }
}
