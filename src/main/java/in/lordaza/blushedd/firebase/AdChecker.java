/*
 * Reads whether ads are on from the Firestore document PROJECT_DATA/ANDROID and records the answer
 * in myApplication.areAdsEnabled as "YES" or "NO". whenEnabled is the entry point. It starts the
 * read in checkIfEnabled and sets the listener on the returned instance right after. That works
 * because Firestore delivers the result later, asynchronously. A missing document, a false flag or
 * a failed read all store "NO" and never call the listener.
 */
package in.lordaza.blushedd.firebase;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import in.lordaza.blushedd.MyApplication;

public class AdChecker {

    /**
     * Set only after checkIfEnabled has started the read; called only on the "YES" path.
     */
    private onStatusLoadedListener listener;

    public AdChecker(){

    }

    public AdChecker checkIfEnabled(final MyApplication myApplication){
        myApplication.database.collection("PROJECT_DATA").document("ANDROID").get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // A missing document counts as ads off.
                        if(documentSnapshot.exists()){

                            if(documentSnapshot.getBoolean("ADS_ENABLED")){
                                myApplication.areAdsEnabled = "YES";
                                listener.onEnabled();
                            } else {
                                myApplication.areAdsEnabled = "NO";
                            }

                        } else {
                            myApplication.areAdsEnabled = "NO";
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        // Storing "NO" on failure means later whenEnabled calls neither retry nor
                        // call their listener.
                        myApplication.areAdsEnabled = "NO";
                    }
                });

        return AdChecker.this;
    }

    /**
     * areAdsEnabled holds "NOT_CHECKED", "YES" or another value. Only the first two can show ads:
     * "YES" calls onEnabled at once, and "NOT_CHECKED" runs the asynchronous first check, which
     * calls it only if ads turn out to be enabled.
     */
    public static void whenEnabled(MyApplication myApplication, onStatusLoadedListener listener){
        if (myApplication.areAdsEnabled.equals("NOT_CHECKED")) {
            // The fresh instance gets its listener only after the request has been sent.
            new AdChecker().checkIfEnabled(myApplication).addOnStatusLoadedListener(listener);
        } else if (myApplication.areAdsEnabled.equals("YES")) {
            listener.onEnabled();
        }
    }

    public void addOnStatusLoadedListener(onStatusLoadedListener listener){
        this.listener = listener;
    }

    public interface onStatusLoadedListener {
        void onEnabled();
    }
}
