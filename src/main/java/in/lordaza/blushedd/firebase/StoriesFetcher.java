/*
 * Loads the stories in one category from the Firestore STORY collection, most viewed first, and
 * keeps only those whose minimum supported version the running app meets. fetchStoriesForCategory
 * starts the query and returns at once. When the query finishes, the kept document ids and Story
 * objects go to the listener set through addOnCompletedListener, as two lists in the same order.
 * If no story passes, or the query fails, the listener gets onFailure instead.
 */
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

public class StoriesFetcher {


    /**
     * Parallel lists: the id at index i belongs to the story at index i. They and nothingFound are
     * fields that are never cleared, so a second fetch on the same instance adds to the first
     * results.
     */
    private List<String> storyIds = new ArrayList<>();
    private List<Story> stories = new ArrayList<>();
    /**
     * Starts true and is cleared by the first story that passes the version check, so an empty
     * result and a result with only unsupported stories both end in onFailure.
     */
    private boolean nothingFound = true;
    final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

    private MyApplication myApplication;

    public StoriesFetcher(MyApplication myApplication) {
        this.myApplication = myApplication;
    }

    private String version;

    /**
     * Starts an asynchronous query for stories whose STORY_CATEGORIES array holds categoryName,
     * sorted by VIEWS from highest to lowest, and returns this instance so the caller can chain
     * addOnCompletedListener.
     */
    public StoriesFetcher fetchStoriesForCategory(String categoryName) {

        // The running app's version, compared part by part with each story's minimum.
        version = "2.4";

        myApplication.database.collection("STORY")

                .whereArrayContains("STORY_CATEGORIES", categoryName)

                .orderBy("VIEWS", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // Documents arrive already sorted by views, so the kept lists keep that
                        // order.
                        for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            if (documentSnapshot.exists()) {

                                Story story = documentSnapshot.toObject(Story.class);

                                //keep only stories whose minimum supported version is not above the app version
                                if (story != null && isSupported(story.getMINIMUM_SUPPORTED_VERSION(), version)) {

                                    storyIds.add(documentSnapshot.getId());
                                    stories.add(story);
                                    nothingFound = false;

                                }

                            }
                        }
                        // Both callbacks use listener without a null check, so
                        // addOnCompletedListener has to be called before the query finishes.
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

    /**
     * True when minimumVersion is not above appVersion, comparing each dotted part as a whole
     * number, so "2.10" is above "2.9". A missing or non-numeric minimum is never supported.
     */
    static boolean isSupported(String minimumVersion, String appVersion) {
        if (minimumVersion == null || !minimumVersion.matches("\\d+(\\.\\d+)*"))
            return false;
        // The minimum has already matched digits-and-dots. The app version is split the same way
        // and parsed without a check.
        String[] minimum = minimumVersion.split("\\."), app = appVersion.split("\\.");
        // The shorter list is padded with zeros. For minimum "2" and app "2.4", index 0 gives 2
        // and 2, and index 1 gives 0 and 4, so the result is 0 < 4, which is true. Equal versions
        // run to the end and return true.
        for (int i = 0; i < Math.max(minimum.length, app.length); i++) {
            long m = i < minimum.length ? Long.parseLong(minimum[i]) : 0, a = i < app.length ? Long.parseLong(app[i]) : 0;
            if (m != a)
                return m < a;
        }
        return true;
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
