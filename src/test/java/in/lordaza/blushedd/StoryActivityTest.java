/*
 * Tests the story list screen for one category. Stories come from the STORY collection: only those
 * with the category and a supported minimum version are shown, most viewed first, and further
 * narrowed by a chosen language. Read progress comes from the local history, and the ad banner
 * from ADS_ENABLED in PROJECT_DATA/ANDROID. putStory and putHorrorStories fill the store,
 * openCategory opens the screen and lets its reads finish, titles reads the visible rows, and
 * chooseLanguage drives the menu dialog. Each test starts with an empty store and no signed-in
 * user.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest {

    /**
     * The activity reads and writes state on this application object (localDB, shared, user,
     * areAdsEnabled), so the tests check it directly.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final FirebaseFirestore store = FirebaseFirestore.getInstance();

    @Before
    public void emptyStore() {
        FirebaseFirestore.reset();
        // Signing out keeps each test anonymous unless it signs in itself, as the language test
        // does.
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Every story gets MESSAGE_COUNT 40, which becomes the maximum of a row's progress bar, and a
     * one-item category list.
     */
    private void putStory(String id, String name, long views, String language, String minimumVersion, String category) {
        Map<String, Object> story = new HashMap<>();
        story.put("STORY_NAME", name);
        story.put("VIEWS", views);
        story.put("LANGUAGE", language);
        story.put("MINIMUM_SUPPORTED_VERSION", minimumVersion);
        story.put("STORY_CATEGORIES", Arrays.asList(category));
        story.put("UPLOAD_DATE", new Date());
        story.put("MESSAGE_COUNT", 40L);
        store.collection("STORY").document(id).set(story);
    }

    /**
     * With Horror opened, "new" is dropped because it needs version 3.0 and "funny" because it is
     * Comedy, leaving Loud House (500 views) above Quiet House (10).
     */
    private void putHorrorStories() {
        putStory("quiet", "Quiet House", 10, "ENGLISH", "2.0", "Horror");
        putStory("loud", "Loud House", 500, "HIN-GLISH", "2.4", "Horror");
        putStory("new", "New House", 900, "ENGLISH", "3.0", "Horror");
        putStory("funny", "Funny Bone", 9999, "ENGLISH", "2.0", "Comedy");
    }

    private static StoryActivity openCategory(String category) {
        StoryActivity list = Robolectric.buildActivity(StoryActivity.class,
                new Intent().putExtra("category", category)).setup().get();
        // Idling lets the store queries complete and the adapter lay out its rows before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static List<String> titles(StoryActivity list) {
        RecyclerView rows = list.findViewById(R.id.story_recycler);
        List<String> titles = new ArrayList<>();
        // The isShown check makes a hidden list count as empty, so the no-data cases return an
        // empty list instead of stale rows.
        for (int i = 0; rows.isShown() && i < rows.getChildCount(); i++)
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static void chooseLanguage(StoryActivity list, int choice) {
        // Opens the language dialog from the toolbar menu; the caller passes the view id of the
        // choice to tap.
        shadowOf(list).clickMenuItem(R.id.language_button);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storyListShowsTheCategoryMostViewedFirstWithProgressBannerAndPullToRefresh() throws Exception {
        // ADS_ENABLED true is what makes the banner visible at the end of this test.
        store.collection("PROJECT_DATA").document("ANDROID").set(Collections.singletonMap("ADS_ENABLED", true));
        putHorrorStories();
        // Records 12 messages read in "quiet", so its bar shows 12 of its MESSAGE_COUNT of 40.
        app.localDB.updateStoryHistory("quiet", 12);
        StoryActivity list = openCategory("Horror");
        assertEquals("Horror", ((TextView) list.findViewById(R.id.toolbar1Title)).getText().toString());
        assertEquals(Arrays.asList("Loud House", "Quiet House"), titles(list));
        RecyclerView rows = list.findViewById(R.id.story_recycler);
        // Loud House has no read history, so its progress bar is hidden rather than shown at zero.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.progress).getVisibility());
        ProgressBar read = rows.getChildAt(1).findViewById(R.id.progress);
        assertEquals(View.VISIBLE, read.getVisibility());
        assertEquals(12, read.getProgress());
        assertEquals(40, read.getMax());
        assertEquals(View.VISIBLE, list.findViewById(R.id.ad_banner).getVisibility());

        // Added after the list opened, this story shows up only after a refresh, and its 50 views
        // place it between 500 and 10.
        putStory("late", "Late House", 50, "ENGLISH", "2.0", "Horror");
        CategoryFragmentTest.pullToRefresh(list.findViewById(R.id.swipe));
        assertEquals(Arrays.asList("Loud House", "Late House", "Quiet House"), titles(list));
    }

    @Test
    public void languageFilterIsKeptInPreferencesAndOnTheUserDocumentAndCleared() {
        // Signs in so the user has a uid, and its USERS document can be checked after the language
        // changes.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("?email=reader@example.com", null));
        shadowOf(Looper.getMainLooper()).idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // "none" is the value that means no language filter, the same value clearing the choice
        // writes back below.
        store.collection("USERS").document(uid).set(Collections.singletonMap("PREFERRED_LANGUAGE", "none"));
        // Marks the session as logged in in the shared preferences; this test expects the choice
        // to reach the user document as well.
        app.shared.setloggedIn(app, "in");
        store.collection("PROJECT_DATA").document("ANDROID").set(Collections.singletonMap("ADS_ENABLED", false));
        // One LANGUAGE document is added for each language the stories use.
        store.collection("LANGUAGE").document("ENGLISH").set(new HashMap<String, Object>());
        store.collection("LANGUAGE").document("HIN-GLISH").set(new HashMap<String, Object>());
        putHorrorStories();
        StoryActivity list = openCategory("Horror");

        // Choosing English keeps only Quiet House: Loud House is HIN-GLISH and New House needs
        // version 3.0.
        chooseLanguage(list, R.id.eng);
        assertEquals("ENGLISH set as preferred language!", ShadowToast.getTextOfLatestToast());
        assertEquals("ENGLISH", app.shared.getLanguage());
        assertEquals("ENGLISH", app.user.getPREFERRED_LANGUAGE());
        assertEquals(Arrays.asList("Quiet House"), titles(list));
        assertEquals("ENGLISH", userLanguage(uid));

        // Clearing stores "none" in both the preferences and the user document, and both Horror
        // stories come back.
        chooseLanguage(list, R.id.clear_choice);
        assertEquals("none", app.shared.getLanguage());
        assertEquals("none", userLanguage(uid));
        assertEquals(Arrays.asList("Loud House", "Quiet House"), titles(list));
        // ADS_ENABLED false: no banner
        assertEquals("NO", app.areAdsEnabled);
        assertEquals(View.GONE, list.findViewById(R.id.ad_banner).getVisibility());
    }

    @Test
    public void storiesNeedingATwoDigitMinorVersionOrWithoutAVersionAreLeftOut() {
        // "2.10" is left out even though it is a two-part version like the supported ones, and a
        // story with no version is left out as well.
        putStory("quiet", "Quiet House", 10, "ENGLISH", "2.0", "Horror");
        putStory("tenth", "Tenth House", 700, "ENGLISH", "2.10", "Horror");
        putStory("blank", "Blank House", 800, "ENGLISH", null, "Horror");
        assertEquals(Arrays.asList("Quiet House"), titles(openCategory("Horror")));
        // The same stories must be left out when a language filter is active.
        app.shared.saveLanguage(app, "ENGLISH");
        assertEquals(Arrays.asList("Quiet House"), titles(openCategory("Horror")));
    }

    private String userLanguage(String uid) {
        // Reads the user document back through the store; idling completes the task before its
        // result is taken.
        Task<DocumentSnapshot> read = store.collection("USERS").document(uid).get();
        shadowOf(Looper.getMainLooper()).idle();
        return read.getResult().getString("PREFERRED_LANGUAGE");
    }

    @Test
    public void storyListShowsNoDataWhenNothingIsFoundOrEveryStoryNeedsANewerApp() {
        putHorrorStories();
        // No Romance story exists, so the no-data view is shown.
        assertEquals(View.VISIBLE, openCategory("Romance").findViewById(R.id.no_data).getVisibility());
        // no PROJECT_DATA document: no ads
        assertEquals("NO", app.areAdsEnabled);
        // with a language chosen only its stories count: the English one left needs a newer app
        store.collection("STORY").document("quiet").delete();
        // With "quiet" deleted, the only English Horror story left is "new", which needs 3.0, so
        // no data is shown even though a HIN-GLISH Horror story exists.
        app.shared.saveLanguage(app, "ENGLISH");
        assertEquals(View.VISIBLE, openCategory("Horror").findViewById(R.id.no_data).getVisibility());
    }
}
