package in.lordaza.blushedd.firebase;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.models.Story;

/**
 * Fetches the newest story by UPLOAD_DATE that this app version can open. Reports only through
 * the listener set by addOnCompletedListener; with nothing found the listener is not called.
 */
public class NewArrivalFetcher {

    private String version;

    private MyApplication myApplication;

    public NewArrivalFetcher(MyApplication myApplication) {
        this.myApplication = myApplication;
    }

    public NewArrivalFetcher fetchNewArrival() {
        fetchFirstBy("UPLOAD_DATE");
        return this;
    }

    /**
     * Reports the first openable story with the highest value of the given field.
     */
    void fetchFirstBy(String field) {

        version = "2.4";

        myApplication.database.collection("STORY")
                .orderBy(field, Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            Story story = documentSnapshot.toObject(Story.class);
                            //skip stories whose minimum supported version is above the app version
                            if (story != null && StoriesFetcher.isSupported(story.getMINIMUM_SUPPORTED_VERSION(), version)) {
                                listener.onSuccess(documentSnapshot.getId(), story);
                                return;
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        });
    }

    public interface OnCompletedListener {
        void onSuccess(String storyId, Story story);
    }

    private OnCompletedListener listener;

    public void addOnCompletedListener(OnCompletedListener listener) {
        this.listener = listener;
    }
}
