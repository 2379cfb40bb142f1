/*
 * Exercises LocalDBHelper through round trips on the Robolectric application: reading history,
 * likes with their stored stories, bookmarks with theirs, a per-story message cache and
 * categories. One helper builds every Story with the same upload date, categories and counts, so
 * reads can be compared field by field with what was written. The tests pin down how single adds,
 * removals and bulk saves change what later reads return, including when stored story rows are
 * dropped and how empty or null values read back.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import in.lordaza.blushedd.models.Category;
import in.lordaza.blushedd.models.Message;
import in.lordaza.blushedd.models.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalDBHelperTest {

    /**
     * Built on the application context; JUnit makes a new test instance, and so a new helper, for
     * each test, and every test starts from empty reads.
     */
    private final LocalDBHelper db = new LocalDBHelper(RuntimeEnvironment.getApplication());

    /**
     * Date equality is exact to the millisecond, so the round trips below show the stored upload
     * date keeps the full time, 14:30 included.
     */
    private static final Date UPLOADED = new GregorianCalendar(2019, Calendar.OCTOBER, 5, 14, 30).getTime();

    /**
     * Builds each test Story with message count 3 and views 42, the values the liked-story checks
     * read back.
     */
    private static Story story(String name, ArrayList<Integer> adsLocation) {
        return new Story("Anya", "Dev", name, Arrays.asList("Romance", "Comedy"), "A date.", "file:x.png",
                "ENGLISH", UPLOADED, 3, 42, "1.0", adsLocation);
    }

    @Test
    public void readingHistoryKeepsOneCountPerStory() {
        // An unknown id and a null id both read as count 0.
        assertEquals(0, db.getStoryHistory("coffee_date"));
        assertEquals(0, db.getStoryHistory((String) null));
        db.updateStoryHistory("coffee_date", 2);
        // A second update replaces the count rather than adding to it, so the result is 3, not 5.
        db.updateStoryHistory("coffee_date", 3);
        db.updateStoryHistory("exam_ki_raat", 0);
        assertEquals(3, db.getStoryHistory("coffee_date"));
        // Stories at count 0 are left out of the whole history.
        assertEquals(Collections.singletonMap("coffee_date", 3), db.getStoryHistory());

        Map<String, Integer> fromServer = new HashMap<>();
        fromServer.put("locked_room", 1);
        // The bulk save replaces the whole history, so coffee_date is gone and only locked_room
        // remains.
        db.discardAndSaveStoryHistory(fromServer);
        assertEquals(fromServer, db.getStoryHistory());
    }

    @Test
    public void likedStoriesReadBackWithTheirDateCategoriesAndAdSlots() {
        db.addToLikes("coffee_date");
        db.addToLikes("exam_ki_raat");
        assertTrue(db.isLiked("coffee_date"));
        db.addToLikedStories("coffee_date", story("Coffee Date", new ArrayList<>(Collections.singletonList(2))));
        db.addToLikedStories("exam_ki_raat", story("Exam Ki Raat", null));

        // Liked stories come back in the order they were added, coffee_date first.
        List<Story> liked = db.getLikedStories();
        assertEquals(2, liked.size());
        Story coffee = liked.get(0);
        assertEquals("Coffee Date", coffee.getSTORY_NAME());
        assertEquals(UPLOADED, coffee.getUPLOAD_DATE());
        assertEquals(Arrays.asList("Romance", "Comedy"), coffee.getSTORY_CATEGORIES());
        assertEquals(Arrays.asList(2, 2), coffee.getADS_LOCATION());
        assertEquals(3, coffee.getMESSAGE_COUNT());
        assertEquals(42, coffee.getVIEWS());
        assertEquals(UPLOADED, liked.get(1).getUPLOAD_DATE());
        assertEquals(Arrays.asList("Romance", "Comedy"), liked.get(1).getSTORY_CATEGORIES());

        // Any change to the likes drops the stored stories.
        db.removeFromLikes("exam_ki_raat");
        assertFalse(db.isLiked("exam_ki_raat"));
        // Removing one like empties the stored liked stories for both ids, not only the removed
        // one.
        assertEquals(0, db.getLikedStories().size());
        // A bulk save of likes keeps the order of the given list.
        db.discardAndSaveLikes(Arrays.asList("locked_room", "midnight_call"));
        assertEquals(Arrays.asList("locked_room", "midnight_call"), db.getLikes());
    }

    @Test
    public void placeholderBookmarksNeverStay() {
        db.addToBookmarks("coffee_date");
        // The second id is not kept: the read lists only coffee_date.
        db.addToBookmarks("HIN-GLISH");
        assertEquals(Collections.singletonList("coffee_date"), db.getBookmarks());
        db.addToBookmarkStories("coffee_date", story("Coffee Date", null));
        assertEquals(UPLOADED, db.getBookmarkStories().get(0).getUPLOAD_DATE());

        // A bulk save drops the stored stories and keeps placeholders until the next bookmark call.
        db.discardAndSaveBookmarks(Arrays.asList("yzFxYyULUapii8lQOzTx", "locked_room"));
        // The first read after the bulk save still lists both ids; the isBookmarked call between
        // the reads is what removes the first id from the next one.
        assertEquals(Arrays.asList("yzFxYyULUapii8lQOzTx", "locked_room"), db.getBookmarks());
        assertTrue(db.isBookmarked("locked_room"));
        assertEquals(Collections.singletonList("locked_room"), db.getBookmarks());
        assertEquals(0, db.getBookmarkStories().size());
        db.removeFromBookmarks("locked_room");
        assertFalse(db.isBookmarked("locked_room"));
    }

    @Test
    public void messageCacheKeepsEachStoryApart() {
        assertEquals(0, db.getCachedStoryMessages("coffee_date").size());
        // The word meanings text is stored and returned as given, and the second message's null
        // meanings read back as an empty string.
        db.cacheStoryMessages("coffee_date", Arrays.asList(
                new Message(0, "Hi <b>Dev</b>", "TEXT", 1, "date~a meeting`"),
                new Message(2, "file:img.png", "IMAGE", 2, (String) null)));
        // The cache is keyed by story id, so this write leaves coffee_date's two messages
        // untouched.
        db.cacheStoryMessages("locked_room", Collections.singletonList(new Message(1, "Locked", "TEXT", 1, "")));

        List<Message> cached = db.getCachedStoryMessages("coffee_date");
        assertEquals(2, cached.size());
        assertEquals(0, cached.get(0).getMESSAGE_TYPE());
        assertEquals("Hi <b>Dev</b>", cached.get(0).getCONTENT());
        assertEquals("TEXT", cached.get(0).getCONTENT_TYPE());
        assertEquals("date~a meeting`", cached.get(0).getWORD_MEANINGS());
        assertEquals(2, cached.get(1).getMESSAGE_TYPE());
        assertEquals("IMAGE", cached.get(1).getCONTENT_TYPE());
        assertEquals("", cached.get(1).getWORD_MEANINGS());
        assertEquals("Locked", db.getCachedStoryMessages("locked_room").get(0).getCONTENT());
    }

    @Test
    public void categoriesAreReplacedAsAWhole() {
        Category comedy = new Category("file:comedy.png");
        Category horror = new Category("file:horror.png");
        db.addAllCategories(Collections.singletonList("Romance"), Collections.singletonList(comedy));
        // The second call replaces the first list, so Romance is gone; names and image URLs are
        // read back as parallel lists in the order given.
        db.addAllCategories(Arrays.asList("Comedy", "Horror"), Arrays.asList(comedy, horror));
        assertEquals(Arrays.asList("Comedy", "Horror"), db.getCategoryNames());
        assertEquals(Arrays.asList("file:comedy.png", "file:horror.png"), db.getCategoryImageURL());
        db.deleteAllCategories();
        assertEquals(0, db.getCategoryNames().size());
    }
}
