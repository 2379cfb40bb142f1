/*
 * Shows the stories of one category, named by the launching intent's "category" extra, in a
 * RecyclerView with shimmer, offline and no-data placeholders. onCreate applies the theme, binds
 * views through assignVariables and setup, and then loads. When the stored language is "none" it
 * loads by category through StoriesFetcher; otherwise it uses PreferredStoryfetcher. The storyIds
 * and stories lists are shared with each StoryAdapter built here: fetch callbacks fill them and
 * then attach the adapter. The filter menu item fetches the available languages and opens a
 * dialog. A choice is saved locally, on the application user, and in the Firestore USERS document
 * when logged in, and then the list reloads.
 */
package in.lordaza.blushedd;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.WriteBatch;

import in.lordaza.blushedd.adapters.StoryAdapter;
import in.lordaza.blushedd.firebase.AdChecker;
import in.lordaza.blushedd.firebase.LanguagesFetcher;
import in.lordaza.blushedd.firebase.PreferredStoryfetcher;
import in.lordaza.blushedd.firebase.StoriesFetcher;
import in.lordaza.blushedd.models.Story;

import java.util.ArrayList;
import java.util.List;

public class StoryActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private SwipeRefreshLayout swipeRefreshLayout;

    private MyApplication myApplication;

    private RecyclerView storyRecyclerView;
    private StoryAdapter storyAdapter;

    private LinearLayout offlineView;
    private LinearLayout noDataView;
    private ShimmerFrameLayout shimmerFrameLayout;

    /**
     * storyIds and stories are parallel lists, read by the same position in onResume. Every
     * StoryAdapter here is built over these same list objects, so clearing or filling them in
     * place changes what the adapter shows.
     */
    private List<String> storyIds;
    private List<Story> stories;
    private FirebaseUser user;

    /**
     * Set in onCreateOptionsMenu. The refresh and dialog handlers change the icon of its first
     * item, so they rely on the options menu already having been created.
     */
    Menu menu;

    private TextView toolbar1Title;

    private String categoryName;

    /**
     * Blocks input while languages load from the filter button. It is dismissed in showDialog, on
     * fetch failure, and in onDestroy.
     */
    ProgressDialog progress;

    sharedPrefManager sharedPrefManager;
    AlertDialog dialog;
    private boolean isDarkMode=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the layout inflates
        // with the default theme.
        myApplication = (MyApplication) getApplicationContext();
        if (myApplication.shared.getDarkMode()){
            isDarkMode=true;
            setTheme(R.style.DarkTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);

        progress=new ProgressDialog(this);
        assignVariables();
        setup();

        // Ads are requested only if AdChecker reports them enabled.
        loadAdsIfEnabled();

        // Set title
        toolbar1Title.setText(getIntent().getStringExtra("category"));

        // A stored language of "none" means no filter, so stories load by category alone. Any
        // other value goes through the preferred-language fetcher.
        if (sharedPrefManager.getLanguage().equals("none"))
            fetchStories();
        else
            fetchAllStories();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mymenu,menu);
        // Kept so the refresh and dialog handlers can swap the filter icon later.
        this.menu=menu;

        // The icon shows the filter state: the outline filter icon for "none", and the filled one
        // once a language is chosen.
        if (sharedPrefManager.getLanguage().equals("none"))
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this,R.drawable.iconfilter));
        else
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this,R.drawable.iconfilled));
        return super.onCreateOptionsMenu(menu);
    }

    private void assignVariables() {
        myApplication = (MyApplication) getApplicationContext();

        offlineView = findViewById(R.id.offline);
        shimmerFrameLayout = findViewById(R.id.shimmer);
        noDataView = findViewById(R.id.no_data);
        swipeRefreshLayout = findViewById(R.id.swipe);
        storyRecyclerView = findViewById(R.id.story_recycler);
        toolbar1Title = findViewById(R.id.toolbar1Title);

        // Created once. Later reloads clear these lists in place rather than replacing them, so
        // every adapter keeps pointing at them.
        storyIds = new ArrayList<>();
        stories = new ArrayList<>();
        // Null when nobody is signed in. Its uid is read only when the stored login flag is "in".
        user = FirebaseAuth.getInstance().getCurrentUser();

        sharedPrefManager = new sharedPrefManager(this);

    }

    private void setup() {
        categoryName = this.getIntent().getStringExtra("category");

        // Add toolbar
        toolbar = findViewById(R.id.storyToolbar);
        setSupportActionBar(toolbar);
        // The built-in title is blanked because toolbar1Title shows the category name instead.
        getSupportActionBar().setTitle("");

        if (sharedPrefManager.getDarkMode()){
            ImageView back=findViewById(R.id.toolbar1Back);
            back.setImageDrawable(getResources().getDrawable(R.drawable.ic_back_white));
            back.setPadding(2,2,2,2);
            toolbar1Title.setTextColor(Color.parseColor("#FFFFFF"));
        }


        // Add back navigation on toolbar back button
        findViewById(R.id.toolbar1Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The shimmer runs until the first fetch ends; hideShimmer stops it on success, failure or
        // offline.
        shimmerFrameLayout.startShimmerAnimation();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh returns the screen to its loading state, empties both lists and builds a
                // fresh adapter over them. It then chooses the fetcher by the same "none" rule as
                // onCreate.
                if (sharedPrefManager.getLanguage().equals("none"))
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(StoryActivity.this,R.drawable.iconfilter));
                else
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(StoryActivity.this,R.drawable.iconfilled));
                storyRecyclerView.setVisibility(View.GONE);
                offlineView.setVisibility(View.GONE);
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                shimmerFrameLayout.startShimmerAnimation();
                storyIds.clear();
                stories.clear();
                storyAdapter = new StoryAdapter(StoryActivity.this, storyIds, stories);

                if (sharedPrefManager.getLanguage().equals("none"))
                    fetchStories();
                else
                    fetchAllStories();
            }
        });

        storyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void loadAdsIfEnabled() {
        // loadAds runs only from the onEnabled callback, so a disabled flag leaves the banner
        // hidden.
        AdChecker.whenEnabled(myApplication, new AdChecker.onStatusLoadedListener() {
            @Override
            public void onEnabled() {
                loadAds();
            }
        });
    }

    private void loadAds() {
        // Final so the listener below can show the banner.
        final AdView adView = findViewById(R.id.ad_banner);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The banner becomes visible only once an ad has actually loaded; a failure leaves
                // it as it was.
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideShimmer() {
        shimmerFrameLayout.stopShimmerAnimation();
        shimmerFrameLayout.setVisibility(View.GONE);
    }

    /**
     * Loads stories by category alone. When offline it shows the offline view, stops the
     * pull-to-refresh spinner and returns without touching the lists. Otherwise it empties the
     * lists and builds the adapter before the request. On success the results are added before
     * setAdapter, so the adapter sees the full data when it is attached. Failure shows the no-data
     * view instead.
     */
    private void fetchStories() {
        if (!myApplication.isConnected()) {
            hideShimmer();
            storyRecyclerView.setVisibility(View.GONE);
            offlineView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // First clear all the story ids and stories
        storyIds.clear();
        stories.clear();

        // Create story adapter again
        storyAdapter = new StoryAdapter(this, storyIds, stories);

        new StoriesFetcher(myApplication)
               .fetchStoriesForCategory(categoryName)
               .addOnCompletedListener(new StoriesFetcher.OnCompletedListener() {
                   @Override
                   public void onSuccess(List<String> returnedStoryIds, List<Story> returnedStories) {
                       // Hide no data view
                       noDataView.setVisibility(View.GONE);
                       // Add returned data to the respective lists
                       storyIds.addAll(returnedStoryIds);
                       stories.addAll(returnedStories);

                       storyRecyclerView.setAdapter(storyAdapter);
                       storyRecyclerView.setVisibility(View.VISIBLE);
                       hideShimmer();
                       swipeRefreshLayout.setRefreshing(false);
                   }

                   @Override
                   public void onFailure() {
                       hideShimmer();
                       noDataView.setVisibility(View.VISIBLE);
                       swipeRefreshLayout.setRefreshing(false);
                   }
               });
    }

    /**
     * Loads stories filtered by the stored preferred language. Unlike fetchStories it does not
     * clear the lists itself. The refresh handler and both language buttons clear them before
     * calling, and onCreate starts with empty lists. Success and failure update the screen the
     * same way as in fetchStories.
     */
    private void fetchAllStories() {
        if (!myApplication.isConnected()) {
            hideShimmer();
            storyRecyclerView.setVisibility(View.GONE);
            offlineView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

       storyAdapter = new StoryAdapter(this, storyIds, stories);

       new PreferredStoryfetcher(myApplication)
               .fetchStoriesForCategories(categoryName)
               .addOnCompletedListener(new PreferredStoryfetcher.OnCompletedListener() {
                  @Override
                   public void onSuccess(List<String> returnedStoryIds, List<Story> returnedStories) {
                       noDataView.setVisibility(View.GONE);

                       storyIds.addAll(returnedStoryIds);
                       stories.addAll(returnedStories);

                       storyRecyclerView.setAdapter(storyAdapter);

                       // Update UI
                       hideShimmer();
                       swipeRefreshLayout.setRefreshing(false);
                       storyRecyclerView.setVisibility(View.VISIBLE);
                   }

                   @Override
                   public void onFailure() {
                       hideShimmer();
                       noDataView.setVisibility(View.VISIBLE);
                       swipeRefreshLayout.setRefreshing(false);
                   }
              });
    }

    /**
     * Called from the LanguagesFetcher success callback, so it first dismisses the loading dialog.
     * The English button is tied to cs[0] and the Hinglish button to cs[1], so the fetched list
     * needs at least two entries in that order. The radio buttons are preselected by the literal
     * values "ENGLISH" and "HIN-GLISH".
     */
    public void showDialog(List<String> languages){
        progress.dismiss();
        final Dialog d=new Dialog(this);
        d.setContentView(R.layout.language_selection);
        RadioButton eng=(RadioButton)d.findViewById(R.id.eng);
        RadioButton hing=(RadioButton) d.findViewById(R.id.hing);
        TextView clear=(TextView)d.findViewById(R.id.clear_choice);
        final CharSequence[] cs=languages.toArray(new CharSequence[languages.size()]);

        if (sharedPrefManager.getLanguage().equals("ENGLISH"))
            eng.setChecked(true);
        else if (sharedPrefManager.getLanguage().equals("HIN-GLISH"))
           hing.setChecked(true);
        else{
            eng.setChecked(false);
            hing.setChecked(false);
        }
        eng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the language already stored only closes the dialog, with no save and no
                // reload.
                if (sharedPrefManager.getLanguage().equals(cs[0].toString())){
                    d.dismiss();
                    return;
                }
                // The order is: show the filled icon, save the choice, close the dialog, show the
                // shimmer, empty the lists, then reload through the preferred-language fetcher.
                menu.getItem(0).setIcon(ContextCompat.getDrawable(StoryActivity.this,R.drawable.iconfilled));
                eng.setChecked(true);
                setPrefLanguage(cs[0].toString());
                d.dismiss();
                storyRecyclerView.setVisibility(View.GONE);
                offlineView.setVisibility(View.GONE);
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                shimmerFrameLayout.startShimmerAnimation();
                storyIds.clear();
                stories.clear();
                storyAdapter = new StoryAdapter(StoryActivity.this, storyIds, stories);

                fetchAllStories();
            }
        });
        hing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the English button, using the second fetched language.
                if (sharedPrefManager.getLanguage().equals(cs[1].toString())){
                    d.dismiss();
                    return;
                }
                menu.getItem(0).setIcon(ContextCompat.getDrawable(StoryActivity.this,R.drawable.iconfilled));
                hing.setChecked(true);
                setPrefLanguage(cs[1].toString());
                d.dismiss();
                storyRecyclerView.setVisibility(View.GONE);
                offlineView.setVisibility(View.GONE);
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                shimmerFrameLayout.startShimmerAnimation();
                storyIds.clear();
                stories.clear();
                storyAdapter = new StoryAdapter(StoryActivity.this, storyIds, stories);

                fetchAllStories();
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "none" is the unfiltered state, so clearing when nothing is set just closes the
                // dialog.
                if (sharedPrefManager.getLanguage().equals("none")){
                    d.dismiss();
                    return;
                }
                // Clearing resets the language in three places: the application user, the local
                // preference, and the Firestore user document when logged in. fetchStories then
                // clears the lists itself.
                myApplication.user.setPREFERRED_LANGUAGE("none");
                myApplication.saveUserData();
                eng.setChecked(false);
                hing.setChecked(false);
                sharedPrefManager.saveLanguage(StoryActivity.this,"none");
                menu.getItem(0).setIcon(ContextCompat.getDrawable(StoryActivity.this,R.drawable.iconfilter));
                if (sharedPrefManager.getLoggedIn().equals("in")){
                    WriteBatch batch=myApplication.database.batch();
                    DocumentReference userRef=myApplication.database.collection("USERS").document(user.getUid());
                    batch.update(userRef,"PREFERRED_LANGUAGE","none");
                    // The commit is not awaited, so the reload starts whether or not the remote
                    // update succeeds.
                    batch.commit();
                }
                storyRecyclerView.setVisibility(View.GONE);
                offlineView.setVisibility(View.GONE);
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                shimmerFrameLayout.startShimmerAnimation();
                fetchStories();
                d.dismiss();
            }
        });
        // Any exception from showing the dialog is logged, so the activity is not brought down.
        try {
            d.show();
        }
        catch (Exception e){
            Log.d("ABC",e.getMessage());
        }
    }

    /**
     * Saves a new language locally, on the application user, and in Firestore when the login flag
     * is "in". A language equal to the stored one only shows the "unchanged" toast and writes
     * nothing.
     */
    private void setPrefLanguage(String language) {
        if(!sharedPrefManager.getLanguage().equals(language)) {
            Toast.makeText(this, language+" set as preferred language!", Toast.LENGTH_SHORT).show();
            sharedPrefManager.saveLanguage(StoryActivity.this,language);
            myApplication.user.setPREFERRED_LANGUAGE(language);
            myApplication.saveUserData();
            if (sharedPrefManager.getLoggedIn().equals("in")){
                WriteBatch batch=myApplication.database.batch();
                DocumentReference userRef=myApplication.database.collection("USERS").document(user.getUid());
                batch.update(userRef,"PREFERRED_LANGUAGE",language);
                batch.commit();
            }
        } else {
            Toast.makeText(this, "Language unchanged!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the story opened from this list. For example, if the adapter reports position 3,
     * storyIds.get(3) gives its id. If tempStoryViewCountMap has a count for that id, the count is
     * pushed into row 3. The row is redrawn either way. A position of -1 means no story was
     * opened.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (storyAdapter != null) {
            int clickedPosition = storyAdapter.getOpenedStoryPosition();
            if (clickedPosition != -1) {
                String storyId = storyIds.get(clickedPosition);
                if (myApplication.tempStoryViewCountMap.containsKey(storyId)) {
                    storyAdapter.updateStoryViewCount(clickedPosition, myApplication.tempStoryViewCountMap.get(storyId));
                }
                storyAdapter.notifyItemChanged(clickedPosition);
            }
        }

        // The rate dialog is offered on every resume while the leave count is a multiple of 5,
        // including 0. For example, it is offered at 0, 5 and 10, but not at 7.
        if (myApplication.chatActivityLeaveCount % 5 == 0) {
            new RateDialog().showDialog(this);
        }

        // The shimmer animation is paused in onPause and resumed here only while it is still
        // visible.
        if (shimmerFrameLayout.getVisibility() == View.VISIBLE) {
            shimmerFrameLayout.startShimmerAnimation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (shimmerFrameLayout.getVisibility() == View.VISIBLE) {
            shimmerFrameLayout.stopShimmerAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed first so it is not left attached to a finishing
        // activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    private void dismissProgressDialog() {
        if (progress != null && progress.isShowing())
            progress.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        switch (id){
            // The progress dialog cannot be cancelled, so it stays up until the language fetch
            // calls back.
            case R.id.language_button:
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false);
                progress.show();
                new LanguagesFetcher(myApplication).fetchAvailableLanguages().addOnCompletedListener(new LanguagesFetcher.OnCompletedListener() {
                    @Override
                    public void onSuccess(List<String> languages) {
                        noDataView.setVisibility(View.GONE);
                        showDialog(languages);
                    }

                    @Override
                    public void onFailure() {
                        progress.dismiss();
                        Toast.makeText(StoryActivity.this,"Please check your internet connection!",Toast.LENGTH_SHORT).show();
                        noDataView.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
