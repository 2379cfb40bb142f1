/*
 * Shows the stories the signed-in user has liked and lets them be removed by swiping. The liked
 * ids come from myApplication.localDB. If localDB holds a cached story for every id, those are
 * shown directly. Otherwise each story is fetched through StoryFetcher, and the list appears once
 * every fetch has either succeeded or failed. A swipe updates the adapter and the local likes at
 * once and offers an undo; swipes not undone are deleted from Firestore in one batch in onPause.
 * onResume refreshes the view count of the last opened story and drops a story that was unliked
 * elsewhere.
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

public class LikesFragment extends Fragment {

    /**
     * Looked up in assignVariables, so it is null until onViewCreated has run.
     */
    private RecyclerView storyRecyclerView;
    private LinearLayout noLikesView;
    private MyApplication myApplication;
    private StoryAdapter storyAdapter;
    /**
     * stories and storyIds are handed to StoryAdapter and used as parallel lists: the swipe
     * handler and onResume read and remove the same index from both.
     */
    private ArrayList<Story> stories;
    private ArrayList<String> storyIds;
    private ShimmerFrameLayout shimmerFrameLayout;
    /**
     * Ids swiped away, and ids whose swipe was undone; either may hold duplicates, and onPause
     * reconciles them into the deletions sent to the server.
     */
    private ArrayList<String> deletedStories;
    private ArrayList<String> unDeletedStories;
    private FirebaseUser user;
    private Button browse;

    /**
     * Number of successful and failed server fetches; only their sum against requiredSize decides
     * when loading has finished.
     */
    private int count = 0,failed = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_likes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: setup and fetchLikedStories use the views and lists that assignVariables
        // fills in.
        assignVariables();
        setup();
        fetchLikedStories();
    }

    private void assignVariables() {
        this.myApplication = (MyApplication) getContext().getApplicationContext();
        this.noLikesView = getView().findViewById(R.id.no_likes);
        this.storyRecyclerView = getView().findViewById(R.id.story_recycler);
        this.browse = getView().findViewById(R.id.browse);

        deletedStories = new ArrayList<>();
        unDeletedStories = new ArrayList<>();

        user = FirebaseAuth.getInstance().getCurrentUser();

        shimmerFrameLayout = getView().findViewById(R.id.shimmer);
    }

    private void setup() {
        storyRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        storyRecyclerView.setItemAnimator(new DefaultItemAnimator());

        /*
            Handle swipe to delete
         */
        StoryRecyclerItemTouchHelper storyRecyclerItemTouchHelper = new StoryRecyclerItemTouchHelper(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, new StoryRecyclerItemTouchHelper.StoryRecyclerItemTouchHelperListener() {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, final int position) {
                // The story and its id are captured before the item is removed, so the undo action
                // can put them back at the same position.
                final Story deletedStory = stories.get(position);
                final String deletedStoryId = storyIds.get(position);
                // Only the local likes change here; the server copy is deleted later, in onPause.
                deletedStories.add(deletedStoryId);

                storyAdapter.removeItem(position);
                myApplication.localDB.removeFromLikes(deletedStoryId);

                Snackbar snackbar = Snackbar.make(getView(), "Story removed from Likes!", Snackbar.LENGTH_LONG);
                snackbar.setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The id is appended here rather than taken out of deletedStories; one
                        // undo cancels one pending deletion.
                        unDeletedStories.add(deletedStoryId);
                        storyAdapter.restoreItem(deletedStory, deletedStoryId, position);
                        myApplication.localDB.addToLikes(deletedStoryId);
                        if(stories.size()>0){
                            noLikesView.setVisibility(View.GONE);
                        }
                    }
                });
                snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
                snackbar.show();
                // Checked after removeItem, so swiping the last story shows the empty view.
                if(stories.size()==0){
                    noLikesView.setVisibility(View.VISIBLE);
                }
            }
        });

        new ItemTouchHelper(storyRecyclerItemTouchHelper).attachToRecyclerView(storyRecyclerView);

        // The cast assumes the host activity is MainActivity; the null check skips it when the
        // fragment is detached.
        if(getContext()!=null){
            ((MainActivity)getContext()).stopLoader();
            ((MainActivity)getContext()).showMainView();
        }

        browse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the host activity and starts it again with the same intent.
                getActivity().finish();
                startActivity(getActivity().getIntent());
            }
        });
    }

    private void fetchLikedStories() {
        // Offline: nothing is fetched and storyAdapter stays null, which the null check in
        // onResume relies on.
        if(!myApplication.isConnected()){
            if(getContext()!=null){
                hideShimmer();
                ((MainActivity)getContext()).stopLoader();
                ((MainActivity)getContext()).showOfflineView();
            }
            return;
        }
        ArrayList<String> likedStoryIds = myApplication.localDB.getLikes();
        // No liked ids: the empty view is shown and no adapter is created.
        if (likedStoryIds.size() == 0) {
            if(getContext()!=null){
                hideShimmer();
                ((MainActivity)getContext()).stopLoader();
                ((MainActivity)getContext()).showMainView();
                noLikesView.setVisibility(View.VISIBLE);
            }
        } else {
            stories = new ArrayList<>();
            storyIds = new ArrayList<>();

            // The adapter is built around the still-empty lists, which are filled later; it is
            // attached to the RecyclerView only once loading is done.
            storyAdapter = new StoryAdapter(getContext(),storyIds,stories);

            final int requiredSize = likedStoryIds.size();

            ArrayList<Story> localDBStories = myApplication.localDB.getLikedStories();
            // The cache is used only when its size matches the number of liked ids. For example, 3
            // ids and 3 cached stories are shown from the cache; 3 ids and 2 cached stories cause
            // all 3 to be fetched.
            if(localDBStories.size()==requiredSize) {
                storyIds.addAll(likedStoryIds);
                stories.addAll(localDBStories);
                updateStoryRecyclerView(storyAdapter);
                hideShimmer();
                return;
            }

            Log.d("ABC","Likes fetched from server");
            // A new view of this fragment fetches again, so the counters start over.
            count = 0;
            failed = 0;
            // One fetch per id. Successes append in completion order, so the list order follows
            // which fetch finishes first.
            for (final String storyId : likedStoryIds) {
                new StoryFetcher(myApplication).fetchStory(storyId).addOnCompletedListener(new StoryFetcher.OnCompletedListener() {
                    @Override
                    public void onSuccess(Story story) {
                        storyIds.add(storyId);
                        stories.add(story);
                        // Caching each fetched story lets the size check above pass on a later
                        // load.
                        myApplication.localDB.addToLikedStories(storyId,story);

                        count++;

                        // With requiredSize 3, two successes and one failure make the sum 3 and
                        // show the list.
                        if(count + failed == requiredSize && getContext() != null){
                            hideShimmer();
                            updateStoryRecyclerView(storyAdapter);
                        }
                    }

                    @Override
                    public void onFailure() {
                        failed++;
                        // When every fetch fails, for example 3 failures out of 3, the empty view
                        // is shown instead of an empty list.
                        if(failed==requiredSize && getContext()!=null){
                            hideShimmer();
                           noLikesView.setVisibility(View.VISIBLE);
                        }else if(count + failed == requiredSize && getContext() != null){
                            hideShimmer();
                            updateStoryRecyclerView(storyAdapter);
                        }
                    }
                });
            }
        }
    }

    private void updateStoryRecyclerView(StoryAdapter adapter) {
        storyRecyclerView.setVisibility(View.VISIBLE);
        storyRecyclerView.setAdapter(adapter);
    }

    private void hideShimmer() {
        shimmerFrameLayout.stopShimmerAnimation();
        shimmerFrameLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(storyAdapter!=null){
            // -1 means no story was opened from this list.
            int position = storyAdapter.getOpenedStoryPosition();

            if(position!=-1){

                String storyId = storyIds.get(position);

                // The view count is replaced only when tempStoryViewCountMap has an entry for this
                // story id.
                if (myApplication.tempStoryViewCountMap.containsKey(storyId)) {
                    storyAdapter.updateStoryViewCount(position, myApplication.tempStoryViewCountMap.get(storyId));
                }

                storyAdapter.notifyItemChanged(position);
            }

            // If the last opened story is no longer liked locally, it is removed from both
            // parallel lists at the same index.
            if(myApplication.tempLastOpenedStory!=null && !myApplication.localDB.isLiked(myApplication.tempLastOpenedStory)){
                int pos = storyIds.indexOf(myApplication.tempLastOpenedStory);
                if(pos!=-1){
                    stories.remove(pos);
                    storyIds.remove(pos);
                    storyAdapter.notifyDataSetChanged();
                }
                // The empty view follows the local likes count, not the size of the list.
                if(myApplication.localDB.getLikes().size()==0){
                    noLikesView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Restarts the shimmer when loading is still in progress after the fragment returns.
        if (getContext() != null && shimmerFrameLayout.getVisibility() == View.VISIBLE) {
            shimmerFrameLayout.startShimmerAnimation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Copied so that the removals leave deletedStories intact. Each undo takes one occurrence
        // off, so the ids left are those swiped and not undone.
        List<String> delStories = new ArrayList<>(deletedStories);
        for(String storyId : unDeletedStories){
            delStories.remove(storyId);
        }

        /*
            Deleting from server
         */
        if(delStories.size()!=0 && user != null) {

            WriteBatch batch = myApplication.database.batch();

            for(String storyId : delStories){
                batch.delete(myApplication.database.collection("USERS").document(user.getUid()).collection("LIKES").document(storyId));
            }

            batch.commit();

            // The lists are cleared only after a batch was sent; with no signed-in user, the
            // pending ids stay for a later pause.
            deletedStories = new ArrayList<>();
            unDeletedStories = new ArrayList<>();
        }

        if (getContext() != null && shimmerFrameLayout.getVisibility() == View.VISIBLE) {
            shimmerFrameLayout.stopShimmerAnimation();
        }
    }
}
