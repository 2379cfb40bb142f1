/*
 * Checks that UserDataSynchronizer.sync merges the local database, shared preferences and the
 * Firestore user document both ways for a signed-in account. signIn runs before every test and
 * stores the current user's document in user, which every seeding write and read goes through.
 * Each test seeds both sides, calls the sync helper, and then checks both sides. sync records
 * every listener callback in reported, so a test can see which language, or FAILED, came back.
 * Work is finished by idling the Robolectric main looper, which is why read idles before it takes
 * the task's result.
 */
package in.lordaza.blushedd.firebase;

import static in.lordaza.blushedd.StubData.ids;
import static in.lordaza.blushedd.StubData.sorted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.sharedPrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The merge of local and server data when a user signs in. */
@RunWith(RobolectricTestRunner.class)
public class UserDataSynchronizerTest {

    /**
     * The application whose localDB and user fields sync merges; tests read and write local state
     * through it.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Listener results in call order; a single sync is expected to add exactly one entry, the
     * language on success or FAILED on failure.
     */
    private final List<String> reported = new ArrayList<>();
    /**
     * Set in signIn to USERS/<uid> of the signed-in account; all server seeding and checks in the
     * tests go under it.
     */
    private DocumentReference user;

    @Before
    public void signIn() {
        FirebaseFirestore.reset();
        // The credential is built from the ID token of the account returned for an intent carrying
        // an email extra; that same email later shows up as the user document's EMAIL.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(GoogleSignIn
                .getSignedInAccountFromIntent(new Intent().putExtra("email", "reader@example.com")).getResult().getIdToken(), null));
        // Sign-in completes through looper callbacks, so the idle has to run before getCurrentUser
        // is read on the next line.
        idle();
        user = FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void mergesLikesBookmarksHistoryQuizzesReadStoriesAndFields() {
        // Local and server data overlap in both_like and both_story, so the assertions can tell
        // the union from either side alone and show which count wins on a clash.
        app.localDB.addToLikes("local_like");
        app.localDB.addToLikes("both_like");
        app.localDB.addToBookmarks("local_mark");
        app.localDB.updateStoryHistory("local_story", 3);
        app.localDB.updateStoryHistory("both_story", 2);
        empty(user.collection("LIKES").document("both_like"));
        empty(user.collection("LIKES").document("server_like"));
        empty(user.collection("BOOKMARKS").document("server_mark"));
        // Server count 9 against local count 2 for both_story; after sync both sides are expected
        // to hold 2.
        user.collection("STORY_PROGRESS").document("both_story").set(count(9));
        user.collection("STORY_PROGRESS").document("server_story").set(count(5));
        // A three-entry SCORES list and one half-marked question; after sync sharedPrefManager is
        // expected to report progress 3 and proceed true for quiz 7.
        Map<String, Object> quiz = new HashMap<>();
        quiz.put("QUIZ_ID", "7");
        quiz.put("SCORES", Arrays.asList(4L, 2L, -1L));
        quiz.put("HALF_MARKS", Collections.singletonList("question_2"));
        user.collection("QUIZ").document("7").set(quiz);
        // A read story whose title is kept in STORY/night_bus; sync is expected to store the id in
        // the ReadStoryID set and map it to its title in ReadStoryName.
        empty(user.collection("READ_STORIES").document("night_bus"));
        Map<String, Object> story = new HashMap<>();
        story.put("STORY_NAME", "Night Bus");
        FirebaseFirestore.getInstance().collection("STORY").document("night_bus").set(story);
        // The user document has no EMAIL, so sync must add the missing fields without dropping
        // QUIZ_COINS or NAME.
        Map<String, Object> fields = new HashMap<>();
        fields.put("QUIZ_COINS", 20L);
        fields.put("NAME", "Reader");
        user.set(fields);

        sync("HIN-GLISH");

        // Each list is checked locally and on the server, because the merge writes in both
        // directions.
        assertEquals(Arrays.asList("both_like", "local_like", "server_like"), sorted(app.localDB.getLikes()));
        assertEquals(Arrays.asList("both_like", "local_like", "server_like"), ids(user.collection("LIKES")));
        assertEquals(Arrays.asList("local_mark", "server_mark"), sorted(app.localDB.getBookmarks()));
        assertEquals(Arrays.asList("local_mark", "server_mark"), ids(user.collection("BOOKMARKS")));
        // a story read on both sides keeps the local count, on the server too
        Map<String, Integer> history = app.localDB.getStoryHistory();
        assertEquals(3, (int) history.get("local_story"));
        assertEquals(2, (int) history.get("both_story"));
        assertEquals(5, (int) history.get("server_story"));
        assertEquals(2L, read(user.collection("STORY_PROGRESS").document("both_story")).get("COUNT"));
        assertEquals(3L, read(user.collection("STORY_PROGRESS").document("local_story")).get("COUNT"));

        sharedPrefManager shared = new sharedPrefManager(app);
        assertEquals(3, shared.getQuizProgress("7"));
        assertTrue(shared.getQuizProceed("7"));
        assertTrue(shared.getQuestionHalfMarks("question_2"));
        assertTrue(app.getSharedPreferences("ReadStoryID", Context.MODE_PRIVATE).getStringSet("storyIDs", null).contains("night_bus"));
        assertEquals("Night Bus", app.getSharedPreferences("ReadStoryName", Context.MODE_PRIVATE).getString("night_bus", null));

        DocumentSnapshot account = read(user);
        assertEquals("reader@example.com", account.getString("EMAIL"));
        // a user document without EMAIL keeps its other fields
        assertEquals("Reader", account.getString("NAME"));
        assertEquals("NONE", account.getString("REFERRER"));
        // getDouble reads the stored whole number as a double; the zero delta demands an exact
        // match, here 20 and 0.
        assertEquals(20.0, account.getDouble("QUIZ_COINS"), 0);
        assertEquals(0.0, account.getDouble("SHARE_COINS"), 0);
        assertEquals(false, account.getBoolean("MONEY_REQUESTED"));
        assertEquals("HIN-GLISH", account.getString("PREFERRED_LANGUAGE"));
        // no language on the server: the local one is reported, and HIN-GLISH is uploaded
        assertEquals(Collections.singletonList("HIN-GLISH"), reported);
        assertEquals(Collections.singletonList("HIN-GLISH"), ids(user.collection("PREFERRED_LANGUAGES")));
    }

    @Test
    public void aLanguageOnTheServerIsReportedInsteadOfTheLocalOne() {
        empty(user.collection("PREFERRED_LANGUAGES").document("ENGLISH"));

        sync("HIN-GLISH");

        assertEquals(Collections.singletonList("ENGLISH"), reported);
        assertFalse(read(user.collection("PREFERRED_LANGUAGES").document("HIN-GLISH")).exists());
    }

    @Test
    public void aFailedReadOfTheUserDocumentIsReportedAsAFailure() {
        // With the network off, the read of the user document fails, and exactly one onFailure is
        // expected.
        FirebaseFirestore.getInstance().disableNetwork();

        sync("HIN-GLISH");

        assertEquals(Collections.singletonList("FAILED"), reported);
    }

    /**
     * Sets and saves the language locally before calling sync, so the local state matches the
     * language passed in.
     */
    private void sync(String language) {
        app.user.setPREFERRED_LANGUAGE(language);
        app.saveUserData();
        // The listener is attached before idle runs the queued Firestore work, so the callback is
        // delivered during the idle below.
        new UserDataSynchronizer().sync(app, FirebaseAuth.getInstance().getCurrentUser(), language)
                .addOnCompletedLoadedListener(new UserDataSynchronizer.OnCompletedLoadedListener() {
                    @Override
                    public void onSuccess(String userLanguage) {
                        reported.add(userLanguage);
                    }

                    @Override
                    public void onFailure() {
                        reported.add("FAILED");
                    }
                });
        idle();
    }

    private static void idle() {
        // Advances the main looper clock by one second, running every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void empty(DocumentReference document) {
        // Writes a document with no fields; only its id matters to the merge checks.
        document.set(new HashMap<String, Object>());
    }

    private static Map<String, Object> count(long count) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("COUNT", count);
        return fields;
    }

    private static DocumentSnapshot read(DocumentReference document) {
        // Task.getResult throws while the task is still pending, so the idle between get and
        // getResult is required.
        Task<DocumentSnapshot> read = document.get();
        idle();
        return read.getResult();
    }
}
