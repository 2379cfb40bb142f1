/*
 * Shows the signed-in user's bookmarked stories in a swipeable list. Stories come from the local
 * store when every bookmark has a cached story, and otherwise each one is fetched from the server.
 * onViewCreated runs assignVariables, setup and fetchBookmarkedStories in that order, because the
 * later two use the views bound first. A swipe removes a story from the list and from local
 * bookmarks at once and offers an undo. The matching Firestore deletions wait in deletedStories
 * and unDeletedStories until onPause commits them as one batch.
 */
package in.lordaza.blushedd.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.WriteBatch;

import in.lordaza.blushedd.MainActivity;
import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.R;
import in.lordaza.blushedd.StoryRecyclerItemTouchHelper;
import in.lordaza.blushedd.adapters.StoryAdapter;
import in.lordaza.blushedd.firebase.StoryFetcher;
import in.lordaza.blushedd.models.Story;

import java.util.ArrayList;
import java.util.List;

public class BookmarksFragment extends Fragment {

    private MyApplication myApplication;
    private FirebaseUser user;
    private RecyclerView storyRecyclerView;
    private Button browse;
    private LinearLayout noBookmarksView;
    /**
     * Kept index-aligned with storyIds: swipe and onResume read both by adapter position, so any
     * change must touch both at the same index; both stay null until the fetch reaches the
     * non-empty branch.
     */
    private List<Story> stories;
    private List<String> storyIds;
    private StoryAdapter storyAdapter;
    private ShimmerFrameLayout shimmerFrameLayout;
    /**
     * Ids swiped away since the last committed pause; unDeletedStories holds the ids whose removal
     * was undone, which onPause subtracts before deleting.
     */
    private List<String> deletedStories;
    private List<String> unDeletedStories;

    /**
     * Tally of fetch callbacks; the list is shown once count plus failed reaches the number of
     * bookmarks.
     */
    private int count = 0;
    private int failed = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        assignVariables();
        setup();
        fetchBookmarkedStories();
    }

    private void assignVariables() {
        myApplication = (MyApplication) getContext().getApplicationContext();
        user = FirebaseAuth.getInstance().getCurrentUser();
        browse = getView().findViewById(R.id.browse);
        deletedStories = new ArrayList<>();
        unDeletedStories = new ArrayList<>();
        noBookmarksView = getView().findViewById(R.id.no_bookmarks);
        storyRecyclerView = getView().findViewById(R.id.story_recycler);
        shimmerFrameLayout = getView().findViewById(R.id.shimmer);
    }

    private void setup() {
        storyRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        storyRecyclerView.setItemAnimator(new DefaultItemAnimator());

        StoryRecyclerItemTouchHelper itemTouchHelper = new StoryRecyclerItemTouchHelper(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT, new StoryRecyclerItemTouchHelper.StoryRecyclerItemTouchHelperListener() {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
                // Story and id are captured before removal so the undo action can put the same
                // pair back at the same position.
                final Story deletedStory = stories.get(position);
                final String deletedStoryId = storyIds.get(position);

                deletedStories.add(deletedStoryId);
                storyAdapter.removeItem(position);

                // The local bookmark goes immediately, but the server copy is only deleted in
                // onPause, so undo just re-adds it locally and records the id in unDeletedStories.
                myApplication.localDB.removeFromBookmarks(deletedStoryId);

                Snackbar snackbar = Snackbar.make(getView(), " Story removed from Bookmarks!", Snackbar.LENGTH_LONG);
                snackbar.setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unDeletedStories.add(deletedStoryId);
                        storyAdapter.restoreItem(deletedStory, deletedStoryId, position);
                        myApplication.localDB.addToBookmarks(deletedStoryId);
                        if (stories.size() > 0) {
                            noBookmarksView.setVisibility(View.GONE);
                        }
                    }
                });
                snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
                snackbar.show();

                // Checked after the removal, so swiping the last story shows the empty view; undo
                // hides it again once stories is non-empty.
                if (stories.size() == 0) {
                    noBookmarksView.setVisibility(View.VISIBLE);
                }
            }
        });

        new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(storyRecyclerView);

        // The host is cast to MainActivity; the null check skips this when the fragment has no
        // context.
        if (getContext() != null) {
            ((MainActivity) getContext()).stopLoader();
            ((MainActivity) getContext()).showMainView();
            shimmerFrameLayout.startShimmerAnimation();
        }
        // Browse restarts the host activity by finishing it and starting it again with its own
        // intent.
        browse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                startActivity(getActivity().getIntent());
            }
        });
    }

    private void fetchBookmarkedStories() {
        // Offline: nothing is loaded, shimmer stops and the host shows its offline view.
        if (!myApplication.isConnected()) {
            if (getContext() != null) {
                hideShimmer();
                ((MainActivity) getContext()).stopLoader();
                ((MainActivity) getContext()).showOfflineView();
            }
        } else {
            ArrayList<String> localBookmarks = myApplication.localDB.getBookmarks();
            // With no local bookmarks, the list and adapter are never created, so storyAdapter
            // stays null and onResume skips its refresh.
            if (localBookmarks.size() == 0) {
                if (getContext() != null) {
                    hideShimmer();
                    ((MainActivity) getContext()).stopLoader();
                    ((MainActivity) getContext()).showMainView();
                    noBookmarksView.setVisibility(View.VISIBLE);
                }
            } else {
                stories = new ArrayList<>();
                storyIds = new ArrayList<>();

                storyAdapter = new StoryAdapter(getContext(), storyIds, stories);

                // Held in a final local so the asynchronous callbacks below can compare against
                // it.
                final int bookmarksCount = localBookmarks.size();
                ArrayList<Story> localBookmarkStories = myApplication.localDB.getBookmarkStories();
                // Use the locally cached stories only when every bookmark has one
                if (localBookmarkStories.size() == bookmarksCount) {
                    storyIds.addAll(localBookmarks);
                    stories.addAll(localBookmarkStories);
                    updateStoryRecyclerView(storyAdapter);
                    hideShimmer();

                } else {
                    Log.d("ABC", "Bookmarks fetched from server");
                    // A new view of this fragment fetches again, so the counters start over.
                    count = 0;
                    failed = 0;

                    // One fetcher per id; callbacks can arrive in any order, so the lists follow
                    // the order in which fetches succeed rather than the order of localBookmarks,
                    // while appending id and story together keeps them aligned.
                    for (final String storyId : localBookmarks) {
                        StoryFetcher storyFetcher = new StoryFetcher(myApplication);
                        storyFetcher.fetchStory(storyId).addOnCompletedListener(new StoryFetcher.OnCompletedListener() {
                            @Override
                            public void onSuccess(Story story) {
                                storyIds.add(storyId);
                                stories.add(story);
                                // Caching each fetched story lets a later load take the local path
                                // once every bookmark has one.
                                myApplication.localDB.addToBookmarkStories(storyId, story);

                                count++;
                                // With 3 bookmarks where 2 succeed and 1 fails, whichever callback
                                // arrives third brings the sum to 3 and shows the 2 stories.
                                if (count + failed == bookmarksCount && getContext() != null) {
                                    hideShimmer();
                                    updateStoryRecyclerView(storyAdapter);
                                }
                            }

                            @Override
                            public void onFailure() {
                                failed++;
                                // Only when every fetch fails, for example 3 failures of 3, is the
                                // empty view shown instead of an empty list.
                                if (failed == bookmarksCount && getContext() != null) {
                                    hideShimmer();
                                    noBookmarksView.setVisibility(View.VISIBLE);
                                } else if (count + failed == bookmarksCount && getContext() != null) {
                                    hideShimmer();
                                    updateStoryRecyclerView(storyAdapter);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The adapter is attached only here, after loading, so the recycler shows nothing while the
     * shimmer runs.
     */
    private void updateStoryRecyclerView(StoryAdapter storyAdapter) {
        storyRecyclerView.setVisibility(View.VISIBLE);
        storyRecyclerView.setAdapter(storyAdapter);
    }

    private void hideShimmer() {
        shimmerFrameLayout.stopShimmerAnimation();
        shimmerFrameLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (storyAdapter != null) {
            // -1 means no story from this list has been opened.
            int openedStoryPosition = storyAdapter.getOpenedStoryPosition();
            if (openedStoryPosition != -1) {
                String openedStoryId = storyIds.get(openedStoryPosition);
                // A view count recorded while the story was open replaces the one shown; the row
                // is redrawn either way.
                if (myApplication.tempStoryViewCountMap.containsKey(openedStoryId)) {
                    storyAdapter.updateStoryViewCount(openedStoryPosition, myApplication.tempStoryViewCountMap.get(openedStoryId));
                }
                storyAdapter.notifyItemChanged(openedStoryPosition);
            }
            if (myApplication.tempLastOpenedStory != null) {
                // If the last opened story was unbookmarked elsewhere, it is removed from both
                // lists at the same index.
                if (!myApplication.localDB.isBookmarked(myApplication.tempLastOpenedStory)) {
                    int pos = storyIds.indexOf(myApplication.tempLastOpenedStory);
                    if (pos != -1) {
                        storyIds.remove(pos);
                        stories.remove(pos);
                        storyAdapter.notifyDataSetChanged();
                    }
                    ArrayList<String> localBookmarks = myApplication.localDB.getBookmarks();
                    // Emptiness is judged by the local bookmark store, not by the in-memory list.
                    if (localBookmarks.size() == 0) {
                        noBookmarksView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // The shimmer is restarted only while loading is still in progress, matching the stop in
        // onPause.
        if (getContext() != null && shimmerFrameLayout.getVisibility() == View.VISIBLE) {
            shimmerFrameLayout.startShimmerAnimation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Firestore deletions are deferred until pause. Swipe-removed ids minus undone ids are
        // deleted; each undo takes one occurrence off, so deleted [a, b, a] with undone [a]
        // deletes a and b.
        List<String> listOfDeletedStories = new ArrayList<>(deletedStories);
        for (String storyId : unDeletedStories) {
            listOfDeletedStories.remove(storyId);
        }

        // Without a signed-in user nothing is committed and the pending ids are kept for a later
        // pause.
        if (listOfDeletedStories.size() != 0 && user != null) {
            WriteBatch writeBatch = myApplication.database.batch();
            for (String storyId : listOfDeletedStories) {
                writeBatch.delete(myApplication.database.collection("USERS")
                        .document(user.getUid())
                        .collection("BOOKMARKS")
                        .document(storyId));
            }
            writeBatch.commit();
            // The lists are cleared once the batch is handed to commit, so the next pause does not
            // send the same deletions again.
            deletedStories = new ArrayList<>();
            unDeletedStories = new ArrayList<>();
        }

        // The animation is stopped while paused and restarted by onResume if the shimmer is still
        // visible.
        if (getContext() != null && shimmerFrameLayout.getVisibility() == View.VISIBLE) {
            shimmerFrameLayout.stopShimmerAnimation();
        }
    }
}
