/*
 * Decides whether the signed-in user is premium and stores the answer in
 * myApplication.isPremiumUser, reading the PREMIUM_USER field of USERS/{uid}. There is no
 * callback: the field changes when the asynchronous read finishes, and callers read it afterwards.
 * A signed-out user, a failed read or a missing field all give false. When the field is missing, a
 * batch write of false is also sent.
 */
package in.lordaza.blushedd.firebase;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;

import in.lordaza.blushedd.MyApplication;

public class PremiumUserChecker {

    MyApplication myApplication;
    /**
     * Captured once in the constructor, so a sign-in after construction is not seen by
     * checkIfPremium.
     */
    FirebaseUser user;

    public PremiumUserChecker(MyApplication myApplication){
        this.myApplication = myApplication;
        this.user = FirebaseAuth.getInstance().getCurrentUser();
    }

    public void checkIfPremium(){

        if(user != null) {

            myApplication.database.collection("USERS").document(user.getUid()).get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            //if the field exists
                            if (documentSnapshot.getBoolean("PREMIUM_USER") != null) {

                                //set accordingly
                                boolean status = documentSnapshot.getBoolean("PREMIUM_USER");
                                myApplication.isPremiumUser = status;

                            } else {

                                //initialize this & set to false
                                myApplication.database.batch()
                                        .update(myApplication.database.collection("USERS").document(user.getUid()), "PREMIUM_USER", false)
                                        .commit();
                                // Set at once, without waiting for the batch commit to finish.
                                myApplication.isPremiumUser = false;
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            myApplication.isPremiumUser = false;
                        }
                    });
        } else {
            // With no signed-in user, false is stored and nothing is read.
            myApplication.isPremiumUser = false;
        }

    }

}
