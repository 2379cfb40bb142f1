/*
 * Runs the account screen: Google sign-in through Firebase Auth, the profile name and photo, a
 * coin balance read from the user's Firestore document, sign-out cleanup, and the share, rate,
 * disclaimer and quiz buttons. Its other job is two dialog flows, entering a referral code and
 * requesting a cash payout. onViewCreated calls assignVariables and then setup, which wires every
 * listener. The referral flow goes from the enter dialog to AwardBonus and then to
 * runBonusTransaction, either directly or through the rewarded-ad listener's onRewarded. The
 * redeem flow ends in RequestCash by the same two routes. The listener picks its branch from the
 * shared isReferRequested and isCashRequested flags, and it reads the ReferrerPath and UserPath
 * references that AwardBonus stores.
 */
package in.lordaza.blushedd.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;

import in.lordaza.blushedd.ContinueNotificationReceiver;
import in.lordaza.blushedd.DisclaimerActivity;
import in.lordaza.blushedd.GMailSender;
import in.lordaza.blushedd.MainActivity;
import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.QuizActivity;
import in.lordaza.blushedd.R;
import in.lordaza.blushedd.firebase.PremiumUserChecker;
import in.lordaza.blushedd.firebase.ReferralSchemeChecker;
import in.lordaza.blushedd.firebase.UserDataSynchronizer;
import in.lordaza.blushedd.sharedPrefManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyAccountFragment extends Fragment {
    /**
     * Log tag used by the sign-in result and credential exchange logs.
     */
    private static final String TAG = "DEBUG";
    private RelativeLayout signedInView;
    private LinearLayout notSignedInView;
    private Button signInBtn, signOutBtn;
    private TextView nameTextView, emailTextView, quizButton;
    private ImageView thumbnail;
    private ProgressBar loader;
    /**
     * Becomes true when a signed-in user taps share, and is set to true at the end of every share
     * tap. Only sign-out resets it, so after a first tap a signed-out user gets the share sheet
     * with the plain message instead of the toast.
     */
    private boolean isSignedInShare = false;
    private TextView shareButton, disclaimerButton;
    /**
     * Keeps a string set under "storyIDs". On sign-out each ID in it is written to the user's
     * READ_STORIES collection, and then the file is cleared.
     */
    private SharedPreferences prefStoryID;
    private SharedPreferences prefStoryName;
    /**
     * Static, so it refers to the coin view of the most recently created fragment. The redeem
     * button parses its text as the current balance.
     */
    public static TextView coins;
    private sharedPrefManager shared;
    private TextView rateButton;
    /**
     * Created by showLoader and dismissed by the sync callbacks in firebaseAuthWithGoogle, so
     * showLoader must run before those callbacks fire.
     */
    private AlertDialog loadingDialog;
    private RadioGroup radioGroup;
    private LinearLayout langPrefRoot1, langPrefRoot2;
    private TextView langPrefTxt1, langPrefTxt2;
    private Button changeLangPrefBtn1, changeLangPrefBtn2;
    //---------------------------------------- REFERRAL SECTION --------------------------------------------------------//

    private ImageView copyButton;
    private TextView enterButton, redeemButton;
    /**
     * The referral and redeem ads are separate instances but share one listener, which tells the
     * flows apart by isReferRequested and isCashRequested.
     */
    private RewardedVideoAd referVideoAd;
    private RewardedVideoAd redeemVideoAd;
    private RewardedVideoAdListener videoAdListener;
    /**
     * The fields from here to redeemProgressBar are replaced each time the enter or redeem button
     * opens a new dialog. Ad callbacks and transaction results always act on the most recently
     * opened dialog's views.
     */
    Dialog enterDialog;
    EditText entercodeField;
    TextView enterErrorMessage;
    TextView enterProceedButton;
    ProgressBar enterProgressBar;
    Dialog redeemDialog;
    TextView redeemProceedButton;
    EditText redeemPaytmNumber;
    TextView redeemErrorMessage;
    ProgressBar redeemProgressBar;
    /**
     * Supplies the Firestore instance, the local database, the connectivity check and the premium
     * and ads-enabled flags used throughout.
     */
    private MyApplication myApplication;

    /**
     * Leaves myApplication unset until onViewCreated reads it from the context.
     */
    public MyAccountFragment() {
    }

    public MyAccountFragment(MyApplication myApplication) {
        this.myApplication = myApplication;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my_account, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment the system re-creates after a rotation comes through the empty constructor.
        myApplication = (MyApplication) getContext().getApplicationContext();
        // assignVariables must run before setup, because setup reads every view field it fills.
        // Both need getView, which exists only after onCreateView.
        assignVariables();
        setup();
        ((MainActivity) getActivity()).stopLoader();
        ((MainActivity) getActivity()).showMainView();
    }

    /**
     * Looks up the account screen's views and opens the preference files. It requires the
     * fragment's view to exist, and it overwrites the static coins reference with this fragment's
     * view.
     */
    private void assignVariables() {
        signedInView = getView().findViewById(R.id.account_info);
        notSignedInView = getView().findViewById(R.id.not_signed_in);
        signInBtn = getView().findViewById(R.id.sign_in);
        signOutBtn = getView().findViewById(R.id.sign_out);
        quizButton = getView().findViewById(R.id.quiz_button);
        nameTextView = getView().findViewById(R.id.name);
        emailTextView = getView().findViewById(R.id.email);
        thumbnail = getView().findViewById(R.id.thumbnail);
        loader = getView().findViewById(R.id.loader);
        shared = new sharedPrefManager(getActivity());
        rateButton = getView().findViewById(R.id.profileRateButton);
        shareButton = getView().findViewById(R.id.profileShareButton);
        disclaimerButton = getView().findViewById(R.id.disclaimerButton);
        // Opened through the application context so the same files are shared with the rest of the
        // app.
        prefStoryID = myApplication.getSharedPreferences("ReadStoryID", Context.MODE_PRIVATE);
        prefStoryName = myApplication.getSharedPreferences("ReadStoryName", Context.MODE_PRIVATE);

        copyButton = getView().findViewById(R.id.copy_referral_code);
        enterButton = getView().findViewById(R.id.enter_referral_code_button);
        redeemButton = getView().findViewById(R.id.redeem_points_button);
        coins = getView().findViewById(R.id.coins);


    }

    /**
     * Applies dark-mode styling and starts loading both rewarded ads. It then shows the signed-in
     * or signed-out layout, fetches the coin balance and attaches every click listener. It ends by
     * re-running the premium check.
     */
    private void setup() {

        // In dark mode the copy icon is tinted white and the quiz button gets the inverted
        // background.
        if (new sharedPrefManager(myApplication).getDarkMode()) {
            copyButton.setColorFilter(Color.parseColor("#FFFFFF"));
            quizButton.setBackground(getResources().getDrawable(R.drawable.quiz_button_background_inverted));
            // Outline shadow colours can only be set from API 28 on, so older devices keep the
            // default shadow.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                ((CardView) getView().findViewById(R.id.quiz_card_view)).setOutlineAmbientShadowColor(Color.parseColor("#ffffff"));
                ((CardView) getView().findViewById(R.id.quiz_card_view)).setOutlineSpotShadowColor(Color.parseColor("#ffffff"));
            }
        }

        redeemVideoAd = MobileAds.getRewardedVideoAdInstance(myApplication);
        referVideoAd = MobileAds.getRewardedVideoAdInstance(myApplication);

        // Both ads start loading at setup, so one may be ready by the time a dialog flow asks for
        // it.
        referVideoAd.loadAd(getString(R.string.refer_ad_id), new AdRequest
                .Builder()
                .addTestDevice("5C810E5C26B180DE70F4F81B2799DEC3")
                .build());

        redeemVideoAd.loadAd(getString(R.string.redeem_ad_id), new AdRequest
                .Builder()
                .addTestDevice("5C810E5C26B180DE70F4F81B2799DEC3")
                .build());
        // Shared by both ads. Callbacks check the two flags to decide which dialog's button and
        // progress bar to touch.
        videoAdListener = new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // When an ad is closed, the proceed button of the active flow is shown again and
                // its spinner hidden. If both flags are set, both dialogs are restored.
                if (isCashRequested) {
                    Log.i("BUGGER", "CASH REQUESTED");
                    redeemProceedButton.setVisibility(View.VISIBLE);
                    redeemProgressBar.setVisibility(View.GONE);
                }
                if (isReferRequested) {
                    Log.i("BUGGER", "REFER REQUESTED");
                    enterProceedButton.setVisibility(View.VISIBLE);
                    enterProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // The referral branch is tested first, so if both flags are true only the referral
                // path runs. runBonusTransaction reads ReferrerPath and UserPath, so AwardBonus
                // must have set them before this point. rewardItem is never read, which is why
                // callers pass null.
                if (isReferRequested) {
                    Log.i("BUGGER", "CASH REQUESTED REWARDED");
                    runBonusTransaction(ReferrerPath, UserPath, enterDialog, enterErrorMessage,
                            enterProgressBar, enterProceedButton, entercodeField.getText().toString());
                    // Reloads the referral ad so a later attempt can use a fresh one. The dialog
                    // then shows its spinner until the transaction callback restores or closes it.
                    referVideoAd.loadAd(getString(R.string.refer_ad_id), new AdRequest
                            .Builder()
                            .addTestDevice("5C810E5C26B180DE70F4F81B2799DEC3")
                            .build());
                    enterProceedButton.setVisibility(View.GONE);
                    enterProgressBar.setVisibility(View.VISIBLE);

                } else if (isCashRequested) {
                    Log.i("BUGGER", "REFER REQUESTED REWARDED");
                    // RequestCash clears isCashRequested before its write finishes. A second
                    // reward for the same flow would therefore find neither flag set and do
                    // nothing.
                    RequestCash(redeemDialog, redeemProceedButton, redeemErrorMessage, redeemProgressBar, redeemPaytmNumber);
                    redeemVideoAd.loadAd(getString(R.string.redeem_ad_id), new AdRequest
                            .Builder()
                            .addTestDevice("5C810E5C26B180DE70F4F81B2799DEC3")
                            .build());
                    redeemProceedButton.setVisibility(View.GONE);
                    redeemProgressBar.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                // If the user leaves the app through an ad, the redeem dialog keeps its spinner
                // while the referral dialog gets its button back.
                if (isCashRequested) {
                    redeemProceedButton.setVisibility(View.GONE);
                    redeemProgressBar.setVisibility(View.VISIBLE);
                }
                if (isReferRequested) {
                    enterProgressBar.setVisibility(View.GONE);
                    enterProceedButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                // When no ad is filled or an internal error occurs, the active flow proceeds as if
                // rewarded. Other error codes leave the dialog in its current state.
                if ((i == AdRequest.ERROR_CODE_NO_FILL) || (i == AdRequest.ERROR_CODE_INTERNAL_ERROR)) {

                    if (isReferRequested) {
                        Log.i("BUGGER", "REFER FAILED TO LOAD");
                        onRewarded(null);
                    } else if (isCashRequested) {
                        Log.i("BUGGER", "CASH FAILED TO LOAD");
                        onRewarded(null);

                    }
                }
            }

            @Override
            public void onRewardedVideoCompleted() {
                // Reloads both ads after any completed video, whichever flow showed it.
                referVideoAd.loadAd(getString(R.string.refer_ad_id), new AdRequest
                        .Builder()
                        .addTestDevice("5C810E5C26B180DE70F4F81B2799DEC3")
                        .build());
                redeemVideoAd.loadAd(getString(R.string.redeem_ad_id), new AdRequest
                        .Builder()
                        .addTestDevice("5C810E5C26B180DE70F4F81B2799DEC3")
                        .build());
            }
        };
        referVideoAd.setRewardedVideoAdListener(videoAdListener);
        redeemVideoAd.setRewardedVideoAdListener(videoAdListener);

        // With no Firebase user, only the sign-in layout shows. Otherwise onSignedIn fills in the
        // name, email and photo.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            signedInView.setVisibility(View.GONE);
            notSignedInView.setVisibility(View.VISIBLE);
        } else {
            onSignedIn(currentUser);
        }


        // Balance = SHARE_COINS + QUIZ_COINS − COINS_REDEEMED, rounded. For example, 15 + 40.6 − 0
        // = 55.6, which displays as 56. If SHARE_COINS is absent, 0 is shown. When SHARE_COINS is
        // present, the other two fields are expected to be present too, since they are unboxed
        // without checks.
        if (currentUser != null)
            myApplication.database.collection("USERS").document(currentUser.getUid()).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    double shareCoins = 0;
                    if (documentSnapshot.getDouble("SHARE_COINS") != null)
                        shareCoins = documentSnapshot.getDouble("SHARE_COINS") +
                                documentSnapshot.getDouble("QUIZ_COINS") -
                                documentSnapshot.getDouble("COINS_REDEEMED");
                    coins.setText(String.valueOf(Math.round(shareCoins)));
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    e.printStackTrace();
                }
            });

        // Enables the Firestore network first, then asks Google Sign-In for an ID token so
        // onActivityResult can exchange it for a Firebase credential. Request code 1 is the value
        // onActivityResult matches.
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myApplication.database.enableNetwork();

                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();

                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(myApplication, gso);

                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, 1);
            }
        });

        // Saves the locally stored read-story IDs to Firestore, clears local state, cancels the
        // reminder alarm, signs out and resets the UI.
        signOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSignedInShare = false;
                // Runs before signOut, because each write needs the current user's UID. Each story
                // is stored as an empty document whose ID is the story ID.
                Set<String> stringSet = prefStoryID.getStringSet("storyIDs", new HashSet<String>());
                for (String storyID : stringSet) {
                    myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).collection("READ_STORIES").document(storyID).set(new HashMap<Object, Object>());
                }
                prefStoryID.edit().clear().apply();
                prefStoryName.edit().clear().apply();
                // cancel the pending continue-reading reminder
                try {
                    AlarmManager alarmManager = (AlarmManager) myApplication.getSystemService(Context.ALARM_SERVICE);
                    Intent reminderIntent = new Intent(myApplication, ContinueNotificationReceiver.class);
                    // AlarmManager.cancel only removes an alarm whose PendingIntent matches this
                    // one: a broadcast to ContinueNotificationReceiver with request code 100.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(myApplication, 100, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                } catch (Exception e) {
                    Log.d("ABC", e.getMessage());
                }
                // After sign-out the saved language is reset to "none", the logged-in flag to
                // "out", the avatar is hidden and the local database is emptied. The premium check
                // then re-runs for the signed-out state.
                FirebaseAuth.getInstance().signOut();
                signedInView.setVisibility(View.GONE);
                notSignedInView.setVisibility(View.VISIBLE);
                shared.saveLanguage(getActivity(), "none");
                thumbnail.setAlpha(0.0f);
                shared.setloggedIn(getActivity(), "out");
                Toast.makeText(myApplication, "Signed out successfully!", Toast.LENGTH_SHORT).show();
                myApplication.localDB.deleteAll();

                new PremiumUserChecker(myApplication).checkIfPremium();
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks rating as done as soon as the store page is opened, whether or not the
                // user actually rates.
                myApplication.getSharedPreferences("others", Context.MODE_PRIVATE).edit().putBoolean("isRatingDone", true).apply();
                Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + myApplication.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                myApplication.startActivity(intent);
            }

        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disables the button for 800 ms so a quick double tap does not open two share
                // sheets.
                shareButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareButton.setEnabled(true);
                    }
                },800);

                if (FirebaseAuth.getInstance().getCurrentUser() != null)
                    isSignedInShare = true;
                if (isSignedInShare) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // A signed-in user's email is embedded as the promo code, the same value the
                    // copy button puts on the clipboard and AwardBonus looks up.
                    if (FirebaseAuth.getInstance().getCurrentUser() != null)
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "*Check out this awesome App* \n" +
                                "Use promo code " +
                                FirebaseAuth.getInstance().getCurrentUser().getEmail() +
                                " to earn Paytm Cash\n" +
                                "http://play.google.com/store/apps/details?id=" + myApplication.getPackageName());
                    else
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "*Check out this awesome App* \n" +

                                "\nhttp://play.google.com/store/apps/details?id=" + myApplication.getPackageName());
                    startActivity(Intent.createChooser(sendIntent, "Share Via"));
                } else {
                    Toast.makeText(myApplication, "Sign in to earn!", Toast.LENGTH_SHORT).show();
                }
                isSignedInShare = true;
            }
        });


        disclaimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(myApplication, DisclaimerActivity.class));
            }
        });

        // Uses the light shadow colour on the dark theme and the dark shadow colour otherwise.
        if (new sharedPrefManager(myApplication).getDarkMode()) {
            disclaimerButton.setShadowLayer(4, 0, 4, getResources().getColor(R.color.shadowLight));
            redeemButton.setShadowLayer(4, 0, 4, getResources().getColor(R.color.shadowLight));
        } else {
            disclaimerButton.setShadowLayer(4, 0, 4, getResources().getColor(R.color.shadowDark));
            redeemButton.setShadowLayer(4, 0, 4, getResources().getColor(R.color.shadowDark));
        }

        // The referral code is the signed-in user's email. This listener expects a current user
        // and does not check for null.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) myApplication.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("REFERRAL_CODE", FirebaseAuth.getInstance().getCurrentUser().getEmail());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(myApplication, "Referral code copied to clipboard!", Toast.LENGTH_SHORT).show();
            }
        });

        // Opens the referral dialog. It first checks that the referral scheme is active and that
        // this user has no referrer yet, and only then shows the code field.
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!myApplication.isConnected()) {
                    Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                } else {
                    enterDialog = new Dialog(getActivity());
                    enterDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_round_background));
                    enterDialog.setContentView(R.layout.enter_referral_code_dialog);
                    enterErrorMessage = enterDialog.findViewById(R.id.referral_code_response);
                    enterProceedButton = enterDialog.findViewById(R.id.referral_code_button);
                    enterProgressBar = enterDialog.findViewById(R.id.referral_code_progress);
                    entercodeField = enterDialog.findViewById(R.id.referral_code_field);

                    enterProceedButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            enterProceedButton.setVisibility(View.GONE);
                            enterProgressBar.setVisibility(View.VISIBLE);
                            Pattern mailPattern = Pattern.compile("[^\\n]{1,}[@]{1}[^\\n]{1,}[.]{1}[^\\n]{1,}");
                            Matcher matcherofMail = mailPattern.matcher(entercodeField.getText().toString());
                            boolean mailCorrect = matcherofMail.matches();
                            if (!mailCorrect) {
                                enterErrorMessage.setVisibility(View.VISIBLE);
                                enterErrorMessage.animate().alpha(1.0f).setDuration(600);
                                enterErrorMessage.setText("Please enter a valid referral code!!");
                                enterProceedButton.setVisibility(View.VISIBLE);
                                enterProgressBar.setVisibility(View.GONE);

                            } else {
                                enterErrorMessage.setText("");
                                if (!myApplication.isConnected()) {
                                    Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                                    if (enterDialog.isShowing())
                                        enterDialog.cancel();
                                } else {
                                    // Set before AwardBonus so that, if AwardBonus routes through
                                    // onRewarded, the listener takes the referral branch.
                                    isReferRequested = true;//CHECK THIS WHILE CALLING ANY ADLISTENER
                                    AwardBonus();

                                }

                            }
                        }
                    });
                    // The dialog opens with only the spinner visible. The field and button appear
                    // once both checks below have passed.
                    enterDialog.show();
                    enterProceedButton.setVisibility(View.GONE);
                    enterProgressBar.setVisibility(View.VISIBLE);
                    entercodeField.setVisibility(View.GONE);
                    if (!myApplication.isConnected()) {
                        Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                        if (enterDialog.isShowing())
                            enterDialog.cancel();
                    } else
                        new ReferralSchemeChecker(myApplication).checkFeature().addOnCompletedListener(new ReferralSchemeChecker.OnCompletedListener() {
                            @Override
                            public void onSuccess() {
                                myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                    @Override
                                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                                        // "NONE" means no code has been entered yet. Any other
                                        // value closes the dialog after 2 s. The REFERRER field is
                                        // expected to exist, since equals is called on it
                                        // directly.
                                        if (!documentSnapshot.getString("REFERRER").equals("NONE")) {
                                            enterErrorMessage.setText("You have already entered a referral code!");
                                            enterErrorMessage.setVisibility(View.VISIBLE);
                                            enterErrorMessage.animate().alpha(1.0f).setDuration(600);
                                            enterProgressBar.setVisibility(View.GONE);
                                            enterProceedButton.setClickable(false);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    enterDialog.cancel();
                                                }
                                            }, 2000);
                                        } else {
                                            enterProceedButton.setVisibility(View.VISIBLE);
                                            enterProgressBar.setVisibility(View.GONE);
                                            entercodeField.setVisibility(View.VISIBLE);
                                        }

                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                // A failed scheme check closes the dialog at once, so no code can
                                // be entered.
                                Toast.makeText(myApplication, "Share scheme has expired. Please update app to know more", Toast.LENGTH_SHORT).show();
                                enterProgressBar.setVisibility(View.GONE);
                                enterDialog.cancel();

                            }
                        });
                }
            }
        });
        // Opens the redeem dialog. It refuses balances under 100 coins and users with a payout
        // already pending, and otherwise shows the number field.
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!myApplication.isConnected()) {
                    Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                } else {
                    redeemDialog = new Dialog(getActivity());
                    redeemDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_round_background));
                    redeemDialog.setContentView(R.layout.redeem_dialog);
                    redeemProceedButton = redeemDialog.findViewById(R.id.redeem_button);
                    redeemPaytmNumber = redeemDialog.findViewById(R.id.redeem_field);
                    redeemErrorMessage = redeemDialog.findViewById(R.id.redeem_response);
                    redeemProgressBar = redeemDialog.findViewById(R.id.redeem_progress);
                    redeemProceedButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            redeemProceedButton.setVisibility(View.GONE);
                            redeemProgressBar.setVisibility(View.VISIBLE);
                            // matches() needs exactly ten digits and nothing else, so "9876543210"
                            // passes while "98765 43210" and "+919876543210" fail.
                            Pattern numberPattern = Pattern.compile("[0-9]{10}");
                            Matcher matcherOfNumber = numberPattern.matcher(redeemPaytmNumber.getText().toString());
                            boolean numberCorrect = matcherOfNumber.matches();
                            if (!numberCorrect) {
                                redeemErrorMessage.setVisibility(View.VISIBLE);
                                redeemErrorMessage.animate().alpha(1.0f).setDuration(600);
                                redeemErrorMessage.setText("Please enter a 10 digit mobile number");
                                redeemProceedButton.setVisibility(View.VISIBLE);
                                redeemProgressBar.setVisibility(View.GONE);

                            } else {
                                if (!myApplication.isConnected()) {
                                    Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                                    if (redeemDialog.isShowing())
                                        redeemDialog.cancel();
                                } else {
                                    // The hide is delayed 500 ms to match the fade, so the message
                                    // disappears only after it has faded out.
                                    redeemErrorMessage.animate().alpha(0.0f).setDuration(500);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            redeemErrorMessage.setVisibility(View.GONE);
                                        }
                                    }, 500);
                                    redeemProceedButton.setVisibility(View.VISIBLE);
                                    redeemProgressBar.setVisibility(View.GONE);
                                    // Both branches end in RequestCash. Non-premium users with ads
                                    // enabled call it directly. Otherwise the flags are set for
                                    // the cash branch and the listener's onRewarded is invoked by
                                    // hand.
                                    if (!myApplication.isPremiumUser && !myApplication.areAdsEnabled.equals("NO")) {
                                        RequestCash(redeemDialog, redeemProceedButton, redeemErrorMessage, redeemProgressBar, redeemPaytmNumber);
                                    } else {
                                        isCashRequested = true;
                                        // isReferRequested must be cleared because onRewarded
                                        // checks the referral branch first.
                                        isReferRequested = false;
                                        videoAdListener.onRewarded(null);
                                    }

                                }
                            }
                        }
                    });
                    redeemDialog.show();
                    redeemProgressBar.setVisibility(View.VISIBLE);
                    redeemPaytmNumber.setVisibility(View.GONE);
                    redeemProceedButton.setVisibility(View.GONE);
                    // The threshold is checked against the displayed balance text, not a fresh
                    // read. A shown "56" is below 100, so the dialog shows the minimum message and
                    // closes after 4 s.
                    if (Double.parseDouble(coins.getText().toString()) < 100) {
                        if (!myApplication.isConnected()) {
                            Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                            if (redeemDialog.isShowing())
                                redeemDialog.cancel();
                        } else {
                            redeemProgressBar.setVisibility(View.GONE);
                            redeemErrorMessage.setText("You need a minimum of 100 coins to receive cash");
                            redeemErrorMessage.setVisibility(View.VISIBLE);
                            redeemErrorMessage.animate().alpha(1.0f).setDuration(600);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    redeemDialog.cancel();
                                }
                            }, 4000);
                        }
                    } else {
                        if (!myApplication.isConnected()) {
                            Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                            if (redeemDialog.isShowing())
                                redeemDialog.cancel();
                        } else {
                            myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                @Override
                                public void onSuccess(DocumentSnapshot documentSnapshot) {
                                    // A true MONEY_REQUESTED blocks a second request. A missing
                                    // field counts as no request.
                                    if (documentSnapshot.getBoolean("MONEY_REQUESTED") != null && documentSnapshot.getBoolean("MONEY_REQUESTED")) {
                                        redeemProgressBar.setVisibility(View.GONE);
                                        redeemErrorMessage.setText("You have already requested a cashback. Please wait for 7 working days to process your payment.");
                                        redeemErrorMessage.setVisibility(View.VISIBLE);
                                        redeemErrorMessage.animate().alpha(1.0f).setDuration(600);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                redeemDialog.cancel();
                                            }
                                        }, 4000);
                                    } else {
                                        redeemProceedButton.setVisibility(View.VISIBLE);
                                        redeemProgressBar.setVisibility(View.GONE);
                                        redeemPaytmNumber.setVisibility(View.VISIBLE);
                                        // Pre-fills the number saved by an earlier request, unless
                                        // it is absent or stored as "0".
                                        if (documentSnapshot.getString("PAYTM_NUMBER") != null && !"0".equals(documentSnapshot.getString("PAYTM_NUMBER")))
                                            redeemPaytmNumber.setText(documentSnapshot.getString("PAYTM_NUMBER"));
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        quizButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), QuizActivity.class));
            }
        });
        new PremiumUserChecker(myApplication).checkIfPremium();

    }

    /**
     * Validates the entered referral code against the user's own document and the referrer's
     * document. If valid, it awards the bonus, either directly or through the listener's
     * onRewarded. Each rejection shows its own message and restores the proceed button, or closes
     * the dialog when offline.
     */
    private void AwardBonus() {
        myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                String referrer = documentSnapshot.getString("REFERRER");
                // Unboxed without a null check, so the user document must have SHARE_COINS. The 95
                // cap lets one more +5 bonus reach at most 100. A user at 95 can still enter a
                // code, while one at 100 cannot.
                double userShareCoins = documentSnapshot.getDouble("SHARE_COINS");
                if (!entercodeField.getText().toString().equals(documentSnapshot.getString("EMAIL"))
                        && referrer.equals("NONE") && userShareCoins <= 95) {

                    // Looks the code up as an EMAIL value across all user documents.
                    myApplication.database.collection("USERS").whereEqualTo("EMAIL", entercodeField.getText().toString()).get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                            // No matching document means the code is rejected, or the dialog is
                            // closed if the device went offline meanwhile.
                            if ((queryDocumentSnapshots == null) || (queryDocumentSnapshots.size() == 0)) {
                                if (!myApplication.isConnected()) {
                                    Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                                    if (enterDialog.isShowing())
                                        enterDialog.cancel();
                                } else {
                                    enterErrorMessage.setVisibility(View.VISIBLE);
                                    enterErrorMessage.animate().alpha(1.0f).setDuration(600);
                                    enterErrorMessage.setText("The referrer does not exist");
                                    enterProgressBar.setVisibility(View.GONE);
                                    enterProceedButton.setVisibility(View.VISIBLE);
                                }
                            } else {

                                // If several documents share the email, only the first returned is
                                // used.
                                String referrersReferrer = queryDocumentSnapshots.getDocuments().get(0).getString("REFERRER");
                                double shareCoins = 0;
                                if (queryDocumentSnapshots.getDocuments().get(0).getDouble("SHARE_COINS") != null)
                                    shareCoins = queryDocumentSnapshots.getDocuments().get(0).getDouble("SHARE_COINS");

                                // A missing REFERRER on the referrer is treated as empty, so it
                                // cannot match the current user's email.
                                if (referrersReferrer == null)
                                    referrersReferrer = "";
                                // Rejects a referrer who was referred by this user, so two users
                                // cannot refer each other. It also rejects a referrer already
                                // above 95 share coins, since the referrer also gets +5.
                                if (referrersReferrer.equals(FirebaseAuth.getInstance().getCurrentUser().getEmail()) || shareCoins > 95) {
                                    if (referrersReferrer.equals(FirebaseAuth.getInstance().getCurrentUser().getEmail())) {
                                        if (!myApplication.isConnected()) {
                                            Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                                            if (enterDialog.isShowing())
                                                enterDialog.cancel();
                                        } else {
                                            enterErrorMessage.setVisibility(View.VISIBLE);
                                            enterErrorMessage.animate().alpha(1.0f).setDuration(600);
                                            enterErrorMessage.setText("This user was already referred by you");
                                            enterProgressBar.setVisibility(View.GONE);
                                            enterProceedButton.setVisibility(View.VISIBLE);
                                        }
                                    } else if (shareCoins > 95) {
                                        if (!myApplication.isConnected()) {
                                            Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                                            if (enterDialog.isShowing())
                                                enterDialog.cancel();
                                        } else {
                                            enterErrorMessage.setVisibility(View.VISIBLE);
                                            enterErrorMessage.animate().alpha(1.0f).setDuration(600);
                                            enterErrorMessage.setText("Referrer's share limit reached");
                                            enterProgressBar.setVisibility(View.GONE);
                                            enterProceedButton.setVisibility(View.VISIBLE);
                                        }
                                    }

                                } else {//code valid
                                    // Both references are stored in fields before either route,
                                    // because onRewarded reads them when it calls
                                    // runBonusTransaction.
                                    ReferrerPath = queryDocumentSnapshots.getDocuments().get(0).getReference();
                                    UserPath = myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid());
                                    if (myApplication.isPremiumUser || myApplication.areAdsEnabled.equals("NO")){
                                        videoAdListener.onRewarded(null);
                                    }
                                    else {
                                        runBonusTransaction(ReferrerPath, UserPath, enterDialog, enterErrorMessage, enterProgressBar, enterProceedButton, entercodeField.getText().toString());
                                    }
                                }

                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            enterErrorMessage.setVisibility(View.VISIBLE);
                            enterErrorMessage.animate().alpha(1.0f).setDuration(600);
                            enterErrorMessage.setText("The referrer does not exist");
                            enterProgressBar.setVisibility(View.GONE);
                            enterProceedButton.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // Reasons are tested in order: self-referral, then an existing referrer, then
                    // the user's own cap. Only the first match is reported.
                    if (entercodeField.getText().toString().equals(FirebaseAuth.getInstance().getCurrentUser().getEmail())) {
                        if (!myApplication.isConnected()) {
                            Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                            if (enterDialog.isShowing())
                                enterDialog.cancel();
                        } else {
                            enterErrorMessage.setVisibility(View.VISIBLE);
                            enterErrorMessage.animate().alpha(1.0f).setDuration(600);
                            enterErrorMessage.setText("You can not refer yourself");
                            enterProgressBar.setVisibility(View.GONE);
                            enterProceedButton.setVisibility(View.VISIBLE);
                        }
                    } else if (!referrer.equals("NONE")) {
                        if (!myApplication.isConnected()) {
                            Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                            if (enterDialog.isShowing())
                                enterDialog.cancel();
                        } else {
                            enterErrorMessage.setVisibility(View.VISIBLE);
                            enterErrorMessage.animate().alpha(1.0f).setDuration(600);
                            enterErrorMessage.setText("You have already entered a referral code!");
                            enterProgressBar.setVisibility(View.GONE);
                            enterProceedButton.setVisibility(View.VISIBLE);
                        }

                    } else if (userShareCoins > 95) {
                        if (!myApplication.isConnected()) {
                            Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                            if (enterDialog.isShowing())
                                enterDialog.cancel();
                        } else {
                            enterErrorMessage.setVisibility(View.VISIBLE);
                            enterErrorMessage.animate().alpha(1.0f).setDuration(600);
                            enterErrorMessage.setText("Share bonus limit reached");
                            enterProgressBar.setVisibility(View.GONE);
                            enterProceedButton.setVisibility(View.VISIBLE);
                        }

                    }

                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failed read of the user's own document shows a generic toast and re-enables
                // the proceed button.
                Toast.makeText(myApplication, "An unknown error occured. Please try again later", Toast.LENGTH_SHORT).show();
                enterProgressBar.setVisibility(View.GONE);
                enterProceedButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Tells the shared ad listener which flow is waiting. runBonusTransaction and RequestCash each
     * clear their own flag.
     */
    boolean isCashRequested = false;
    boolean isReferRequested = false;
    /**
     * Set by AwardBonus once a code is accepted, and read by onRewarded when it calls
     * runBonusTransaction.
     */
    DocumentReference ReferrerPath;
    DocumentReference UserPath;

    /**
     * Writes the payout number and MONEY_REQUESTED = true in one batch, so either both fields
     * change or neither does. update fails if the user document does not exist. On success it
     * confirms, closes the dialog after 1.5 s and emails the request in the background.
     */
    private void RequestCash(Dialog redeemDialog, TextView redeemProceedButton, TextView redeemErrorMessage, ProgressBar redeemProgressBar, TextView redeemPaytmNumber) {
        WriteBatch batch = myApplication.database.batch();
        batch.update(myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid()), "PAYTM_NUMBER", redeemPaytmNumber.getText().toString());
        batch.update(myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid()), "MONEY_REQUESTED", true);
        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                redeemProgressBar.setVisibility(View.GONE);
                redeemProceedButton.setVisibility(View.GONE);
                redeemErrorMessage.setText("Your request has been forwarded. Please wait for 7 working days to receive your money");
                redeemErrorMessage.setVisibility(View.VISIBLE);
                redeemPaytmNumber.setVisibility(View.GONE);
                redeemErrorMessage.animate().alpha(1.0f).setDuration(600);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        redeemDialog.cancel();
                        redeemPaytmNumber.setText("");
                    }
                }, 1500);
                // The mail is sent inside an AsyncTask because Android does not allow network
                // calls on the main thread. A mail failure only prints a stack trace, and the
                // batch has already been committed by then.
                new AsyncTask<Integer, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(Integer... integers) {
                        GMailSender sender = new GMailSender("redeemer@mail.example", "MAIL_PASSWORD_PLACEHOLDER");
                        try {
                            // The body carries the display name, a fixed amount of 100, the
                            // entered number and the current time. The user's email is passed as
                            // the third argument.
                            sender.sendMail("PAYTM Cash Requested",
                                    "UserName : " + FirebaseAuth.getInstance().getCurrentUser().getDisplayName() + "\nAmount : 100\nPaytm Number : " + redeemPaytmNumber.getText().toString() + "\nTime : " + Calendar.getInstance().getTime().toString(),
                                    FirebaseAuth.getInstance().getCurrentUser().getEmail(), "payouts@mail.example");
                            Log.i("DEBUG", "HEY THERE");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                }.execute();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure the number field is made visible and then hidden again, and its text
                // is cleared. The dialog is left showing the error with the proceed button
                // available.
                redeemProceedButton.setVisibility(View.VISIBLE);
                redeemProgressBar.setVisibility(View.GONE);
                redeemPaytmNumber.setVisibility(View.VISIBLE);
                redeemErrorMessage.setText("Something went wrong!\nPlease try again");
                redeemErrorMessage.setVisibility(View.VISIBLE);
                redeemPaytmNumber.setVisibility(View.GONE);
                redeemErrorMessage.animate().alpha(1.0f).setDuration(600);
                redeemPaytmNumber.setText("");
            }
        });
        // Cleared as soon as the commit is scheduled, not when it completes.
        isCashRequested = false;
    }

    /**
     * The entercodeField parameter is the entered code as a string and shadows the field of the
     * same name. The offline branch closes the enterDialog field rather than referDialog.
     */
    private void runBonusTransaction(DocumentReference ReferrerPath, DocumentReference UserPath, Dialog referDialog, TextView referErrorMessage,
                                     ProgressBar referProgressBar, TextView referProceedButton, String entercodeField) {

        if (!myApplication.isConnected()) {
            Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
            if (enterDialog.isShowing())
                enterDialog.cancel();
        } else
            myApplication.database.runTransaction(new Transaction.Function<Double>() {
                @Nullable
                @Override
                public Double apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                    DocumentSnapshot referrerSnapshot = transaction.get(ReferrerPath);
                    DocumentSnapshot userSnapshot = transaction.get(UserPath);
                    // The referrer gets +5, or starts at 5 if SHARE_COINS is missing. The user's
                    // SHARE_COINS, QUIZ_COINS and COINS_REDEEMED must all exist.
                    double referrerCoins = 5;
                    if (referrerSnapshot.getDouble("SHARE_COINS") != null)
                        referrerCoins = referrerSnapshot.getDouble("SHARE_COINS")
                                + 5;
                    double userCoins = userSnapshot.getDouble("SHARE_COINS")
                            + 5;

                    // Computes the new balance for display. For example, user SHARE_COINS 10,
                    // QUIZ_COINS 20 and COINS_REDEEMED 0 give userCoins 15 and a total of 35.
                    double totalCoins = userSnapshot.getDouble("QUIZ_COINS") + userCoins
                            - userSnapshot.getDouble("COINS_REDEEMED");

                    // Stored as rounded whole numbers. REFERRER is set to the entered code, which
                    // makes later attempts fail the "NONE" check.
                    transaction.update(UserPath, "SHARE_COINS", Math.round(userCoins));
                    transaction.update(ReferrerPath, "SHARE_COINS", Math.round(referrerCoins));
                    transaction.update(UserPath, "REFERRER", entercodeField);


                    return totalCoins;
                }
            }).addOnSuccessListener(new OnSuccessListener<Double>() {
                @Override
                public void onSuccess(Double totalCoins) {
                    // Updates the shared balance view with the transaction's returned total, not
                    // by reading the document again.
                    coins.setText(String.valueOf(Math.round(totalCoins)));

                    Toast.makeText(myApplication, "Referrer added successfully!", Toast.LENGTH_LONG).show();
                    enterProgressBar.setVisibility(View.GONE);
                    enterProceedButton.setVisibility(View.VISIBLE);
                    referDialog.cancel();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    referErrorMessage.setVisibility(View.VISIBLE);
                    referErrorMessage.animate().alpha(1.0f).setDuration(600);
                    referErrorMessage.setText("Something went wrong");
                    referProgressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    referProceedButton.setVisibility(View.VISIBLE);
                    enterProgressBar.setVisibility(View.GONE);
                    enterProceedButton.setVisibility(View.VISIBLE);
                }
            });
        // Cleared as soon as the transaction is started, before it completes.
        isReferRequested = false;
    }

    /**
     * Switches to the signed-in layout and fills in the name, email and round avatar.
     */
    private void onSignedIn(FirebaseUser currentUser) {
        signedInView.setVisibility(View.VISIBLE);
        notSignedInView.setVisibility(View.GONE);
        String name = currentUser.getDisplayName();
        // If the user has no display name, it takes the first provider that has one. Once a name
        // is set, later providers are ignored.
        for (UserInfo userInfo : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
            if (name == null && userInfo.getDisplayName() != null) {
                name = userInfo.getDisplayName();
            }
        }
        nameTextView.setText(name);
        emailTextView.setText(currentUser.getEmail());

        // The loader is hidden and the thumbnail made opaque only when Glide delivers an image.
        // Sign-out sets the alpha back to 0.
        Glide.with(myApplication)
                .load(currentUser.getPhotoUrl())
                .apply(RequestOptions.circleCropTransform())
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        thumbnail.setAlpha(1.0f);
                        thumbnail.setImageDrawable(resource);
                        loader.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the sign-in intent started by the sign-in button.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult throws ApiException when Google sign-in failed, and that case is
                    // only logged.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    firebaseAuthWithGoogle(account);
                } catch (ApiException e) {
                    Log.w(TAG, "Google sign in failed", e);
                }
            } else if (resultCode == Activity.RESULT_CANCELED || !myApplication.isConnected()) {
                Toast.makeText(myApplication, "You are Offline!", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and signs in. On success it shows
     * the profile, syncs user data with a blocking loader, then refreshes the balance. The
     * listener is tied to the activity, so it is dropped if that activity stops before the task
     * finishes.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");
                            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            if (user == null)
                                Toast.makeText(myApplication, "no user", Toast.LENGTH_SHORT).show();
                            if (user != null) {

                                Toast.makeText(myApplication, "Signed-in as "
                                        + user.getEmail(), Toast.LENGTH_SHORT).show();

                                onSignedIn(user);

                                // The loader must be shown before sync starts, because both sync
                                // callbacks dismiss loadingDialog.
                                showLoader("Setting up your account...");
                                new UserDataSynchronizer().sync(myApplication, user, shared.getLanguage())
                                        .addOnCompletedLoadedListener(new UserDataSynchronizer.OnCompletedLoadedListener() {
                                            @Override
                                            public void onSuccess(String userLanguage) {
                                                // The logged-in flag is set to "in" only after sync
                                                // succeeds.
                                                shared.setloggedIn(getActivity(), "in");


                                                loadingDialog.dismiss();
                                                // Deletes two documents from PREFERRED_LANGUAGES:
                                                // one under a fixed ID and one named after the
                                                // language currently saved in preferences.
                                                myApplication.database.collection("USERS").document(user.getUid()).collection("PREFERRED_LANGUAGES").document("SAFE_PARCELABLE_NULL_STRING").delete();
                                                myApplication.database.collection("USERS").document(user.getUid()).collection("PREFERRED_LANGUAGES").document(shared.getLanguage()).delete();

                                                //set coins

                                                myApplication.database.collection("USERS").document(user.getUid()).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                                    @Override
                                                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                                                        // Unlike the read in setup, this has no null guard,
                                                        // so all three coin fields must already exist on the
                                                        // user document.
                                                        double shareCoins = documentSnapshot.getDouble("SHARE_COINS") +
                                                                documentSnapshot.getDouble("QUIZ_COINS") -
                                                                documentSnapshot.getDouble("COINS_REDEEMED");
                                                        coins.setText(String.valueOf(
                                                                Math.round(shareCoins)));
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {

                                                    }
                                                });

                                            }

                                            @Override
                                            public void onFailure() {
                                                loadingDialog.dismiss();
                                                Toast.makeText(myApplication, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                // Runs alongside the sync rather than after it.
                                new PremiumUserChecker(myApplication).checkIfPremium();
                            }

                        } else {
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                        }
                    }
                });
    }


    /**
     * Builds a non-cancellable dialog showing msg and stores it in loadingDialog, replacing any
     * earlier reference. The caller is responsible for dismissing it.
     */
    private void showLoader(String msg) {
        AlertDialog.Builder loadingAlert = new AlertDialog.Builder(getActivity());
        loadingAlert.setCancelable(false);
        View layoutView = LayoutInflater.from(myApplication).inflate(R.layout.loading_dialog, null);
        loadingAlert.setView(layoutView);
        ((TextView) layoutView.findViewById(R.id.msg)).setText(msg);
        loadingDialog = loadingAlert.create();
        loadingDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_round_background));
        loadingDialog.show();
    }
}
