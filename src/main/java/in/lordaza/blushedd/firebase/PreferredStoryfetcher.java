/*
 * Finds stories that list a given category in STORY_CATEGORIES and are in the language saved in
 * preferences, most-viewed first. It keeps only stories whose minimum version
 * StoriesFetcher.isSupported accepts for this app. Results are collected as parallel storyIds and
 * stories lists. As with the other fetchers, the caller attaches the listener to the returned
 * instance. onFailure is called if the query fails or no supported story matched.
 */
package in.lordaza.blushedd.firebase;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.models.Story;
import in.lordaza.blushedd.sharedPrefManager;

import java.util.ArrayList;
import java.util.List;

public class PreferredStoryfetcher {

    private MyApplication myApplication;

    private OnCompletedListener listener;
    private List<String> storyIds;
    private List<Story> stories;
    private boolean nothingFound;

    private sharedPrefManager sharedPrefManager;
    private String version;

    public PreferredStoryfetcher(MyApplication myApplication){
        storyIds = new ArrayList<>();
        stories = new ArrayList<>();
        nothingFound = true;

        this.myApplication = myApplication;
    }

    public PreferredStoryfetcher fetchStoriesForCategories(String category){

        // The running app's version, compared part by part with each story's minimum.
        version = "2.4";
        // Preferences are read when the fetch starts, so the language used is the one saved at
        // that moment.
        sharedPrefManager = new sharedPrefManager(myApplication);

        // Firestore needs a composite index for an array-contains filter combined with an equality
        // filter and an order on another field; without it the query fails and onFailure is
        // called.
        myApplication.database.collection("STORY")
                .whereArrayContains("STORY_CATEGORIES", category)
                .whereEqualTo("LANGUAGE", sharedPrefManager.getLanguage())
                .orderBy("VIEWS", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {

                        for (DocumentSnapshot document : queryDocumentSnapshots.getDocuments()) {

                            if (document.exists()) {

                                Story story = document.toObject(Story.class);
                                // A null or non-numeric MINIMUM_SUPPORTED_VERSION is not supported.
                                if (StoriesFetcher.isSupported(story.getMINIMUM_SUPPORTED_VERSION(), version)) {
                                    String storyId = document.getId();
                                    storyIds.add(storyId);
                                    stories.add(story);
                                    nothingFound = false;
                                }
                            }

                        }

                        // Also true when the query returned stories but every one was filtered out
                        // by version.
                        if(nothingFound){
                            PreferredStoryfetcher.this.listener.onFailure();
                        } else {
                            PreferredStoryfetcher.this.listener.onSuccess(storyIds, stories);
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                PreferredStoryfetcher.this.listener.onFailure();
            }
        });

        return PreferredStoryfetcher.this;
    }

    public void addOnCompletedListener(OnCompletedListener listener){
        this.listener = listener;
    }

    public interface OnCompletedListener {
        /**
         * ids[i] is the document id of stories[i], ordered by VIEWS descending.
         */
        void onSuccess(List<String> ids, List<Story> stories);
        void onFailure();
    }
}
