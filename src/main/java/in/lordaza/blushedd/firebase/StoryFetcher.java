/*
 * Fetches one document from the Firestore STORY collection by its id and hands it to the listener
 * as a Story. A missing document or a failed read goes to onFailure.
 */
package in.lordaza.blushedd.firebase;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.models.Story;

public class StoryFetcher {

    private MyApplication myApplication;

    public StoryFetcher(MyApplication myApplication) {

        this.myApplication = myApplication;

    }

    /**
     * Runs asynchronously and returns this instance so addOnCompletedListener can be chained. The
     * listener field is read only when the read finishes.
     */
    public StoryFetcher fetchStory(String storyName) {

        // A null id returns at once, and no callback ever fires for that call.
        if(storyName==null)
            return this;

        Log.d("STORYID", storyName);
        myApplication.database.collection("STORY").
                document(storyName)

                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // A read that succeeds but finds no document counts as a failure, the same
                        // as a network error.
                        if (documentSnapshot.exists()) {
                            Story story = documentSnapshot.toObject(Story.class);
                            listener.onSuccess(story);
                        } else {
                            listener.onFailure();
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
        void onSuccess(Story story);

        void onFailure();
    }

    private OnCompletedListener listener;

    public void addOnCompletedListener(OnCompletedListener listener) {
        this.listener = listener;
    }
}
