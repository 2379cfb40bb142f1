/*
 * Robolectric tests that deliver Firebase data messages to FCMService, then check the notification
 * it posts and follow the intents its tap carries through MainActivity. They check the
 * notification's title, text and channel, and the target and extras of its tap intent. push builds
 * the data map from key/value pairs and calls onMessageReceived on a new service. posted waits for
 * exactly one notification, then cancels all, so the next push in the same test starts from none.
 * Images load from a local file URL off the main thread, so waitForNotification polls with real
 * sleeps while idling the looper.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 14: push messages (FCMService) and MainActivity's handling of what their taps open. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * A file URL to a PNG under the stubs directory, resolved against the working directory, so
     * image loads need no network.
     */
    private static final String IMAGE = "file://" + new File("stubs/data/img/blue.png").getAbsolutePath();

    @Before
    public void emptyStoreSignedOut() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void storyPushTapOpensTheStoryThroughSplashAndHome() throws Exception {
        FirebaseFirestore.getInstance().collection("STORY").document("s1")
                .set(Collections.singletonMap("STORY_NAME", "The Call"));
        // The STORY push names s1, whose STORY_NAME, The Call, is expected in the notification
        // text.
        push("type", "STORY", "storyID", "s1", "imageUrl", IMAGE);
        Notification notification = posted();
        assertEquals("Read this exciting story!!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The Call. Tap to read now.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap goes to MainActivity first, which is then expected to start ChatActivity with
        // the story id.
        Intent home = follow(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        Intent reader = follow(home);
        assertEquals(ChatActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("s1", reader.getStringExtra("id"));
    }

    @Test
    public void newStoryPushWithItsImageOpensTheReader() {
        // NEW_STORY carries its id under storyId, while STORY uses storyID.
        push("type", "NEW_STORY", "name", "Fresh", "description", "Just out", "storyId", "s9", "imageUrl", IMAGE);
        Notification notification = posted();
        // the rounded picture reposts it; let that land within this test
        waitForNotification();
        assertEquals("newStory", notification.getChannelId());
        // Unlike STORY, this tap targets ChatActivity directly.
        Intent reader = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("s9", reader.getStringExtra("id"));
    }

    @Test
    public void customPushOpensItsStoryElseItsCategoryElseHomeWithItsLanding() {
        // Without a story or category, the tap opens MainActivity carrying the landing extra.
        push("type", "CUSTOM_NOTIF", "title", "Quiz time", "detail", "Win coins", "landing", "Quiz Page", "priority", "High");
        Notification notification = posted();
        assertEquals("Quiz time", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Win coins", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("newStory", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Quiz Page", tap.getStringExtra("landing"));

        // With a category but no storyID, the tap opens StoryActivity for that category.
        push("type", "CUSTOM_NOTIF", "title", "Scary", "category", "Horror", "landing", "none");
        tap = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(StoryActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Horror", tap.getStringExtra("category"));

        // With a storyID as well, the story wins over the category and the channel becomes Story.
        push("type", "CUSTOM_NOTIF", "title", "Read", "category", "Horror", "storyID", "s2", "landing", "none");
        notification = posted();
        assertEquals("Story", notification.getChannelId());
        tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("s2", tap.getStringExtra("id"));
    }

    @Test
    public void unknownTypeMissingStoryAndNewStoryWithoutImagePostNothing() {
        // Four pushes that are expected to post nothing: an unknown type, a STORY whose document
        // does not exist, a STORY without storyID, and a NEW_STORY with an empty imageUrl.
        push("type", "SOMETHING_ELSE");
        push("type", "STORY", "storyID", "gone", "imageUrl", IMAGE);
        push("type", "STORY", "imageUrl", IMAGE);
        push("type", "NEW_STORY", "name", "Fresh", "storyId", "s9", "imageUrl", "");
        // One wait covers all four pushes, since any late image load would post within it.
        waitForNotification();
        assertEquals(0, notifications().size());
    }

    @Test
    public void landingsSelectTheirTabAndTheQuizOpensOnlyForASignedInUser() throws Exception {
        // Each landing selects a bottom tab; the quiz landing without a signed-in user gives the
        // account tab.
        assertEquals(R.id.bottom_nav_my_account, selectedTab(MainActivity.LANDING_ACCOUNT));
        assertEquals(R.id.bottom_nav_bookmarks, selectedTab(MainActivity.LANDING_BOOKMARKS));
        assertEquals(R.id.bottom_nav_home, selectedTab(MainActivity.LANDING_CATEGORIES));
        assertEquals(R.id.bottom_nav_likes, selectedTab(MainActivity.LANDING_FAVOURITES));
        assertEquals(R.id.bottom_nav_my_account, selectedTab(MainActivity.LANDING_QUIZ));

        // Once signed in, the quiz landing with fromNotification set is expected to start
        // QuizActivity.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("signin://google?email=push@example.com", null));
        idle();
        Intent started = follow(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("landing", MainActivity.LANDING_QUIZ).putExtra("fromNotification", true));
        assertEquals(QuizActivity.class.getName(), started.getComponent().getClassName());
    }

    private static int selectedTab(String landing) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("landing", landing);
        // A new MainActivity per landing, so an earlier selection cannot carry over.
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getSelectedItemId();
    }

    /** Starts the activity the intent names, as a tap does, and returns the intent it starts next. */
    private static Intent follow(Intent intent) throws ClassNotFoundException {
        // Class.forName on the component name lets one helper start MainActivity or any other
        // activity the intent names.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Five seconds of simulated looper time lets posted and delayed work, such as Firestore
        // callbacks, run before the next started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Delivers a data message as the messaging service does. */
    private static void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read in pairs, key then value; an odd count would throw on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        // A newly created service instance handles each message.
        Robolectric.buildService(FCMService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        idle();
    }

    /** Runs the main looper until a notification is up, giving image loads on other threads time. */
    private static void waitForNotification() {
        // At most 150 rounds of 100 ms looper time and a 20 ms real sleep, about three seconds of
        // wall time, ending as soon as any notification exists.
        for (int step = 0; step < 150 && notifications().isEmpty(); step++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep becomes a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
        // A final idle runs work posted right after the first notification appeared.
        idle();
    }

    /** The one notification posted, which is then cleared. */
    private static Notification posted() {
        waitForNotification();
        // Exactly one notification is required; a second post under another id would fail here.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        return notification;
    }

    private static List<Notification> notifications() {
        ShadowNotificationManager manager = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        return manager.getAllNotifications();
    }

    private static void idle() {
        // 100 ms of simulated time per call, short enough to repeat in waitForNotification's loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
