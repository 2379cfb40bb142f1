/*
 * Shows a story as a chat that grows one message at a time, with messages fetched from the server
 * in pages or taken whole from the local cache. onCreate reads the intent, starts ad loading and
 * the server progress fetch, then gets the Story from the JSON extra or from StoryFetcher.
 * onStoryLoaded fills allMessages and calls showUpToProgress, which reveals messages up to the
 * saved progress and calls loadNextPage for more pages. Taps, swipes and the autoplay runnable
 * then all go through nextMessage, which stops at ad slots and at the end. Progress is written
 * locally on every reveal, and onPause writes it to the server.
 */
package in.lordaza.blushedd;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;

import in.lordaza.blushedd.adapters.MessageAdapter;
import in.lordaza.blushedd.firebase.AdChecker;
import in.lordaza.blushedd.firebase.MsgsFetcher;
import in.lordaza.blushedd.firebase.ProgressFetcher;
import in.lordaza.blushedd.firebase.StoryFetcher;
import in.lordaza.blushedd.models.Message;
import in.lordaza.blushedd.models.Story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the story given by the "id" extra one message at a time. The "story" extra carries the
 * Story as JSON; without it (notifications, shared links) the story is fetched by id.
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Messages requested per fetch, and a page shorter than this marks the end in loadNextPage.
     * For a 40-message story the pages are 20, 20 and 0, and the empty third page sets allLoaded.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Milliseconds between autoplay ticks, used for the first post in toggleAutoplay and for every
     * repost in the runnable.
     */
    private static final long AUTOPLAY_DELAY = 1500;

    /**
     * Read and changed by MessageAdapter and VideoAdListener.
     */
    public boolean isAutoplaying = false;
    /**
     * Set by showAd and cleared when the loading dialog is cancelled; while it is true,
     * nextMessage returns at once.
     */
    public boolean isShowingAd = false;

    private MyApplication myApplication;
    private FirebaseUser user;
    private boolean isDarkMode = false;

    private String storyId;
    private Story story;
    /**
     * Used only by onBackPressed to decide whether MainActivity must be opened beneath.
     */
    private boolean fromNotification, fromShareURI;

    private Toolbar toolbar;
    private RecyclerView chatRecyclerView;
    private ProgressBar loader;
    private MessageAdapter messageAdapter;
    /**
     * Kept from onCreateOptionsMenu so toggleAutoplay can swap the play/pause icon; it is null
     * until the menu exists, which toggleAutoplay checks.
     */
    private Menu menu;

    // Messages loaded so far, and the first part of them that is on screen.
    private List<Message> allMessages = new ArrayList<>();
    /**
     * The list MessageAdapter displays, so it is never replaced. It stays a prefix of allMessages
     * because it only grows by appending allMessages.get(shown.size()).
     */
    private List<Message> shown = new ArrayList<>();
    /**
     * MESSAGE_ID of the last fetched message, passed to MsgsFetcher as the page cursor; -1 before
     * the first page.
     */
    private int lastMsgId = -1;
    /**
     * True once allMessages holds the whole story, from a full cache or a short page; it stops
     * further fetches and lets nextMessage end the story.
     */
    private boolean allLoaded = false;
    /**
     * Keeps one page request in flight at a time; it is cleared on both success and failure, so a
     * later call can retry.
     */
    private boolean isFetching = false;
    /**
     * Only when the cache held nothing at load time is a story read whole from the server written
     * to it.
     */
    private boolean cacheWasEmpty = false;
    // Where the reader resumes: the larger of the local and the server history.
    private int progress;

    /**
     * Message indexes that get an ad before them. They are sorted in onStoryLoaded so that
     * isAdSlot can walk them with one forward index.
     */
    private List<Integer> adLocations = new ArrayList<>();
    // Index in adLocations of the next ad slot.
    private int adLocation = 0;
    /**
     * Stays null unless ads are enabled and loadRewardedAd ran; isAdSlot returns false while it is
     * null, so showAd never reaches a null ad.
     */
    private RewardedVideoAd rewardedVideoAd;
    private Dialog adDialog;

    /**
     * Created with the looper of the thread that builds the activity, so autoplay ticks run on the
     * UI thread beside the adapter updates.
     */
    private final Handler autoplayHandler = new Handler();
    /**
     * Reposts itself while autoplay is on; toggleAutoplay removes pending posts first, so only one
     * chain runs.
     */
    private final Runnable autoplayRunnable = new Runnable() {
        @Override
        public void run() {
            // An ad on screen holds the story; the next tick tries again.
            if (!isShowingAd)
                nextMessage();
            // The flag is read after nextMessage because reaching the end calls sayTheEnd, which
            // turns autoplay off and ends the chain here.
            if (isAutoplaying)
                autoplayHandler.postDelayed(this, AUTOPLAY_DELAY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in StoryActivity, the theme must be set before any view is inflated.
        myApplication = (MyApplication) getApplicationContext();
        if (myApplication.shared.getDarkMode()) {
            isDarkMode = true;
            setTheme(R.style.DarkTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // The id is the one required extra; without it the activity closes before any view is set
        // up.
        storyId = getIntent().getStringExtra("id");
        fromNotification = getIntent().getBooleanExtra("fromNotification", false);
        fromShareURI = getIntent().getBooleanExtra("fromShareURI", false);
        if (storyId == null) {
            finish();
            return;
        }

        // assignVariables must come first: setup needs the toolbar and list, and fetchProgress
        // needs the user and compares against the local progress read there.
        assignVariables();
        setup();
        loadAdsIfEnabled();
        fetchProgress();

        // With the JSON extra the story is ready at once; otherwise onStoryLoaded waits for
        // StoryFetcher, and a failure closes the activity.
        String storyJson = getIntent().getStringExtra("story");
        if (storyJson != null) {
            story = new Gson().fromJson(storyJson, Story.class);
            onStoryLoaded();
        } else {
            new StoryFetcher(myApplication).fetchStory(storyId).addOnCompletedListener(new StoryFetcher.OnCompletedListener() {
                @Override
                public void onSuccess(Story fetchedStory) {
                    story = fetchedStory;
                    onStoryLoaded();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(ChatActivity.this, "Could not load the story!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    }

    private void assignVariables() {
        user = FirebaseAuth.getInstance().getCurrentUser();
        toolbar = findViewById(R.id.chatToolbar);
        chatRecyclerView = findViewById(R.id.chat_recycler);
        loader = findViewById(R.id.chat_loader);
        progress = myApplication.localDB.getStoryHistory(storyId);
    }

    /**
     * The title stays empty until onStoryLoaded knows the story name.
     */
    private void setup() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        if (isDarkMode)
            toolbar.setTitleTextColor(Color.WHITE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest message at the bottom, as in a chat.
        layoutManager.setStackFromEnd(true);
        chatRecyclerView.setLayoutManager(layoutManager);
        messageAdapter = new MessageAdapter(this, shown, isDarkMode);
        chatRecyclerView.setAdapter(messageAdapter);

        // Taps on a message advance through MessageAdapter; a right-to-left swipe anywhere on the
        // chat advances too.
        RelativeLayoutTouchListener swipeListener = new RelativeLayoutTouchListener(this) {
            @Override
            public void onRightToLeftSwipe() {
                nextMessage();
            }
        };
        // The same listener is set on the root and on the list, so a swipe that starts on either
        // one advances the story.
        findViewById(R.id.chat_root).setOnTouchListener(swipeListener);
        chatRecyclerView.setOnTouchListener(swipeListener);
    }

    /**
     * Runs once the story is known, from the extra or from the server.
     */
    private void onStoryLoaded() {
        getSupportActionBar().setTitle(story.getSTORY_NAME());
        // Without ADS_LOCATION, adLocations stays empty and isAdSlot never matches.
        if (story.getADS_LOCATION() != null) {
            adLocations = new ArrayList<>(story.getADS_LOCATION());
            Collections.sort(adLocations);
        }
        countView();
        rememberReadStory();

        // The cache is used only when it holds the whole story.
        List<Message> cached = myApplication.localDB.getCachedStoryMessages(storyId);
        // Recorded before the size check, so a partial cache is neither used nor overwritten. With
        // 30 cached messages and MESSAGE_COUNT 50, the cache is ignored, pages come from the
        // server, and nothing is re-cached.
        cacheWasEmpty = cached.isEmpty();
        if (!cached.isEmpty() && cached.size() >= story.getMESSAGE_COUNT()) {
            allMessages.addAll(cached);
            allLoaded = true;
        }
        // When the cache was not used, allMessages is empty and allLoaded false, so this call
        // starts loadNextPage.
        showUpToProgress();
    }

    /**
     * Starts from the app-wide map when this session already counted the story, since the Story
     * may hold an older VIEWS. With VIEWS 10, the first open writes 11 and a second open in the
     * same session reads 11 from the map and writes 12.
     */
    private void countView() {
        int views = story.getVIEWS();
        if (myApplication.tempStoryViewCountMap.containsKey(storyId))
            views = myApplication.tempStoryViewCountMap.get(storyId);
        views++;
        myApplication.tempStoryViewCountMap.put(storyId, views);
        myApplication.database.collection("STORY").document(storyId).update("VIEWS", views);
    }

    /**
     * The continue-reading reminder, MainActivity's alarm and sign-out read these preferences.
     */
    private void rememberReadStory() {
        SharedPreferences prefStoryID = getSharedPreferences("ReadStoryID", Context.MODE_PRIVATE);
        // A copy: the set returned by getStringSet must not be changed.
        Set<String> storyIDs = new HashSet<>(prefStoryID.getStringSet("storyIDs", new HashSet<String>()));
        storyIDs.add(storyId);
        // COUNT is the number of distinct story ids read, so reading a story again leaves both
        // values unchanged.
        prefStoryID.edit().putStringSet("storyIDs", storyIDs).putInt("COUNT", storyIDs.size()).apply();
        getSharedPreferences("ReadStoryName", Context.MODE_PRIVATE).edit()
                .putString(storyId, story.getSTORY_NAME()).apply();
    }

    private void fetchProgress() {
        // Signed out, the reader resumes from the local history only.
        if (user == null)
            return;
        // Only an existing progress document calls back. A larger server count moves the reader on.
        new ProgressFetcher(myApplication).fetchProgress(user.getUid(), storyId).addOnCompletedListener(new ProgressFetcher.OnCompletedListener() {
            @Override
            public void onSuccess(int count) {
                // A server count can only raise progress; a lower one is ignored.
                if (count > progress) {
                    progress = count;
                    // If the story is not loaded yet, onStoryLoaded calls showUpToProgress later
                    // and uses this progress then.
                    if (story != null)
                        showUpToProgress();
                }
            }

            @Override
            public void onFailure(String response) {
            }
        });
    }

    /**
     * Shows at once every message up to the saved progress (at least the first one), loading
     * pages as needed.
     */
    private void showUpToProgress() {
        int before = shown.size();
        // Progress 0 still shows the first message. With progress 27 and a first page of 20, this
        // loop stops at 20 and loadNextPage runs; when the second page arrives, this method runs
        // again and appends 7 more.
        int target = Math.max(progress, 1);
        while (shown.size() < target && shown.size() < allMessages.size()) {
            shown.add(allMessages.get(shown.size()));
        }
        // Notify, scroll and local history happen only when something was added, so repeated calls
        // with nothing new are harmless.
        if (shown.size() > before) {
            messageAdapter.notifyItemRangeInserted(before, shown.size() - before);
            scrollToEnd(shown.size() - 1);
            myApplication.localDB.updateStoryHistory(storyId, shown.size());
        }
        if (shown.size() < target && !allLoaded)
            loadNextPage();
        // The loader shows only while nothing is on screen and more may still arrive.
        loader.setVisibility(shown.isEmpty() && !allLoaded ? View.VISIBLE : View.GONE);
    }

    private void loadNextPage() {
        if (isFetching || allLoaded)
            return;
        isFetching = true;
        new MsgsFetcher(myApplication).fetchMessages(storyId, lastMsgId, PAGE_SIZE).addOnCompletedListener(new MsgsFetcher.OnCompletedListener() {
            @Override
            public void onSuccess(List<Message> msgs) {
                isFetching = false;
                allMessages.addAll(msgs);
                // An empty page leaves the cursor where it was.
                if (!msgs.isEmpty())
                    lastMsgId = msgs.get(msgs.size() - 1).getMESSAGE_ID();
                // A short page is the last one. A story read whole from the server is cached once.
                if (msgs.size() < PAGE_SIZE) {
                    allLoaded = true;
                    if (cacheWasEmpty && !allMessages.isEmpty())
                        myApplication.localDB.cacheStoryMessages(storyId, allMessages);
                }
                // Runs after every page, which continues filling toward a resume target that spans
                // several pages.
                showUpToProgress();
            }

            @Override
            public void onFailure(String msg) {
                isFetching = false;
                loader.setVisibility(View.GONE);
                Toast.makeText(ChatActivity.this, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Advances by one message, unless an ad slot comes first or the story has ended.
     */
    public void nextMessage() {
        if (isShowingAd || story == null)
            return;
        // At the edge of the loaded messages nothing is shown on this call: the story ends or the
        // next page is requested, and a later tap shows it.
        if (shown.size() >= allMessages.size()) {
            if (allLoaded)
                sayTheEnd();
            else
                loadNextPage();
            return;
        }
        // Checked against the index of the message about to be shown. With adLocations [5] and 5
        // messages shown, the ad comes before the sixth message.
        if (isAdSlot(shown.size())) {
            showAd();
            return;
        }
        showNextMessage();
    }

    public void showNextMessage() {
        // Returns when no loaded message is left to show.
        if (shown.size() >= allMessages.size())
            return;
        shown.add(allMessages.get(shown.size()));
        messageAdapter.notifyItemInserted(shown.size() - 1);
        scrollToEnd(shown.size() - 1);
        myApplication.localDB.updateStoryHistory(storyId, shown.size());

        // The next page is fetched before the reader runs out of messages.
        if (!allLoaded && allMessages.size() - shown.size() < 5)
            loadNextPage();
        // The end is announced as soon as the last message appears, not on the next tap.
        if (allLoaded && shown.size() == allMessages.size())
            sayTheEnd();
    }

    public void scrollToEnd(int position) {
        // Never scrolls above the last shown item, whatever position is passed.
        chatRecyclerView.smoothScrollToPosition(Math.max(position, shown.size() - 1));
    }

    private void sayTheEnd() {
        Toast.makeText(this, "The End", Toast.LENGTH_SHORT).show();
        if (isAutoplaying)
            toggleAutoplay();
    }

    public void toggleAutoplay() {
        isAutoplaying = !isAutoplaying;
        // Removing pending posts before posting keeps a single chain even when toggled quickly.
        autoplayHandler.removeCallbacks(autoplayRunnable);
        if (isAutoplaying)
            autoplayHandler.postDelayed(autoplayRunnable, AUTOPLAY_DELAY);
        if (menu != null) {
            menu.findItem(R.id.chat_autoplay).setIcon(isAutoplaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    private void loadAdsIfEnabled() {
        // Ads load only from the onEnabled callback; otherwise rewardedVideoAd stays null and no
        // slot is treated as an ad.
        AdChecker.whenEnabled(myApplication, new AdChecker.onStatusLoadedListener() {
            @Override
            public void onEnabled() {
                loadRewardedAd();
            }
        });
    }

    private void loadRewardedAd() {
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        adDialog = new Dialog(this);
        adDialog.setContentView(R.layout.loading_dialog);
        // Cancelling leaves the slot in place; the next tap reaches it again.
        adDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isShowingAd = false;
            }
        });
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(new VideoAdListener(this, adDialog, rewardedVideoAd) {
            @Override
            public void onRewardedVideoAdLoaded() {
                // The slot was reached before the ad had loaded.
                if (isShowingAd)
                    rewardedVideoAd.show();
            }
        });
        // Preloads the ad so the first slot can show it without waiting.
        rewardedVideoAd.loadAd(getString(R.string.test_ad_id), new AdRequest.Builder().build());
    }

    private boolean isAdSlot(int index) {
        // Premium users and a server flag other than "YES" get no ad slots.
        if (rewardedVideoAd == null || myApplication.isPremiumUser || !myApplication.areAdsEnabled.equals("YES"))
            return false;
        // Slots before the current message were passed earlier or skipped on resume.
        while (adLocation < adLocations.size() && adLocations.get(adLocation) < index)
            adLocation++;
        return adLocation < adLocations.size() && adLocations.get(adLocation) == index;
    }

    private void showAd() {
        // Set before anything else so taps and autoplay ticks stop at once. If the ad is not
        // loaded yet, the loaded callback shows it because this flag is set.
        isShowingAd = true;
        adDialog.show();
        if (rewardedVideoAd.isLoaded())
            rewardedVideoAd.show();
        else
            rewardedVideoAd.loadAd(getString(R.string.test_ad_id), new AdRequest.Builder().build());
    }

    /**
     * Called by VideoAdListener once the ad is rewarded: the story goes past this slot.
     */
    public void increaseAdLocation() {
        // The current index then no longer matches the slot, so the next nextMessage shows the
        // message.
        adLocation++;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        this.menu = menu;
        // Icons follow the local like and bookmark state, which is also what the toggles below
        // read.
        menu.findItem(R.id.chat_like).setIcon(myApplication.localDB.isLiked(storyId) ? R.drawable.ic_like_selected : R.drawable.ic_like);
        menu.findItem(R.id.chat_bookmark).setIcon(myApplication.localDB.isBookmarked(storyId) ? R.drawable.ic_boookmark_selected : R.drawable.ic_bookmark);
        menu.findItem(R.id.chat_autoplay).setIcon(isAutoplaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.chat_autoplay:
                toggleAutoplay();
                break;
            case R.id.chat_like:
                // Each toggle updates the local database and icon first, then mirrors the change
                // on the server.
                if (myApplication.localDB.isLiked(storyId)) {
                    myApplication.localDB.removeFromLikes(storyId);
                    item.setIcon(R.drawable.ic_like);
                    setOnServer("LIKES", false);
                } else {
                    myApplication.localDB.addToLikes(storyId);
                    item.setIcon(R.drawable.ic_like_selected);
                    setOnServer("LIKES", true);
                    Toast.makeText(this, "Added to likes", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.chat_bookmark:
                if (myApplication.localDB.isBookmarked(storyId)) {
                    myApplication.localDB.removeFromBookmarks(storyId);
                    item.setIcon(R.drawable.ic_bookmark);
                    setOnServer("BOOKMARKS", false);
                } else {
                    myApplication.localDB.addToBookmarks(storyId);
                    item.setIcon(R.drawable.ic_boookmark_selected);
                    setOnServer("BOOKMARKS", true);
                    Toast.makeText(this, "Added to bookmarks", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.chat_share:
                shareStory();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Likes and bookmarks are empty documents keyed by the story id, as UserDataSynchronizer
     * writes them.
     */
    private void setOnServer(String collection, boolean add) {
        // Signed out, likes and bookmarks stay local only.
        if (user == null)
            return;
        if (add)
            myApplication.database.collection("USERS").document(user.getUid()).collection(collection).document(storyId).set(new HashMap<String, String>());
        else
            myApplication.database.collection("USERS").document(user.getUid()).collection(collection).document(storyId).delete();
    }

    /**
     * The link's deep link carries storyID, which MainActivity reads from the dynamic link.
     */
    private void shareStory() {
        String deepLink = ContractClass.DEEP_LINK_URL + "&storyID=" + storyId;
        // The deep link is encoded so that its own & parameters stay inside link= rather than
        // becoming parameters of the outer link.
        String link = ContractClass.URI_DOMAIN_PREFIX + "/?link=" + Uri.encode(deepLink)
                + "&apn=" + ContractClass.PACKAGE_NAME;
        // The story may still be loading when shared.
        String name = story != null ? story.getSTORY_NAME() : "this story";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Read \"" + name + "\" here: " + link);
        startActivity(Intent.createChooser(intent, "Share story via"));
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification or a link with nothing beneath: go home rather than out.
        if ((fromNotification || fromShareURI) && isTaskRoot())
            startActivity(new Intent(this, MainActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // storyId is null when onCreate closed the activity early and nothing was set up.
        if (storyId == null)
            return;
        // Autoplay is stopped so ticks do not run while the activity is in the background.
        if (isAutoplaying)
            toggleAutoplay();
        // Keeps the server count from dropping: paused before the pages arrived, with 0 shown and
        // progress 30, 30 is written again.
        int count = Math.max(shown.size(), progress);
        if (user != null && count > 0) {
            Map<String, Integer> entries = new HashMap<>();
            entries.put("COUNT", count);
            myApplication.database.collection("USERS").document(user.getUid())
                    .collection("STORY_PROGRESS").document(storyId).set(entries);
        }
        // The rating prompt counts the times the reader is left.
        if (isFinishing())
            myApplication.chatActivityLeaveCount++;
    }

    @Override
    protected void onDestroy() {
        // Removes pending ticks and the open dialog so neither outlives the activity.
        autoplayHandler.removeCallbacks(autoplayRunnable);
        if (adDialog != null && adDialog.isShowing())
            adDialog.dismiss();
        super.onDestroy();
    }
}
