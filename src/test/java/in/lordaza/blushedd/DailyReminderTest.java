/*
 * Covers the reminder path: MainActivity schedules the alarm once a story has been read, and the
 * alarm's PendingIntent broadcasts to ContinueNotificationReceiver, whose notification reopens
 * ChatActivity at a read story. Read stories are supplied by writing the ReadStoryID and
 * ReadStoryName preferences directly, as ChatActivity leaves them. Alarms are inspected through
 * the shadow AlarmManager and notifications through the shadow NotificationManager, and posted
 * clears the notifications after each read so every receiver call is checked on its own.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/** Job 15: the daily 19:00 alarm MainActivity sets, and the "Continue Reading" notification its broadcast posts. */
@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest {

    /**
     * The application context, shared by the receiver calls, the preference writes and the
     * notification manager lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void emptyStoreSignedOut() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void homeSetsTheSevenPmAlarmWhoseBroadcastOffersToContinueTheReadStory() {
        readStories("s1", "The Call");
        // startHome idles a second of app time so MainActivity's posted work has scheduled the
        // alarm before it is read.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(startHome()).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar now = Calendar.getInstance();
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger is checked as today at exactly 19:00:00, with the daily interval above doing
        // the repeating.
        assertEquals(now.get(Calendar.DAY_OF_YEAR), trigger.get(Calendar.DAY_OF_YEAR));
        assertEquals("19:00:00", String.format("%02d:%02d:%02d", trigger.get(Calendar.HOUR_OF_DAY),
                trigger.get(Calendar.MINUTE), trigger.get(Calendar.SECOND)));
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ContinueNotificationReceiver.class.getName(), broadcast.getComponent().getClassName());

        // The receiver is called directly with the alarm's saved intent instead of the alarm being
        // fired.
        new ContinueNotificationReceiver().onReceive(context, broadcast);
        Notification notification = posted();
        assertEquals("continueStory", notification.getChannelId());
        assertEquals("Continue Reading!", notification.extras.getString(Notification.EXTRA_TITLE));
        // The two spaces after the colon are part of the text the receiver builds.
        assertEquals("Continue Reading:  The Call", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent reader = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("s1", reader.getStringExtra("id"));
    }

    @Test
    public void alarmWaitsForAReadStoryAndIsSetOnce() {
        // getNextScheduledAlarm also takes the alarm off the shadow's list, so the last null means
        // the third home start scheduled nothing new. The first null shows no alarm is set while
        // no story has been read.
        assertNull(alarms(startHome()).getNextScheduledAlarm());
        readStories("s1", "The Call");
        assertNotNull(alarms(startHome()).getNextScheduledAlarm());
        assertNull(alarms(startHome()).getNextScheduledAlarm());
    }

    @Test
    public void eachReminderContinuesTheNextReadStoryInTurnAndNoneWithoutAny() {
        // With no ReadStoryID preferences the receiver posts nothing.
        new ContinueNotificationReceiver().onReceive(context, new Intent(context, ContinueNotificationReceiver.class));
        assertEquals(0, notifications().size());

        // s3 has no stored name, so its notification text ends in "NO STORY".
        readStories("s1", "One", "s2", "Two", "s3", null);
        List<String> ids = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (int turn = 0; turn < 4; turn++) {
            new ContinueNotificationReceiver().onReceive(context, new Intent(context, ContinueNotificationReceiver.class));
            Notification notification = posted();
            ids.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("id"));
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // The set comparison makes the test independent of the order of the stored HashSet: the
        // first three turns cover all three ids once, and the fourth starts the cycle again with
        // the first.
        assertEquals(new HashSet<>(Arrays.asList("s1", "s2", "s3")), new HashSet<>(ids.subList(0, 3)));
        assertEquals(ids.get(0), ids.get(3));
        assertEquals("Continue Reading:  NO STORY", texts.get(ids.indexOf("s3")));
        assertEquals("Continue Reading:  Two", texts.get(ids.indexOf("s2")));
    }

    /** The preferences as the reader (ChatActivity) leaves them: ids and names of the stories read. */
    private void readStories(String... idsAndNames) {
        // Takes id and name pairs; a null name writes no ReadStoryName entry, and COUNT is stored
        // as the set's size, 3 for three ids.
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < idsAndNames.length; i += 2) {
            ids.add(idsAndNames[i]);
            if (idsAndNames[i + 1] != null)
                context.getSharedPreferences("ReadStoryName", Context.MODE_PRIVATE).edit().putString(idsAndNames[i], idsAndNames[i + 1]).commit();
        }
        context.getSharedPreferences("ReadStoryID", Context.MODE_PRIVATE).edit()
                .putStringSet("storyIDs", ids).putInt("COUNT", ids.size()).commit();
    }

    private static Activity startHome() {
        // The one second of looper idle runs work MainActivity posts after setup, including the
        // alarm scheduling.
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return home;
    }

    private static ShadowAlarmManager alarms(Activity activity) {
        // The AlarmManager is a system service, so every home start in a test reports to the same
        // shadow list.
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** The one notification posted, which is then cleared. */
    private Notification posted() {
        // Fails unless exactly one notification is posted; cancelAll then empties the list so the
        // next call sees only its own notification.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        return notification;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
