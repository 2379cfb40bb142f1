package in.lordaza.blushedd.firebase;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.models.Story;

import java.util.ArrayList;
import java.util.List;

/**
 * Each fetch runs one asynchronous query and reports only through the listener set by
 * addOnCompletedListener. That listener must be set before the query completes.
 */
public class StoriesFetcher {


    private List<String> storyIds = new ArrayList<>();
    private List<Story> stories = new ArrayList<>();
    private boolean nothingFound = true;
    final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    private double app_version;

    private MyApplication myApplication;

    public StoriesFetcher(MyApplication myApplication) {
        this.myApplication = myApplication;
    }

    private String version;

    public StoriesFetcher fetchStoriesForCategory(String categoryName) {

        // Versions are compared as doubles. "2.4" parses to 2.4, but a story version of "2.10"
        // parses to 2.1 and counts as lower.
        app_version = Double.parseDouble("2.4");

        // Returns stories that list categoryName in STORY_CATEGORIES, most viewed first. That
        // order is kept in both result lists.
        myApplication.database.collection("STORY")

                .whereArrayContains("STORY_CATEGORIES", categoryName)

                .orderBy("VIEWS", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            if (documentSnapshot.exists()) {

                                Story story = documentSnapshot.toObject(Story.class);

                                //keep only stories whose minimum supported version is not above the app version
                                if (story != null && Double.parseDouble(story.getMINIMUM_SUPPORTED_VERSION()) <= app_version) {

                                    // storyIds and stories stay index-aligned, so the same
                                    // position in each list refers to the same document. Neither
                                    // list is cleared between fetches on one instance.
                                    storyIds.add(documentSnapshot.getId());
                                    stories.add(story);
                                    nothingFound = false;

                                }

                            }
                        }
                        // An empty result, or one where every story needs a newer app version, is
                        // reported as a failure just like a query error.
                        if (nothingFound)
                            listener.onFailure();
                        else {
                            Log.d("STORY", String.valueOf(stories.size()));
                            listener.onSuccess(storyIds, stories);
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                listener.onFailure();
            }
        });
        return this;
    }

    public interface OnCompletedListener {
        void onSuccess(List<String> storyIds, List<Story> story);

        void onFailure();
    }

    private OnCompletedListener listener;

    public void addOnCompletedListener(OnCompletedListener listener) {
        this.listener = listener;
    }
}
