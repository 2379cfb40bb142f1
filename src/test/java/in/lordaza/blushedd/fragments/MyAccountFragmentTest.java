/*
 * Drives the Profile tab of MainActivity against FirebaseAuth and Firestore under Robolectric.
 * Each test writes a USERS document built by account, and where needed the PROJECT_DATA/ANDROID
 * document built by scheme, then signs in or stays signed out, opens the tab with openProfile, and
 * clicks buttons or fills dialogs. The helpers share the activity and controller fields, so
 * openProfile must run before view, text, openDialog or enter. Every action is followed by an idle
 * of the main looper, so Firestore callbacks, toasts and timed dialog dismissals have run before
 * the assertions. One test starts a GreenMail SMTP server and sets mail system properties, which
 * stopMail clears after every test.
 */
package in.lordaza.blushedd.fragments;

import static in.lordaza.blushedd.StubData.ids;
import static in.lordaza.blushedd.StubData.sorted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import in.lordaza.blushedd.DisclaimerActivity;
import in.lordaza.blushedd.MainActivity;
import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.R;
import in.lordaza.blushedd.sharedPrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/** The Profile tab: sign-in with the data merge, coins, referral, redeem, share, rate, disclaimer. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountFragmentTest {

    /**
     * Used both as the signed-in account's email and as the referral code other users would enter.
     */
    private static final String EMAIL = "reader@example.com";
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final FirebaseFirestore store = FirebaseFirestore.getInstance();
    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    /**
     * Created only by the redeem test; left null otherwise, hence the null check in stopMail.
     */
    private GreenMail greenMail;

    @Before
    public void emptyStore() {
        // Runs before each test, so every test seeds its own documents and chooses its own sign-in
        // state.
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void stopMail() {
        if (greenMail != null)
            greenMail.stop();
        // The SMTP properties are JVM-wide, so they are cleared even when no server was started.
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
    }

    @Test
    public void signInMergesDataShowsCoinsAndSignOutClearsIt() {
        // uidOf signs in only to learn the uid and then signs out, so the document sits where the
        // later UI sign-in will look while the profile first opens signed out.
        DocumentReference user = users().document(uidOf(EMAIL));
        // 40 share coins plus 25 quiz coins is the 65 the profile shows after sign-in.
        user.set(account(40, 25, "NONE"));
        user.collection("LIKES").document("server_like").set(new HashMap<String, Object>());
        app.localDB.addToLikes("local_like");
        openProfile();
        assertEquals(View.VISIBLE, view(R.id.not_signed_in).getVisibility());

        view(R.id.sign_in).performClick();
        // The sign-in button starts an activity for result; the test answers it with RESULT_OK and
        // an intent carrying the email and display name.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("email", EMAIL).putExtra("displayName", "Reader"));
        idle(100);

        assertEquals(View.VISIBLE, view(R.id.account_info).getVisibility());
        assertEquals("Reader", text(R.id.name));
        assertEquals(EMAIL, text(R.id.email));
        assertEquals("65", text(R.id.coins));
        assertEquals(Arrays.asList("local_like", "server_like"), sorted(app.localDB.getLikes()));
        assertEquals(Arrays.asList("local_like", "server_like"), ids(user.collection("LIKES")));
        assertEquals("in", new sharedPrefManager(app).getLoggedIn());

        // Sign-out is expected to end the auth session, clear the local likes and set the
        // logged-in flag to out.
        view(R.id.sign_out).performClick();
        idle(100);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, view(R.id.not_signed_in).getVisibility());
        assertTrue(app.localDB.getLikes().isEmpty());
        assertEquals("out", new sharedPrefManager(app).getLoggedIn());
    }

    @Test
    public void referralCodeIsCopiedAndAValidCodeGivesBothTheBonus() {
        // With the scheme on, 10 share coins plus 20 quiz coins shows as 30; the friend starts at
        // 30 share coins.
        store.collection("PROJECT_DATA").document("ANDROID").set(scheme(true));
        DocumentReference me = users().document(signedIn(EMAIL));
        me.set(account(10, 20, "NONE"));
        DocumentReference friend = users().document("friend");
        friend.set(account(30, 0, "NONE", "EMAIL", "friend@example.com"));
        openProfile();
        assertEquals("30", text(R.id.coins));
        // turned on the profile: the system re-creates it, and it shows the account again
        controller.recreate();
        activity = controller.get();
        idle(100);
        assertEquals("30", text(R.id.coins));

        // The copy button places the account email on the clipboard as the referral code.
        view(R.id.copy_referral_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(EMAIL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Dialog dialog = openDialog(R.id.enter_referral_code_button);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.referral_code_field).getVisibility());
        // A valid code adds 5 share coins to each side: mine go from 10 to 15, giving 15 plus 20 =
        // 35 shown, and the friend's go from 30 to 35.
        enter(dialog, R.id.referral_code_field, R.id.referral_code_button, "friend@example.com");

        assertEquals(15L, get(me, "SHARE_COINS"));
        assertEquals("friend@example.com", get(me, "REFERRER"));
        assertEquals(35L, get(friend, "SHARE_COINS"));
        assertEquals("35", text(R.id.coins));
        assertEquals("Referrer added successfully!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void referralDialogOpensOnlyOnlineWithTheSchemeOnAndNoReferrerYet() {
        DocumentReference project = store.collection("PROJECT_DATA").document("ANDROID");
        DocumentReference me = users().document(signedIn(EMAIL));
        me.set(account(0, 0, "friend@example.com"));
        openProfile();

        // no project document
        assertFalse(openDialog(R.id.enter_referral_code_button).isShowing());
        assertTrue(ShadowToast.showedToast("An error occured. Please try again later"));
        assertEquals("Share scheme has expired. Please update app to know more", ShadowToast.getTextOfLatestToast());

        project.set(scheme(false));
        ShadowToast.reset();
        assertFalse(openDialog(R.id.enter_referral_code_button).isShowing());
        assertEquals("Share scheme has expired. Please update app to know more", ShadowToast.getTextOfLatestToast());

        project.set(scheme(true));
        Dialog dialog = openDialog(R.id.enter_referral_code_button);
        assertEquals("You have already entered a referral code!", text(dialog, R.id.referral_code_response));
        // The already-referred message closes its dialog on its own within two seconds.
        idle(2000);
        assertFalse(dialog.isShowing());

        offline();
        // Clearing the dialog record makes a null latest dialog prove that the offline click
        // opened none.
        ShadowDialog.reset();
        view(R.id.enter_referral_code_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("You are offline!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void referralCodeChecksRefuseEveryBadCode() {
        store.collection("PROJECT_DATA").document("ANDROID").set(scheme(true));
        DocumentReference me = users().document(signedIn(EMAIL));
        me.set(account(0, 0, "NONE"));
        users().document("referred").set(account(0, 0, EMAIL, "EMAIL", "referred@example.com"));
        users().document("popular").set(account(96, 0, "NONE", "EMAIL", "popular@example.com"));
        users().document("friend").set(account(0, 0, "NONE", "EMAIL", "friend@example.com"));
        openProfile();
        Dialog dialog = openDialog(R.id.enter_referral_code_button);

        // Each pair is a code and the refusal it must produce: a code that is not an email, the
        // user's own email, an unknown email, a user this account already referred, and a user
        // with 96 share coins.
        String[][] refusals = {
                {"friend", "Please enter a valid referral code!!"},
                {EMAIL, "You can not refer yourself"},
                {"nobody@example.com", "The referrer does not exist"},
                {"referred@example.com", "This user was already referred by you"},
                {"popular@example.com", "Referrer's share limit reached"}};
        for (String[] refusal : refusals) {
            enter(dialog, R.id.referral_code_field, R.id.referral_code_button, refusal[0]);
            // The code is passed as the failure message, so a failing run names the refused code.
            assertEquals(refusal[0], refusal[1], text(dialog, R.id.referral_code_response));
        }
        // Now this account holds 96 share coins itself, and a code that was valid for others is
        // refused with the bonus-limit message.
        me.update("SHARE_COINS", 96L);
        enter(dialog, R.id.referral_code_field, R.id.referral_code_button, "friend@example.com");
        assertEquals("Share bonus limit reached", text(dialog, R.id.referral_code_response));
        // None of the refusals may write a referrer.
        assertEquals("NONE", get(me, "REFERRER"));
    }

    @Test
    public void redeemRequestsTheMoneyAndMailsThePayout() throws Exception {
        // A dynamic port avoids clashes with other servers; the properties set below point
        // mail.smtp.host and port at it.
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        greenMail.setUser("redeemer@mail.example", "MAIL_PASSWORD_PLACEHOLDER");
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        store.collection("PROJECT_DATA").document("ANDROID").set(scheme(true));
        DocumentReference me = users().document(signedIn(EMAIL));
        // 40 quiz coins plus 80 share coins gives 120, above the 100-coin minimum named in the
        // other redeem test.
        me.set(account(80, 40, "NONE", "PREMIUM_USER", true));
        openProfile();
        // a premium user skips the ad, also after a refused referral code
        Dialog referral = openDialog(R.id.enter_referral_code_button);
        enter(referral, R.id.referral_code_field, R.id.referral_code_button, "nobody@example.com");
        referral.dismiss();

        Dialog dialog = openDialog(R.id.redeem_points_button);
        // A ten-digit number passes the number check, so the request is stored and a mail is sent.
        enter(dialog, R.id.redeem_field, R.id.redeem_button, "9876543210");

        assertEquals(true, get(me, "MONEY_REQUESTED"));
        assertEquals("9876543210", get(me, "PAYTM_NUMBER"));
        assertTrue(text(dialog, R.id.redeem_response).startsWith("Your request has been forwarded"));
        // Waits up to ten seconds for one message, since sending happens off the main looper; the
        // subject, the body line with the number and the recipient are then checked.
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("PAYTM Cash Requested", mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).contains("Paytm Number : 9876543210"));
        assertEquals("payouts@mail.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        // After the success message the dialog closes within one and a half seconds.
        idle(1500);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void redeemChecksCoinsEarlierRequestAndNumber() {
        DocumentReference me = users().document(signedIn(EMAIL));
        // 60 plus 39 is 99 coins, one short of the 100 the response names; the dialog then closes
        // by itself within four seconds.
        me.set(account(60, 39, "NONE"));
        openProfile();
        Dialog dialog = openDialog(R.id.redeem_points_button);
        assertEquals("You need a minimum of 100 coins to receive cash", text(dialog, R.id.redeem_response));
        idle(4000);
        assertFalse(dialog.isShowing());

        // 60 plus 40 reaches 100 coins but with an earlier request; the profile is reopened so it
        // loads this document.
        Map<String, Object> requested = account(60, 40, "NONE");
        requested.put("MONEY_REQUESTED", true);
        me.set(requested);
        openProfile();
        dialog = openDialog(R.id.redeem_points_button);
        assertTrue(text(dialog, R.id.redeem_response).startsWith("You have already requested a cashback"));
        idle(4000);

        // The profile is not reopened here, yet the dialog is expected to show the updated stored
        // number as its prefilled value.
        me.update("MONEY_REQUESTED", false);
        me.update("PAYTM_NUMBER", "9876543210");
        dialog = openDialog(R.id.redeem_points_button);
        assertEquals("9876543210", text(dialog, R.id.redeem_field));
        // Five digits are refused with the ten-digit message, and MONEY_REQUESTED stays false.
        enter(dialog, R.id.redeem_field, R.id.redeem_button, "98765");
        assertEquals("Please enter a 10 digit mobile number", text(dialog, R.id.redeem_response));
        assertEquals(false, get(me, "MONEY_REQUESTED"));

        offline();
        ShadowDialog.reset();
        view(R.id.redeem_points_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("You are offline!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareRateAndDisclaimerLeaveFromTheProfile() {
        users().document(signedIn(EMAIL)).set(account(0, 0, "NONE"));
        openProfile();

        view(R.id.profileShareButton).performClick();
        // Share is expected to open a chooser wrapping an ACTION_SEND intent whose text carries
        // the account email as the promo code.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Use promo code " + EMAIL));

        view(R.id.profileRateButton).performClick();
        // Rate is expected to open a VIEW intent for the app's store page and record isRatingDone
        // in the others preferences.
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=in.lordaza.blushedd", market.getDataString());
        assertTrue(app.getSharedPreferences("others", Context.MODE_PRIVATE).getBoolean("isRatingDone", false));

        view(R.id.disclaimerButton).performClick();
        Intent disclaimer = shadowOf(app).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), disclaimer.getComponent().getClassName());
        // The disclaimer text starts invisible and is expected to appear once five seconds of
        // looper time have passed.
        Activity screen = Robolectric.buildActivity(DisclaimerActivity.class, disclaimer).setup().get();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.disclaimerText).getVisibility());
        idle(5000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.disclaimerText).getVisibility());
    }

    // ---- helpers ----

    private static void idle(long millis) {
        // Advances the main looper clock and runs what falls due; idle(0) runs only the tasks
        // already due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private CollectionReference users() {
        return store.collection("USERS");
    }

    /** Signs the account in as an earlier visit would have left it; gives its uid. */
    private static String signedIn(String email) {
        // The credential is built from the ID token of the account returned for an intent carrying
        // the email; idle(0) lets sign-in finish before the uid is read.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("email", email)).getResult().getIdToken(), null));
        idle(0);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static String uidOf(String email) {
        String uid = signedIn(email);
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    /** A user document as the app's sync leaves it, with more fields as name-value pairs. */
    private static Map<String, Object> account(long shareCoins, long quizCoins, String referrer, Object... more) {
        // Base fields for every test; putAll afterwards lets the extra pairs override them, so
        // friend documents get their own EMAIL instead of the account email.
        Map<String, Object> fields = map("EMAIL", EMAIL, "REFERRER", referrer, "SHARE_COINS", shareCoins,
                "QUIZ_COINS", quizCoins, "COINS_REDEEMED", 0L, "MONEY_REQUESTED", false, "PAYTM_NUMBER", "0");
        fields.putAll(map(more));
        return fields;
    }

    private static Map<String, Object> scheme(boolean on) {
        // REFERRAL_SCHEME is the switch the referral dialog checks; LAST_SUPPORTED_VERSION is
        // passed through unchanged.
        return map("LAST_SUPPORTED_VERSION", "2.4", "REFERRAL_SCHEME", on);
    }

    private static Map<String, Object> map(Object... pairs) {
        // Arguments alternate key then value; an odd count ends in ArrayIndexOutOfBoundsException,
        // and a non-String key in ClassCastException.
        Map<String, Object> fields = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            fields.put((String) pairs[i], pairs[i + 1]);
        return fields;
    }

    private static Object get(DocumentReference document, String field) {
        // Whole numbers come back from Firestore as Long, which is why callers compare with 15L
        // and similar values.
        Task<DocumentSnapshot> read = document.get();
        idle(0);
        return read.getResult().get(field);
    }

    private void openProfile() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(100);
        activity.findViewById(R.id.bottom_nav_my_account).performClick();
        idle(100);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Dialog openDialog(int button) {
        view(button).performClick();
        idle(100);
        // Returns whatever dialog was shown last, even an older one, so callers check isShowing or
        // reset ShadowDialog first.
        return ShadowDialog.getLatestDialog();
    }

    private static void enter(Dialog dialog, int field, int button, String text) {
        ((TextView) dialog.findViewById(field)).setText(text);
        dialog.findViewById(button).performClick();
        // The idle lets the Firestore lookups that the button starts finish before the response
        // text is read.
        idle(100);
    }

    private void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the mobile network info with a disconnected state, so the offline check inside
        // the profile's buttons fails.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
    }
}
