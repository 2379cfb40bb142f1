/*
 * Loads every document of the STORY_CATEGORY collection, turning each into a Category and
 * recording its document id as that category's name. The caller chains fetchCategories() with
 * addOnCompletedListener. The listener is stored while the query is pending, and one of its two
 * methods is called when the query finishes. onSuccess receives the parallel name and category
 * lists. onFailure is called when the query fails or no existing document came back.
 */
package in.lordaza.blushedd.firebase;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.models.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFetcher {

    private MyApplication myApplication;

    private OnCompletedListener listener;
    /**
     * categoryNames[i] is the id of the document that produced categories[i].
     */
    private List<String> categoryNames;
    private List<Category> categories;
    /**
     * Stays true until an existing document is read, so an empty collection reports onFailure
     * instead of empty lists.
     */
    private boolean nothingFound;

    public CategoriesFetcher(MyApplication myApplication){
        categoryNames = new ArrayList<>();
        categories = new ArrayList<>();
        nothingFound = true;

        this.myApplication = myApplication;
    }

    public CategoriesFetcher fetchCategories(){

        myApplication.database.collection("STORY_CATEGORY").get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {

                        // Results go into the instance's lists, so a second fetchCategories on the
                        // same object appends to the first result.
                        for (DocumentSnapshot document : queryDocumentSnapshots.getDocuments()) {

                            if (document.exists()) {

                                Category category = document.toObject(Category.class);
                                categories.add(category);
                                categoryNames.add(document.getId());

                                nothingFound = false;
                            }

                        }

                        if(nothingFound){
                            CategoriesFetcher.this.listener.onFailure();
                        } else {
                            CategoriesFetcher.this.listener.onSuccess(categoryNames, categories);
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Logs under the tag "ABC" before reporting failure.
                Log.d("ABC", "CategoriesFetcher: "+e.getMessage());
                CategoriesFetcher.this.listener.onFailure();
                e.printStackTrace();
            }
        });

        return CategoriesFetcher.this;
    }

    public void addOnCompletedListener(OnCompletedListener listener){
        this.listener = listener;
    }

    public interface OnCompletedListener {
        /**
         * The list named stories here carries the Category objects, in the same order as ids.
         */
        void onSuccess(List<String> ids, List<Category> stories);
        void onFailure();
    }

}
