/*
 * Hosts the app's four bottom-navigation tabs (home categories, bookmarks, likes, profile),
 * keeping exactly one tab fragment in the R.id.main container and swapping between loader,
 * offline, no-data and content panels. Start-up runs in a fixed order: theme, view lookup,
 * listeners and reminder alarm, launch-intent routing, local-table clearing, an asynchronous
 * version check and notification channels. The version check gates deep-link handling, and when no
 * share link is present the home fragment is loaded from that callback. Notification and
 * share-link intents are forwarded to ChatActivity or QuizActivity. The selected tab also decides
 * which options-menu items appear.
 */
package in.lordaza.blushedd;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;

import in.lordaza.blushedd.firebase.VersionChecker;
import in.lordaza.blushedd.fragments.BookmarksFragment;
import in.lordaza.blushedd.fragments.CategoryFragment;
import in.lordaza.blushedd.fragments.LikesFragment;
import in.lordaza.blushedd.fragments.MyAccountFragment;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity{


    /**
     * Set just before a share link opens ChatActivity, so the next onResume puts a fresh
     * CategoryFragment in place and clears the flag again.
     */
    private boolean cameBackFromShareURI = false;
    /**
     * These values are compared with the "landing" intent extra in checkCustomNotificationIntent;
     * an intent must carry one of these exact strings to pick a tab.
     */
    public static final String LANDING_ACCOUNT = "Profile Page";
    public static final String LANDING_BOOKMARKS = "Bookmarks Page";
    public static final String LANDING_CATEGORIES = "Categories Page";
    public static final String LANDING_FAVOURITES = "Likes Page";
    public static final String LANDING_QUIZ = "Quiz Page";
    private MyApplication myApplication;
    private FrameLayout mainView;
    private LinearLayout offlineView;
    private LinearLayout loader, noDataView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BottomNavigationView bottomNavigationView;
    /**
     * The fragment refreshFragment last committed; it is removed before each replacement.
     * onResume's share-link path commits a CategoryFragment without updating this field.
     */
    Fragment fragment = null;
    private Toolbar toolbar;
    private ShimmerFrameLayout shimmerFrameLayout;
    private TextView toolbar1Title;
    private AlarmManager alarmManager;
    private SharedPreferences prefStoryID;

    private MenuItem versionText;
    /**
     * Chosen by the navigation listener and read by onCreateOptionsMenu: the profile tab shows the
     * version item, home shows the dark-mode toggle, and the other tabs show an empty menu.
     */
    boolean SHOW_VERSION = false;
    boolean SHOW_DARK_MODE = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        myApplication = (MyApplication) getApplicationContext();

        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it; recreate() from the dark-mode toggle passes through here again.
        if(myApplication.shared.getDarkMode()){
            setTheme(R.style.DarkTheme);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        shimmerFrameLayout = findViewById(R.id.shimmer);
        // Runs only until hideShimmer at the end of setup, so it covers just the synchronous part
        // of start-up.
        shimmerFrameLayout.startShimmerAnimation();
        // setup reads the fields assigned here (toolbar, navigation view, prefs, alarm manager),
        // so the two calls cannot swap places.
        assignVariables();
        setup();
        checkCustomNotificationIntent();
        // Runs on every create, so the likes, bookmarks and category tables start empty each time
        // the activity is built.
        clearLikeCategoryBookmarkLocalDB();
        // Asynchronous; the share-link check and the first home-fragment load happen only when the
        // version is reported as supported.
        checkForVersion();
        createNotificationChannel();
    }
    public void assignVariables(){
        mainView = findViewById(R.id.main);
        offlineView = findViewById(R.id.offline);
        loader = findViewById(R.id.loader);
        noDataView = findViewById(R.id.no_data);
        swipeRefreshLayout = findViewById(R.id.swipe);
        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        toolbar = findViewById(R.id.mainToolbar);
        toolbar.setTitle("Home");

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Private preferences file whose "COUNT" value enables the daily reminder below and whose
        // "isSet" flag stops it from being scheduled again.
        prefStoryID = this.getSharedPreferences("ReadStoryID", Context.MODE_PRIVATE);

    }
    public void setup(){
        setSupportActionBar(toolbar);
        findViewById(R.id.toolbar1Back).setVisibility(View.GONE);
        findViewById(R.id.toolbar1Title).setVisibility(View.GONE);

        // Resets every tab icon to its plain version, then gives the chosen tab its selected icon
        // and toolbar title. Returning true lets the view mark the item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                resetButtonNotSelected(bottomNavigationView.getMenu());
                switch (item.getItemId()){
                    case R.id.bottom_nav_home:
                        toolbar.setTitle("Home");
                        item.setIcon(R.drawable.ic_home_selected);
                        break;
                    case R.id.bottom_nav_my_account:
                        toolbar.setTitle("Profile");
                        item.setIcon(R.drawable.ic_account_selected);
                        break;
                    case R.id.bottom_nav_bookmarks:
                        toolbar.setTitle("Bookmarks");
                        item.setIcon(R.drawable.ic_boookmark_selected);
                        break;
                    case R.id.bottom_nav_likes:
                        toolbar.setTitle("Likes");
                        item.setIcon(R.drawable.ic_like_selected);
                        break;
                }
                if(item.getItemId() == R.id.bottom_nav_my_account) {
                    SHOW_VERSION = true;
                    SHOW_DARK_MODE = false;
                    invalidateOptionsMenu();
                }else if(item.getItemId() == R.id.bottom_nav_home){
                    SHOW_DARK_MODE = true;
                    SHOW_VERSION = false;
                    invalidateOptionsMenu();
                }else{
                    SHOW_VERSION = false;
                    SHOW_DARK_MODE = false;
                    invalidateOptionsMenu();
                }
                // Tapping the tab that is already selected keeps its current fragment; only a
                // change of tab builds a new one.
                if(item.getItemId()!=bottomNavigationView.getSelectedItemId()){
                    refreshFragment(item.getItemId());
                }
                return true;
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout();
            }
        });

        View footer = findViewById(R.id.footer);
        footer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(MainActivity.this, "Version 2.4", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Schedule a daily 19:00 reminder to continue reading, once
        if(prefStoryID.getInt("COUNT", 0) > 0 && !prefStoryID.getBoolean("isSet", false)){

            // Only the time of day is set, so the first trigger falls on today. If 19:00 has
            // already passed, that time lies in the past and AlarmManager delivers the first
            // broadcast straight away, then repeats every INTERVAL_DAY.
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.HOUR_OF_DAY, 19);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            Intent continueIntent = new Intent(getApplicationContext(), ContinueNotificationReceiver.class);

            // The fixed request code 100 and FLAG_UPDATE_CURRENT resolve to the same PendingIntent
            // each time, so scheduling again replaces the alarm rather than adding a second one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 100, continueIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

            // Persisted so later launches skip scheduling, even across process restarts.
            this.prefStoryID.edit().putBoolean("isSet", true).apply();

        }
        // Subscribes on every create; only success is logged. The topic names match the ids of two
        // channels built in createNotificationChannel.
        FirebaseMessaging.getInstance().subscribeToTopic("Story").addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("ABC", "MainActivity: Subscribed to Topic:  Story");
            }
        });
        FirebaseMessaging.getInstance().subscribeToTopic( "newStory").addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("ABC", "MainActivity: Subscribed to Topic:  newStory");
            }
        });
        hideShimmer();

    }
    /**
     * Pull-to-refresh handler: shows the loader, empties the local table belonging to the current
     * tab, then rebuilds that tab's fragment. The profile tab has no table and is simply rebuilt.
     */
    void refreshLayout(){

        mainView.setVisibility(View.GONE);
        offlineView.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);

        switch (bottomNavigationView.getSelectedItemId()){
            case R.id.bottom_nav_likes:
                myApplication.localDB.deleteAllLikedStories();
                break;
            case R.id.bottom_nav_bookmarks:
                myApplication.localDB.deleteAllBookmarkStories();
                break;
            case R.id.bottom_nav_home:
                try {
                    myApplication.localDB.deleteAllCategories();
                }catch (Exception e){
                }
                break;
        }
        refreshFragment(bottomNavigationView.getSelectedItemId());
    }
    public void checkCustomNotificationIntent(){
        // Routes a launch intent: a "landing" extra selects a tab or opens the quiz, and otherwise
        // a "fromNotification" extra hands off to checkForNotificationURI. A "landing" value that
        // matches no constant leaves selectedLanding at -1, so no tab changes.
        if(getIntent() != null && getIntent().getExtras() != null  && getIntent().getExtras().get("landing")!=null){
            String landingActivity = getIntent().getExtras().get("landing").toString();
            int selectedLanding = -1;
            switch (landingActivity){
                case LANDING_ACCOUNT:
                    selectedLanding = 0;
                    break;
                case LANDING_BOOKMARKS:
                    selectedLanding = 1;
                    break;
                case LANDING_CATEGORIES:
                    selectedLanding = 2;
                    break;
                case LANDING_FAVOURITES:
                    selectedLanding = 3;
                    break;
                case LANDING_QUIZ:
                    selectedLanding = 4;
                    break;
            }
            // Menu positions rather than ids are used, so this depends on the menu order home(0),
            // bookmarks(1), likes(2), profile(3); for example LANDING_FAVOURITES gives 3, which
            // selects position 2.
            switch (selectedLanding){
                case 0:
                    bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(3).getItemId());
                    break;
                case 1:
                    bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(1).getItemId());
                    break;
                case 2:
                    bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(0).getItemId());
                    break;
                case 3:
                    bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(2).getItemId());
                    break;
                case 4:
                    // The quiz needs a signed-in Firebase user; without one the profile tab
                    // (position 3) is shown instead.
                    if(FirebaseAuth.getInstance().getCurrentUser() != null)
                        startActivity(new Intent(MainActivity.this, QuizActivity.class));
                    else
                        bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(3).getItemId());
                    break;
            }
            // Rebuilds the fragment for whichever tab is now selected, whether or not the landing
            // value matched anything.
            refreshFragment(bottomNavigationView.getSelectedItemId());
        }else if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get("fromNotification") != null){
            checkForNotificationURI();
        }

    }
    /**
     * Expects the menu to hold at least four items, because getItem(i) is called for positions 0
     * to 3.
     */
    private void resetButtonNotSelected(Menu menu){
        for(int i=0;i<4;i++){
            MenuItem menuItem = menu.getItem(i);
            switch (menuItem.getItemId()){
                case R.id.bottom_nav_home:
                    menuItem.setIcon(R.drawable.ic_home);
                    break;
                case R.id.bottom_nav_my_account:
                    menuItem.setIcon(R.drawable.ic_account);
                    break;
                case R.id.bottom_nav_bookmarks:
                    menuItem.setIcon(R.drawable.ic_bookmark);
                    break;
                case R.id.bottom_nav_likes:
                    menuItem.setIcon(R.drawable.ic_like);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The version branch is tested first, so if both flags were true only the version item
        // would show. invalidateOptionsMenu in the navigation listener triggers this rebuild.
        if(SHOW_VERSION){
            this.getMenuInflater().inflate(R.menu.account_version_menu, menu);

            versionText = menu.findItem(R.id.account_version_text);
            versionText.setTitle("V2.4");
            MenuItemCompat.setShowAsAction(versionText, MenuItem.SHOW_AS_ACTION_ALWAYS);
            versionText.setVisible(SHOW_VERSION);
        }else if(SHOW_DARK_MODE){
            this.getMenuInflater().inflate(R.menu.dark_mode_toggle, menu);
            MenuItem darkMode = menu.findItem(R.id.dark_toggle);

            darkMode.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Flips the stored preference and recreates the activity, so onCreate applies
                    // or drops DarkTheme before views are inflated. A toast appears only when
                    // turning dark mode on.
                    if(myApplication.shared.getDarkMode()){
                        myApplication.shared.setDarkMode(false);
                    }else{
                        myApplication.shared.setDarkMode(true);
                        Toast.makeText(myApplication, "Dark mode on!", Toast.LENGTH_SHORT).show();
                    }
                    MainActivity.this.recreate();
                    // Returning false marks the click as not consumed, so normal menu handling
                    // still runs after the listener.
                    return false;
                }
            });
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {


        return true;
    }
    private void clearLikeCategoryBookmarkLocalDB(){
        try {
            myApplication.localDB.deleteAllCategories();
            myApplication.localDB.deleteAllLikedStories();
            myApplication.localDB.deleteAllBookmarkStories();

        }catch (Exception e){}
    }
    private void hideShimmer(){
        shimmerFrameLayout.stopShimmerAnimation();
        shimmerFrameLayout.setVisibility(View.GONE);
    }
    public void checkForVersion(){
        VersionChecker versionChecker = new VersionChecker();
        // Exactly one of the two callbacks is expected per check: supported goes on to share-link
        // handling, unsupported shows the blocking dialog.
        versionChecker.check(myApplication).addOnStatusLoadedListener(new VersionChecker.onStatusLoadedListener() {
            @Override
            public void onVersionSupported() {
                checkForShareURI();
            }

            @Override
            public void onVersionNotSupported() {
                showVersionNotSupported();
            }
        });
    }

    private void checkForNotificationURI(){
        final Intent intent = getIntent();
        // Reaching here means the extra exists, but only a boolean true continues; any other value
        // yields the default false and nothing happens.
        boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        if(fromNotification){
            String storyID = intent.getStringExtra("id");
            Intent chatIntent = new Intent(MainActivity.this, ChatActivity.class);
            chatIntent.putExtra("fromNotification", true);
            chatIntent.putExtra("id", storyID);
            // NEW_TASK with CLEAR_TASK starts ChatActivity in a fresh task and clears the existing
            // one, so this activity does not stay behind it.
            chatIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(chatIntent);
        }
    }

    private void checkForShareURI(){
        // Looks for a Firebase Dynamic Link in the launch intent and opens the linked story, read
        // from its "storyID" query parameter, in ChatActivity. Both listeners are bound to this
        // activity, so they are dropped once it stops.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(MainActivity.this,
                new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if(pendingDynamicLinkData != null){
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            String storyID = deepLink.getQueryParameter("storyID");
                            Log.d("ABC","STORYID: "+storyID);
                            Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                            intent.putExtra("id",storyID);
                            intent.putExtra("fromShareURI", true);
                            // Set before startActivity so that the onResume after ChatActivity
                            // returns rebuilds the home fragment.
                            cameBackFromShareURI = true;
                            startActivity(intent);
                        }else{
                            Log.d("ABC", "FALSE");
                            // No link: this is where the home fragment is first loaded when home
                            // is the selected tab; other tabs were already built by
                            // checkCustomNotificationIntent.
                            if(bottomNavigationView.getSelectedItemId() == R.id.bottom_nav_home){
                                refreshFragment(bottomNavigationView.getSelectedItemId());
                            }
                        }

                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed lookup falls back to the same home load as the no-link case, so
                        // the screen still fills.
                        if(bottomNavigationView.getSelectedItemId() == R.id.bottom_nav_home){
                            refreshFragment(bottomNavigationView.getSelectedItemId());
                        }
                    }
                });
    }

    private void showVersionNotSupported(){
        loader.setVisibility(View.GONE);
        // Not cancelable, so back presses and outside taps cannot dismiss it; only its two buttons
        // close it.
        AlertDialog pDialog = new AlertDialog.Builder(this).setTitle("Version not supported")
                .setMessage(R.string.not_supported_msg)
                .setCancelable(false)
                .create();
        pDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_round_background));

        pDialog.setButton(Dialog.BUTTON_POSITIVE, "GO TO PLAY STORE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the app's own package name, so the store page always matches the installed
                // app.
                Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
                Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store activity out of the back stack once the user leaves
                // it.
                goToPlayStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // Keep the blocking dialog up when the user returns from the store
                showVersionNotSupported();
                startActivity(goToPlayStore);
            }
        });
        pDialog.setButton(Dialog.BUTTON_NEGATIVE, "CLOSE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // CLOSE ends this activity, leaving the unsupported version without a usable main
                // screen.
                finish();
            }
        });
        pDialog.show();
    }

    public void refreshFragment(int id){
        // The old fragment is removed in its own transaction before the new one is created.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        switch (id){
            case R.id.bottom_nav_home:
                fragment = new CategoryFragment();
                break;
            case R.id.bottom_nav_bookmarks:
                fragment = new BookmarksFragment();
                break;
            case R.id.bottom_nav_likes:
                fragment = new LikesFragment();
                break;
            case R.id.bottom_nav_my_account:
                // The profile fragment alone is given the application object through its
                // constructor.
                fragment = new MyAccountFragment(myApplication);
                break;
            // Any id other than the four tabs returns here, after the removal above, without
            // adding a new fragment or showing the loader.
            default:
                return;
        }
        showLoader();
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main, fragment);

        // commit throws IllegalStateException once the activity state has been saved; in that case
        // the activity finishes instead of showing a stale screen.
        try {
            ft.commit();
        }catch (IllegalStateException e){
            e.printStackTrace();
            finish();
        }
    }
    /**
     * Each show method makes exactly one of the four panels visible and hides the other three.
     */
    public void showLoader(){
        loader.setVisibility(View.VISIBLE);
        mainView.setVisibility(View.GONE);
        offlineView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
    }
    public void showOfflineView(){
        loader.setVisibility(View.GONE);
        mainView.setVisibility(View.GONE);
        offlineView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);

    }
    public void showMainView(){
        loader.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
        offlineView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);

    }
    public void showNoDataView(){
        loader.setVisibility(View.GONE);
        mainView.setVisibility(View.GONE);
        offlineView.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With the activity already running, an "account" extra switches to the profile tab and
        // rebuilds it explicitly.
        if(intent.getBooleanExtra("account", false)){
            bottomNavigationView.setSelectedItemId(R.id.bottom_nav_my_account);
            refreshFragment(R.id.bottom_nav_my_account);
        }

        // Handles share links that arrive while the activity is alive. Unlike checkForShareURI, it
        // does not set cameBackFromShareURI, so returning from ChatActivity keeps the current
        // fragment.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if(pendingDynamicLinkData != null){
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            String storyID = deepLink.getQueryParameter("storyID");
                            Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                            intent.putExtra("id",storyID);
                            intent.putExtra("fromShareURI", true);
                            startActivity(intent);
                        }
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the container with CategoryFragment directly, bypassing refreshFragment, so the
        // fragment field still holds its earlier value.
        if(cameBackFromShareURI){
            final CategoryFragment categoryFrag = new CategoryFragment();
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main, categoryFrag);
            ft.commit();
            cameBackFromShareURI = false;
        }
        // Shows the rating dialog whenever the counter is a multiple of five, for example at 0, 5
        // or 10 but not at 7, on every resume while it stays there.
        if(myApplication.chatActivityLeaveCount%5 == 0){
            RateDialog rateDialog = new RateDialog();
            rateDialog.showDialog(this);
        }
    }

    public void stopLoader() {
        loader.setVisibility(View.GONE);
        // Also ends the spinner that a pull-to-refresh gesture starts.
        swipeRefreshLayout.setRefreshing(false);

    }
    private void createNotificationChannel(){
        // Channels exist only from API 26; on earlier versions nothing is created. Creating a
        // channel whose id already exists does not raise its importance.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel("newStory","New Story Notifications",NotificationManager.IMPORTANCE_MAX);
            channel.setDescription("This is the main channel for receiving new story notifications.");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            NotificationChannel channel1 = new NotificationChannel("continueStory","Continue Story Notifications",NotificationManager.IMPORTANCE_DEFAULT);
            channel1.setDescription("This is the main channel for continue story notifications.");
            notificationManager.createNotificationChannel(channel1);

            NotificationChannel channel2 = new NotificationChannel("Story","Story Notifications",NotificationManager.IMPORTANCE_DEFAULT);
            channel2.setDescription("This is the main channel for story notifications.");
            notificationManager.createNotificationChannel(channel2);

        }
    }
}
