/*
 * Builds a browse screen with a new-arrival story card, a most-viewed story card, a column of
 * category cards in catRootView and a search bar that suggests category names as the user types.
 * onViewCreated runs assignVariables, then setup, then fetchData, and each step relies on the one
 * before it. Category data comes from the local database when it holds a usable cached copy;
 * otherwise it comes from the server and is then stored locally. Tapping a story opens
 * ChatActivity with the story as JSON, and tapping a category card or a suggestion opens
 * StoryActivity with the category name. The full-page shimmer runs until the first category card
 * appears, or until the offline, empty-result or failure path hides it.
 */
package in.lordaza.blushedd.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;

import in.lordaza.blushedd.ChatActivity;
import in.lordaza.blushedd.MainActivity;
import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.R;
import in.lordaza.blushedd.StoryActivity;
import in.lordaza.blushedd.firebase.CategoriesFetcher;
import in.lordaza.blushedd.firebase.MostViewedFetcher;
import in.lordaza.blushedd.firebase.NewArrivalFetcher;
import in.lordaza.blushedd.models.Category;
import in.lordaza.blushedd.models.Story;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends Fragment {
    private MyApplication myApplication;
    private ProgressDialog progressDialog;
    private LinearLayout catRootView;
    /**
     * Set back to true at the start of each fetchCategories call, and cleared by viewCategory when
     * it adds the first card, so only that first card hides the page shimmer.
     */
    private boolean isFirstCategory = true;
    private ShimmerFrameLayout shimmerFrameLayout;
    private FrameLayout newArrivalRoot;
    private TextView newArrivalName;
    private TextView newArrivalStoryName;
    private TextView newArrivalStoryDesc;
    private ImageView newArrivalStoryThumbnail;
    private LinearLayout newArrivalTextRoot;
    private ShimmerFrameLayout newArrivalShimmer;
    private FrameLayout mostViewedRoot;
    private TextView mostViewedName;
    private TextView mostViewedStoryName;
    private TextView mostViewedStoryDesc;
    private ImageView mostViewedStoryThumbnail;
    private LinearLayout mostViewedTextRoot;
    private ShimmerFrameLayout mostViewedShimmer;
    private TextView nothingFoundTv;
    private LinearLayout searchBar;
    private ImageButton searchBtn;
    private AutoCompleteTextView searchEt;
    /**
     * Holds the bar's state from before the current toggle while toggleSearchBar runs, because
     * that method flips it only at its very end.
     */
    private boolean isSearchBarOpen = false;
    /**
     * fetchCategories fills this with category names. The same list backs suggestionsAdapter and
     * is scanned by the text watcher to decide whether to show the nothing-found message.
     */
    private List<String> suggestions;
    private ArrayAdapter<String> suggestionsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_category, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: setup and fetchData use the fields that assignVariables looks up.
        // Those lookups go through getView(), which only returns the view once onCreateView has
        // returned.
        assignVariables();
        setup();
        fetchData();
    }

    private void assignVariables() {
        // The cast works only if the app's Application class is MyApplication. The fetchers and
        // the local database are reached through this object.
        myApplication = (MyApplication) getContext().getApplicationContext();
        progressDialog = new ProgressDialog(getContext());

        catRootView = getView().findViewById(R.id.cat_root);

        shimmerFrameLayout = getView().findViewById(R.id.shimmer);
        newArrivalRoot = getView().findViewById(R.id.new_arrival_root);
        newArrivalName = getView().findViewById(R.id.new_arrival_name);
        newArrivalStoryName = getView().findViewById(R.id.new_arrival_title);
        newArrivalStoryDesc = getView().findViewById(R.id.new_arrival_desc);
        newArrivalStoryThumbnail = getView().findViewById(R.id.new_arrival_thumbnail);
        newArrivalTextRoot = getView().findViewById(R.id.new_arrival_text_root);
        newArrivalShimmer = getView().findViewById(R.id.new_arrival_shimmer);
        mostViewedRoot = getView().findViewById(R.id.most_viewed_root);
        mostViewedName = getView().findViewById(R.id.most_viewed_name);
        mostViewedStoryName = getView().findViewById(R.id.most_viewed_title);
        mostViewedStoryDesc = getView().findViewById(R.id.most_viewed_desc);
        mostViewedStoryThumbnail = getView().findViewById(R.id.most_viewed_thumbnail);
        mostViewedTextRoot = getView().findViewById(R.id.most_viewed_text_root);
        mostViewedShimmer = getView().findViewById(R.id.most_viewed_shimmer);

        nothingFoundTv = getView().findViewById(R.id.nothing_found);

        searchBar = getView().findViewById(R.id.search_bar);
        searchBtn = getView().findViewById(R.id.search);
        searchEt = getView().findViewById(R.id.search_et);
    }

    private void setup() {
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSearchBar();
            }
        });
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only queries of two or more characters are checked: typing "r" hides the
                // message, while typing "ro" scans the suggestions.
                if (charSequence.length() > 1) {
                    boolean doesContain = false;
                    for (String suggestion : suggestions) {
                        // String.contains is a case-sensitive substring test, so "ro" matches
                        // "romance" but "Ro" does not. If no name matches, the nothing-found text
                        // is shown.
                        if (suggestion.contains(charSequence)) {
                            doesContain = true;
                            break;
                        }
                    }
                    if (!doesContain) {
                        nothingFoundTv.setVisibility(View.VISIBLE);
                    } else {
                        nothingFoundTv.setVisibility(View.GONE);
                    }
                } else {
                    nothingFoundTv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        searchEt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter filters as the user types, so i is a position in the filtered list:
                // read the suggestion tapped before clearing the text refilters it.
                String category = suggestionsAdapter.getItem(i);
                // After the category has been read, the query is cleared so the field is empty the
                // next time the bar opens. The bar is then closed, and because it is open at this
                // point, toggleSearchBar also hides the keyboard.
                searchEt.setText("");
                openCategory(category);
                toggleSearchBar();
            }
        });
        searchEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the field selects its whole text, so the next keystroke replaces the old
                // query.
                searchEt.setSelection(0, searchEt.getText().length());
            }
        });

        // getContext() is null while the fragment is detached, so the host calls are skipped then.
        // Otherwise the host activity, cast to MainActivity, swaps its loader for the main view,
        // and the page shimmer runs until data arrives.
        if (getContext() != null) {
            ((MainActivity) getContext()).stopLoader();
            ((MainActivity) getContext()).showMainView();
            shimmerFrameLayout.startShimmerAnimation();
        }
    }

    /**
     * Used on the offline, empty-result and failure paths. viewCategory does the same steps inline
     * for the first card.
     */
    private void hideShimmer() {
        shimmerFrameLayout.stopShimmerAnimation();
        shimmerFrameLayout.setVisibility(View.GONE);
    }

    private void fetchData() {
        // When offline, none of the three fetches runs; the shimmer is hidden and the host shows
        // its offline view.
        if (myApplication.isConnected()) {
            // The three requests start one after another without waiting for each other, so their
            // callbacks can arrive in any order. Each callback fills only its own section.
            fetchNewArrival();
            fetchMostViewed();
            fetchCategories();
        } else {
            if (getContext() != null) {
                hideShimmer();
                ((MainActivity) getContext()).showOfflineView();
            }
        }
    }

    private void fetchNewArrival() {
        NewArrivalFetcher newArrivalFetcher = new NewArrivalFetcher(myApplication);
        // Only a success callback is given, so the card is filled only when a story comes back.
        newArrivalFetcher.fetchNewArrival().addOnCompletedListener(new NewArrivalFetcher.OnCompletedListener() {
            @Override
            public void onSuccess(String storyId, Story story) {
                viewNewArrival(storyId, story);
            }
        });
    }

    private void fetchMostViewed() {
        MostViewedFetcher mostViewedFetcher = new MostViewedFetcher(myApplication);
        mostViewedFetcher.fetchMostViewed().addOnCompletedListener(new MostViewedFetcher.OnCompletedListener() {
            @Override
            public void onSuccess(String storyId, Story story) {
                viewMostViewed(storyId, story);
            }
        });
    }

    /**
     * The title and description appear at once, while the card's own shimmer stands in for the
     * thumbnail until Glide delivers the image.
     */
    private void viewNewArrival(String storyId, Story newArrival) {
        newArrivalName.setVisibility(View.VISIBLE);
        newArrivalStoryName.setText(newArrival.getSTORY_NAME());
        newArrivalStoryDesc.setText(newArrival.getDESCRIPTION());
        newArrivalTextRoot.setVisibility(View.VISIBLE);
        newArrivalRoot.setVisibility(View.VISIBLE);
        newArrivalShimmer.startShimmerAnimation();
        if (getContext() != null) {
            // Glide.with(this) is tied to the fragment's lifecycle, which is why it is guarded by
            // the attached check above.
            Glide.with(this)
                    .load(newArrival.getIMAGE_URL())
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            // The loaded drawable is unwrapped to its Bitmap for the thumbnail,
                            // and the placeholder shimmer is then removed so the image shows in
                            // its place.
                            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                            newArrivalStoryThumbnail.setImageBitmap(bitmap);
                            newArrivalStoryThumbnail.setVisibility(View.VISIBLE);
                            newArrivalShimmer.stopShimmerAnimation();
                            newArrivalShimmer.setVisibility(View.GONE);
                        }
                    });
        }

        // The shimmer and the thumbnail both open the story, so a tap works both before and after
        // the image has loaded.
        newArrivalShimmer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStory(storyId, newArrival);
                showProgressDialog();
            }
        });
        newArrivalStoryThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStory(storyId, newArrival);
                showProgressDialog();
            }
        });
    }

    /**
     * Follows the same steps as viewNewArrival, but for the most-viewed card and its own views.
     */
    private void viewMostViewed(String storyID, Story mostViewed) {
        mostViewedName.setVisibility(View.VISIBLE);
        mostViewedStoryName.setText(mostViewed.getSTORY_NAME());
        mostViewedStoryDesc.setText(mostViewed.getDESCRIPTION());
        mostViewedTextRoot.setVisibility(View.VISIBLE);
        mostViewedRoot.setVisibility(View.VISIBLE);
        mostViewedShimmer.startShimmerAnimation();
        if (getContext() != null) {
            Glide.with(this)
                    .load(mostViewed.getIMAGE_URL())
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                            mostViewedStoryThumbnail.setImageBitmap(bitmap);
                            mostViewedStoryThumbnail.setVisibility(View.VISIBLE);
                            mostViewedShimmer.stopShimmerAnimation();
                            mostViewedShimmer.setVisibility(View.GONE);
                        }
                    });
        }

        // The same pair of listeners as the new-arrival card, so a tap works while the image is
        // still loading.
        mostViewedShimmer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStory(storyID, mostViewed);
                showProgressDialog();
            }
        });
        mostViewedStoryThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStory(storyID, mostViewed);
                showProgressDialog();
            }
        });
    }

    /**
     * This runs right after startActivity. onResume dismisses it once the user comes back to this
     * screen.
     */
    private void showProgressDialog() {
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Wait while loading...");
        progressDialog.show();
    }

    private void openStory(String id, Story story) {
        Intent i = new Intent(getContext(), ChatActivity.class);
        i.putExtra("id", id);
        // A view count held in the app for this id replaces the story's VIEWS value before it is
        // serialized. The Story object is changed in place, so later taps on the same card also
        // carry that count.
        if (myApplication.tempStoryViewCountMap.containsKey(id))
            story.setVIEWS(myApplication.tempStoryViewCountMap.get(id));
        // ChatActivity receives the id under "id" and the whole story as a Gson JSON string under
        // "story".
        i.putExtra("story", new Gson().toJson(story, Story.class));
        startActivity(i);
    }

    private void fetchCategories() {
        isFirstCategory = true;
        // A fresh list on each call, so names from an earlier fetch are not suggested twice.
        suggestions = new ArrayList<>();
        ArrayList<String> categoryNames = myApplication.localDB.getCategoryNames();
        ArrayList<String> categoryURL = myApplication.localDB.getCategoryImageURL();
        // Names and URLs are paired by index, so the cache is used only when it is non-empty and
        // both lists are the same size. For example, 5 names with 4 URLs, or 0 names, sends the
        // request to the server.
        if (categoryNames.size() != 0 && categoryNames.size() == categoryURL.size()) {
            Log.d("ABC", "Category Fragment: Data taken from LocalDB");
            suggestions.addAll(categoryNames);
            for (int i = 0; i < categoryURL.size(); i++) {
                viewCategory(categoryNames.get(i), new Category(categoryURL.get(i)));
            }

            // The adapter is built only after suggestions is filled, and it shows the list with
            // the platform's simple one-line row layout.
            suggestionsAdapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_list_item_1, suggestions);
            searchEt.setAdapter(suggestionsAdapter);

        } else {
            Log.d("ABC", "Category Fragment: Data taken from Server");
            CategoriesFetcher categoriesFetcher = new CategoriesFetcher(myApplication);
            categoriesFetcher.fetchCategories().addOnCompletedListener(new CategoriesFetcher.OnCompletedListener() {
                @Override
                public void onSuccess(List<String> names, List<Category> categories) {
                    // The result can arrive after the fragment has been detached; in that case the
                    // whole callback does nothing.
                    if (getContext() != null) {
                        // An empty list is handled like a failure: the shimmer is hidden and the
                        // host shows its no-data view.
                        if (categories.size() == 0) {
                            hideShimmer();
                            ((MainActivity) getContext()).showNoDataView();
                        } else {
                            // Saving the server result lets the next fetch take the local branch,
                            // as long as the saved names and URLs read back as lists of equal
                            // size.
                            myApplication.localDB.addAllCategories(names, categories);
                            suggestions.addAll(names);
                            // names and categories are read at the same index, so each title goes
                            // with its own image.
                            for (int i = 0; i < categories.size(); i++) {
                                viewCategory(names.get(i), categories.get(i));
                            }
                            suggestionsAdapter = new ArrayAdapter<>(getContext(),
                                    android.R.layout.simple_list_item_1, suggestions);
                            searchEt.setAdapter(suggestionsAdapter);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    if (getContext() != null) {
                        hideShimmer();
                        ((MainActivity) getContext()).showNoDataView();
                    }
                }
            });
        }
    }

    private void viewCategory(String title, Category category) {
        // Inflating with attachToRoot false returns the CardView itself rather than catRootView;
        // the card is added to the column explicitly below.
        CardView itemView = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.category_item, catRootView, false);
        ImageView catImage = itemView.findViewById(R.id.image);
        TextView catTitle = itemView.findViewById(R.id.title);
        ShimmerFrameLayout imageLoader = itemView.findViewById(R.id.loader);

        catTitle.setText(title);
        imageLoader.startShimmerAnimation();

        // Cards are appended in call order, so the column follows the order of the names list.
        catRootView.addView(itemView);

        // The first card hides the page shimmer and reveals the section title. The flag keeps this
        // to one time per fetch of the categories.
        if (isFirstCategory) {
            // The section title is looked up in the fragment view each time, and it is shown only
            // once a card exists.
            getView().findViewById(R.id.cat_title).setVisibility(View.VISIBLE);
            isFirstCategory = false;
            if (getContext() != null) {
                shimmerFrameLayout.stopShimmerAnimation();
                shimmerFrameLayout.setVisibility(View.GONE);
            }
        }
        try {
            if (getContext() != null) {
                // Until the image arrives, the card shows its title text over a running shimmer.
                Glide.with(this)
                        .load(category.getIMAGE_URL())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                // Once the image is loaded it replaces both the title text and the
                                // loader, so a card with an image shows no text.
                                catTitle.setVisibility(View.GONE);
                                imageLoader.stopShimmerAnimation();
                                imageLoader.setVisibility(View.GONE);
                                catImage.setVisibility(View.VISIBLE);
                                catImage.setImageDrawable(resource);
                            }
                        });
            }
        } catch (Exception e) {
            // A failure to start the image load is only logged; the card stays on screen showing
            // its title and shimmer.
            Log.d("ABC", e.getMessage());
        }
        // The title is both what the card displays and the key passed to StoryActivity, so tapping
        // a card behaves the same as picking that suggestion.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCategory(title);
            }
        });
    }

    private void openCategory(String catTitle) {
        Intent i = new Intent(getContext(), StoryActivity.class);
        // The category name is the only extra that StoryActivity receives from this screen.
        i.putExtra("category", catTitle);
        startActivity(i);
    }

    private void toggleSearchBar() {
        // This reads the state from before the toggle: an open bar is hidden and a closed bar is
        // shown.
        searchBar.setVisibility(isSearchBarOpen ? View.GONE : View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        // The keyboard is hidden when the bar closes and requested with SHOW_IMPLICIT when it
        // opens.
        if (isSearchBarOpen)
            imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
        else
            imm.showSoftInput(searchEt, InputMethodManager.SHOW_IMPLICIT);

        // Animated vector icons are used from Lollipop on, and tooltips only from O on. Closing
        // plays the close-to-search animation and opening plays search-to-close; older devices get
        // the static icon for the new state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                searchBtn.setTooltipText(isSearchBarOpen ? "Search Category" : "Close Search");
            searchBtn.setImageDrawable(getResources().getDrawable(
                    isSearchBarOpen ? R.drawable.close_to_search_anim : R.drawable.search_to_close_anim));
            ((AnimatedVectorDrawable) searchBtn.getDrawable()).start();
        } else {
            searchBtn.setImageDrawable(getResources().getDrawable(
                    isSearchBarOpen ? R.drawable.ic_search : R.drawable.ic_close));
        }

        // The flag is flipped last, so every branch above sees the state from before the toggle.
        isSearchBarOpen = !isSearchBarOpen;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getContext() != null) {
            // The page shimmer is paused only while it is still showing. onResume restarts it
            // under the same check, so a shimmer that has already been hidden stays off.
            if (shimmerFrameLayout.getVisibility() == View.VISIBLE)
                shimmerFrameLayout.stopShimmerAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null)
            if (shimmerFrameLayout.getVisibility() == View.VISIBLE)
                shimmerFrameLayout.startShimmerAnimation();
        // This closes the dialog that was shown when a story was opened, once the user returns
        // from ChatActivity. On the first resume nothing is showing yet.
        progressDialog.dismiss();
    }
}
