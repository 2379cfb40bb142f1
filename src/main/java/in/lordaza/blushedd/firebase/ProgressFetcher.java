/*
 * Reads one user's saved progress count for a story from Firestore at
 * USERS/{user}/STORY_PROGRESS/{story} and hands it to a single registered OnCompletedListener.
 * fetchProgress starts the read and returns this so the caller can chain addOnCompletedListener.
 * The callbacks look up the listener field only when the task completes, so the listener has to be
 * set by then.
 */
package in.lordaza.blushedd.firebase;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import in.lordaza.blushedd.MyApplication;

public class ProgressFetcher {
    /**
     * Only one listener is kept; a later addOnCompletedListener call replaces the earlier one.
     */
    private OnCompletedListener listener;
    private MyApplication myApplication;

    public ProgressFetcher(MyApplication myApplication) {
        this.myApplication=myApplication;
    }

    public interface OnCompletedListener{
        void onSuccess(int progress);
        void onFailure(String response);
    }

    public ProgressFetcher fetchProgress(String USER_ID, String STORY_ID){
        myApplication.database.collection("USERS").document(USER_ID)
                .collection("STORY_PROGRESS").document(STORY_ID).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                       // When the document does not exist, neither callback fires.
                       if (documentSnapshot.exists()){
                           try {
                               // COUNT goes through toString and then parseInt, so a stored whole
                               // number 7 yields "7" and then 7, while a value whose text is not
                               // an integer, such as "7.0", throws and is only logged below.
                               String count=documentSnapshot.get("COUNT").toString();
                               Log.d("ABC","Progress Fetcher: "+count);
                               listener.onSuccess(Integer.parseInt(count));
                           }catch (Exception e){
                               Log.d("ABC","Progress Fetcher: "+ e.getMessage());
                           }

                       }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        listener.onFailure(e.toString());
                    }
                });
        return this;
    }

    public void addOnCompletedListener(OnCompletedListener listener){
        this.listener=listener;
    }
}
