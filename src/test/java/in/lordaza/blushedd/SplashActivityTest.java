/*
 * Tests that the splash screen, run under Robolectric, opens MainActivity after a short delay when
 * a mobile network is connected, and shows a retry dialog when it is not. The retry button does
 * nothing while offline and starts MainActivity once the network is back. setOnline switches the
 * mobile network's reported state between steps. The whole scenario runs in one test and shares
 * the application's queue of started activities, so each getNextStartedActivity call consumes one
 * intent and the steps must stay in this order.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Connects or disconnects the mobile network that MyApplication.isConnected reads (Wi-Fi is off). */
    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state and the plain state are set together so the network reports connected
        // or disconnected consistently; the subtype 0 and the availability flag true are the same
        // in both cases, so only the connection differs.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Before
    public void emptyStore() {
        // Clears the store before each test, so no data from another test decides what the splash
        // screen sees.
        FirebaseFirestore.reset();
    }

    @Test
    public void splashOpensMainActivityAndOfflineRetryGoesOnOnceOnline() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(splashActivity.class).setup();
        // Right after setup nothing has started yet, which shows the move to MainActivity is
        // delayed rather than done during creation.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Advancing the main looper's clock by 2 s runs the delayed start, so the delay is more
        // than zero and at most two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // This call also removes the intent from the queue, so the later assertNull checks see
        // only activities started after this point.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        setOnline(false);
        Robolectric.buildActivity(splashActivity.class).setup();
        // While offline, the splash screen shows this dialog instead of scheduling the start.
        Dialog retryDialog = ShadowDialog.getLatestDialog();
        assertTrue(retryDialog.isShowing());
        retryDialog.findViewById(R.id.retry).performClick();
        // Idling 5 s after an offline retry shows that no delayed start was queued by that press
        // either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(retryDialog.isShowing());

        setOnline(true);
        // Once online, the retry starts MainActivity at once with no idling, and closes the
        // dialog.
        retryDialog.findViewById(R.id.retry).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(retryDialog.isShowing());

        // A device with no mobile radio, with Wi-Fi off, is offline too
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile NetworkInfo at all, the splash screen must still treat the device as
        // offline rather than failing.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Robolectric.buildActivity(splashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
