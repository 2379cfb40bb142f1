/*
 * Lists the available languages as the document ids of the LANGUAGE collection; the fields of
 * those documents are not read. fetchAvailableLanguages starts the query and returns the instance
 * so the caller can attach a listener before the result arrives. The listener gets onSuccess with
 * the ids, or onFailure if the query fails or no existing document came back.
 */
package in.lordaza.blushedd.firebase;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import in.lordaza.blushedd.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class LanguagesFetcher {

    private MyApplication myApplication;

    private OnCompletedListener listener;
    private List<String> languages;
    /**
     * Stays true when the collection is empty, which turns an empty result into onFailure.
     */
    private boolean nothingFound;

    public LanguagesFetcher(MyApplication myApplication){
        languages = new ArrayList<>();
        nothingFound = true;

        this.myApplication = myApplication;
    }

    public LanguagesFetcher fetchAvailableLanguages(){
        myApplication.database.collection("LANGUAGE").get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // Ids are added in the order the query returns the documents.
                        for(DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()){
                            if(documentSnapshot.exists()){

                                languages.add(documentSnapshot.getId());
                                nothingFound = false;
                            }
                        }

                        if(nothingFound){
                            listener.onFailure();
                        } else {
                            listener.onSuccess(languages);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        listener.onFailure();
                    }
                });

        return LanguagesFetcher.this;
    }

    public void addOnCompletedListener(OnCompletedListener listener){
        this.listener = listener;
    }

    public interface OnCompletedListener {
        void onSuccess(List<String> languages);
        void onFailure();
    }
}
