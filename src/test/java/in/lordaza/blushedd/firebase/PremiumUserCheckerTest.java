/*
 * Tests PremiumUserChecker against the signed-in user's USERS document. checkIfPremium sets the
 * application's isPremiumUser from PREMIUM_USER. When the field is missing it writes PREMIUM_USER
 * as false, and with no signed-in user it clears the flag. check runs the checker and idles the
 * main looper so its store reads and writes finish before the asserts.
 */
package in.lordaza.blushedd.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import in.lordaza.blushedd.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PremiumUserCheckerTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    private void check() {
        new PremiumUserChecker(app).checkIfPremium();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void premiumFlagFollowsTheUserDocumentIsAddedWhenMissingAndNeedsASignedInUser() {
        FirebaseFirestore.reset();
        // The sign-in gives the user a uid, which names the USERS document the checker reads.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("?email=reader@example.com", null));
        shadowOf(Looper.getMainLooper()).idle();
        DocumentReference user = FirebaseFirestore.getInstance().collection("USERS")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // PREMIUM_USER true makes the flag true.
        user.set(Collections.singletonMap("PREMIUM_USER", true));
        check();
        assertTrue(app.isPremiumUser);

        // Replacing the document drops PREMIUM_USER, so the checker reports false.
        user.set(Collections.singletonMap("NAME", "Reader"));
        check();
        assertFalse(app.isPremiumUser);
        Task<DocumentSnapshot> read = user.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The missing field was written back as false.
        assertEquals(false, read.getResult().getBoolean("PREMIUM_USER"));

        // Set to true first, so the false that follows comes from the signed-out check and not
        // from the earlier run.
        app.isPremiumUser = true;
        FirebaseAuth.getInstance().signOut();
        check();
        assertFalse(app.isPremiumUser);
    }
}
