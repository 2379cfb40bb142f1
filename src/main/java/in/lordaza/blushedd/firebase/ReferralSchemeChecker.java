/*
 * Checks whether the referral scheme is switched on by reading the REFERRAL_SCHEME flag from
 * PROJECT_DATA/ANDROID in Firestore. It answers through one OnCompletedListener, calling onSuccess
 * only when the flag is true and onFailure otherwise. checkFeature returns this so the listener
 * can be chained on before the read completes.
 */
package in.lordaza.blushedd.firebase;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import in.lordaza.blushedd.MyApplication;

public class ReferralSchemeChecker {
    /**
     * Outcome of the last completed check; it stays null until a check finishes.
     */
    private Boolean isActive;
    MyApplication myApplication;
    OnCompletedListener listener;

    /**
     * This constructor leaves myApplication null, and checkFeature reads its database, so checks
     * need the constructor that takes the application.
     */
    public ReferralSchemeChecker() {
    }

    public ReferralSchemeChecker(MyApplication myApplication) {
        this.myApplication=myApplication;
    }

    public interface OnCompletedListener{
        void onSuccess();
        void onFailure();
    }

    public void addOnCompletedListener(OnCompletedListener listener){
        this.listener=listener;
    }

    public ReferralSchemeChecker checkFeature(){
        myApplication.database.collection("PROJECT_DATA").document("ANDROID")
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                    // A missing document or flag counts as a failure and shows a toast, while a
                    // flag set to false calls onFailure without a toast.
                    if (!documentSnapshot.exists() || documentSnapshot.getBoolean("REFERRAL_SCHEME")==null){
                        Toast.makeText(myApplication,"An error occured. Please try again later",Toast.LENGTH_SHORT).show();
                        isActive=false;
                        listener.onFailure();
                    }
                    else{
                        isActive=documentSnapshot.getBoolean("REFERRAL_SCHEME");
                        if(isActive){
                            listener.onSuccess();
                        }
                        else {
                            listener.onFailure();
                        }


                    }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(myApplication,"Something went wrong. Please try again later",Toast.LENGTH_SHORT).show();
                        isActive=false;
                        listener.onFailure();
                    }
                });
        return this;
    }
}
