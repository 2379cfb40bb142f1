/*
 * Merges a signed-in user's data between the local store, SharedPreferences and the user's
 * Firestore document tree. sync uploads local likes, bookmarks, reading progress and a preferred
 * language in one batch. It also starts updateUserFields, which reads the user document, fills in
 * missing fields, writes them back, and only after that commit succeeds calls
 * downloadPreviousData. That method runs several independent reads. They merge remote read
 * stories, quiz progress, likes, bookmarks and story progress into local storage, and finally
 * report a preferred language to the listener. The steps share the fields set in sync: user,
 * DEVICE_ID, the two preference files and found. sync has to run before the private methods.
 */
package in.lordaza.blushedd.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.models.Story;
import in.lordaza.blushedd.sharedPrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserDataSynchronizer {
    private MyApplication myApplication;
    /**
     * Receives onFailure from a failed upload batch, user-document read or field commit, and
     * onSuccess once per sync with a preferred language. These come from separate tasks, so one
     * sync can report onFailure and later onSuccess.
     */
    private OnCompletedLoadedListener listener;
    private String DEVICE_ID;
    private SharedPreferences prefStoryID;
    private SharedPreferences prefStoryName;
    private Set<String> storyIDs;
    /**
     * Set true once a remote preferred language is found. It is never reset, so it lasts across
     * repeated syncs on the same instance.
     */
    private boolean found = false;
    private FirebaseUser user;

    public UserDataSynchronizer() {
    }

    public UserDataSynchronizer(MyApplication myApplication) {

        this.myApplication = myApplication;
    }

    /**
     * Uses the given user for every document path under USERS/{uid}. The PREFERRED_LANGUAGE
     * argument goes only into the user document's field. The PREFERRED_LANGUAGES upload below uses
     * myApplication.user's language.
     */
    public UserDataSynchronizer sync(MyApplication myApplication, FirebaseUser user, String PREFERRED_LANGUAGE) {

        prefStoryID = myApplication.getApplicationContext().getSharedPreferences("ReadStoryID", Context.MODE_PRIVATE);
        prefStoryName = myApplication.getApplicationContext().getSharedPreferences("ReadStoryName", Context.MODE_PRIVATE);
        this.myApplication = myApplication;
        this.user = user;

        DEVICE_ID = Settings.Secure.getString(myApplication.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Read only to be handed on as an argument. The read-story merge later reads the
        // preference again itself.
        storyIDs = prefStoryID.getStringSet("storyIDs", new HashSet<>());

        //List of Local Histories or Likes or Bookmarks

        ArrayList<String> LIKES =
                myApplication.localDB.getLikes();

        // These local lists and the history map are also passed to updateUserFields. Its download
        // callbacks later add remote entries to these same objects.
        ArrayList<String> BOOKMARKS =
                myApplication.localDB.getBookmarks();

        final Map<String, Integer> story_history = myApplication.localDB.getStoryHistory();


        WriteBatch batch = myApplication.database.batch();

        //updating user Fields
        updateUserFields(PREFERRED_LANGUAGE, LIKES, BOOKMARKS, story_history);

        //updating likes histories
        for (String like : LIKES) {
            // Each like becomes an empty document whose id is the story id, so a repeated id just
            // overwrites the same document.
            batch.set(
                    myApplication.database.collection("USERS")
                            .document(user.getUid())
                            .collection("LIKES")
                            .document(like), new HashMap<String, String>()
            );
        }

        //updating bookmarks histories
        for (String bookmark : BOOKMARKS) {
            batch.set(
                    myApplication.database.collection("USERS")
                            .document(user.getUid())
                            .collection("BOOKMARKS")
                            .document(bookmark), new HashMap<String, String>()
            );
        }

        //updating reading histories

        for (Map.Entry<String, Integer> entry : story_history.entrySet()) {
            // Progress is stored as a single COUNT field per story document. Local counts
            // overwrite the remote ones in this upload.
            Map<String, Integer> entries = new HashMap<>();
            entries.put("COUNT", entry.getValue());

            batch.set(
                    myApplication.database.collection("USERS")
                            .document(user.getUid())
                            .collection("STORY_PROGRESS")
                            .document(entry.getKey()), entries
            );
        }

        // Only a language other than "HIN-GLISH" is uploaded here. The "HIN-GLISH" case is
        // uploaded by uploadDefaultPreferredLanguage when the download finds no language stored
        // remotely.
        if(!myApplication.user.getPREFERRED_LANGUAGE().equals("HIN-GLISH"))
        batch.set(
                myApplication.database.collection("USERS")
                        .document(user.getUid())
                        .collection("PREFERRED_LANGUAGES")
                        .document(myApplication.user.getPREFERRED_LANGUAGE()), new HashMap<String, String>()
        );


        // Only failure is observed. A successful commit reports nothing, and onSuccess comes from
        // the preferred-language download instead.
        batch.commit().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                listener.onFailure();
            }
        });

        return this;
    }

    /**
     * Reads the user document and fills absent fields with defaults. These are an empty
     * PAYTM_NUMBER, zero coins, false MONEY_REQUESTED, REFERRER "NONE" and the auth email. All
     * fields are written back in one batch. Previous data is downloaded only after that commit
     * succeeds. A failed read or commit is reported to the listener's onFailure.
     */
    private void updateUserFields(String PREFERRED_LANGUAGE, ArrayList LIKES, ArrayList BOOKMARKS, Map story_history) {
        // The batch is created before the read and filled inside its callback, so all field
        // updates go out in one commit.
        WriteBatch batch = myApplication.database.batch();
        DocumentReference UserDetails = myApplication.database.collection("USERS").document(user.getUid());

        UserDetails.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                String EMAIL, REFERRER;

                EMAIL = documentSnapshot.getString("EMAIL");
                REFERRER = documentSnapshot.getString("REFERRER");
                String name = documentSnapshot.getString("NAME");

                // batch.update fails on a document that does not exist, so an empty document is
                // set first when there is none. An existing document keeps its other fields, such
                // as NAME. The values written below come from the snapshot read before it.
                if (!documentSnapshot.exists()) {
                    // This empty set is committed on its own batch, and the update batch below
                    // does not wait for it.
                    myApplication.database.batch().set(
                            UserDetails, new HashMap<String, String>()).commit();
                    Log.i("DEBUG", "EMPTY MAP CREATED");
                }

                String paytm_number = "";
                if (documentSnapshot.getString("PAYTM_NUMBER") != null)
                    paytm_number = documentSnapshot.getString("PAYTM_NUMBER");

                // Coin counts are read through getDouble, so whatever number is stored is written
                // back as a double.
                double quiz_coins = 0;
                if (documentSnapshot.getDouble("QUIZ_COINS") != null)
                    quiz_coins = documentSnapshot.getDouble("QUIZ_COINS");

                double share_coins = 0;
                if (documentSnapshot.getDouble("SHARE_COINS") != null)
                    share_coins = documentSnapshot.getDouble("SHARE_COINS");

                double COINS_REDEEMED = 0;
                if (documentSnapshot.getDouble("COINS_REDEEMED") != null)
                    COINS_REDEEMED = documentSnapshot.getDouble("COINS_REDEEMED");

                boolean money_requested = false;
                if (documentSnapshot.getBoolean("MONEY_REQUESTED") != null)
                    money_requested = documentSnapshot.getBoolean("MONEY_REQUESTED");

                // The email from the current auth user is used only when the document has none. An
                // existing EMAIL field is never replaced.
                if (EMAIL == null)
                    EMAIL = FirebaseAuth.getInstance().getCurrentUser().getEmail();

                if (REFERRER == null)
                    REFERRER = "NONE";

                batch.update(UserDetails, "EMAIL", EMAIL);
                // PREFERRED_LANGUAGE and DEVICE_ID are always overwritten with the current values.
                // The other fields keep their stored value or get their default.
                batch.update(UserDetails, "PREFERRED_LANGUAGE", PREFERRED_LANGUAGE);
                batch.update(UserDetails, "DEVICE_ID", DEVICE_ID);
                batch.update(UserDetails, "REFERRER", REFERRER);
                batch.update(UserDetails, "QUIZ_COINS",
                        quiz_coins
                );
                batch.update(UserDetails, "SHARE_COINS",
                        share_coins
                );
                batch.update(UserDetails, "COINS_REDEEMED",
                        COINS_REDEEMED
                );
                batch.update(UserDetails, "MONEY_REQUESTED",
                        money_requested
                );

                batch.update(UserDetails, "PAYTM_NUMBER", paytm_number);

                // Downloading waits for this commit, so remote data is only merged after the user
                // document is known to hold every field.
                batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i("DEBUG", "DONE");
                        //downloading previous data
                        downloadPreviousData(user, LIKES, BOOKMARKS, story_history, storyIDs);

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.i("DEBUG", "NOT DONE");
                        e.printStackTrace();
                        listener.onFailure();
                    }
                });


            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                listener.onFailure();
            }
        });
    }

    /**
     * Starts six independent reads with no order among them. Only the PREFERRED_LANGUAGES read
     * reports to the listener, so onSuccess can fire before the other merges finish. The local
     * lists passed in are changed in place.
     */
    private void downloadPreviousData(FirebaseUser user, ArrayList<String> LIKES, ArrayList<String> BOOKMARKS, Map<String, Integer> story_history, Set<String> storyIDs) {
        //downloading STORY_IDs and STORY_NAMEs
        myApplication
                .database
                .collection("USERS")
                .document(user.getUid())
                .collection("READ_STORIES")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documents) {
                        //fetching all the stories read by user
                        for (DocumentSnapshot documentSnapshot : documents) {
                            if (documentSnapshot.exists()) {

                                final String id = documentSnapshot.getId();


                                // Each read story is fetched one by one to get its name. Stories
                                // whose fetch fails are skipped without a message.
                                new StoryFetcher(myApplication).fetchStory(id).addOnCompletedListener(new StoryFetcher.OnCompletedListener() {
                                    @Override
                                    public void onSuccess(Story story) {
                                        // A copy: the set returned by getStringSet must not be changed.
                                        Set<String> stringSet = new HashSet<>(prefStoryID.getStringSet("storyIDs", new HashSet<>()));
                                        stringSet.add(id);


                                        // COUNT is the size of the set, so a duplicate id leaves
                                        // it unchanged. A stored set {a, b} plus id c gives 3, and
                                        // plus id a stays 2.
                                        int count = stringSet.size();


                                        prefStoryID.edit().putStringSet("storyIDs", stringSet).apply();
                                        prefStoryID.edit().putInt("COUNT", count).apply();

                                        prefStoryName.edit().putString(id, story.getSTORY_NAME()).apply();
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });


                            }
                        }
                    }
                });

        // DOWNLOADING ALL THE QUIZZES AND QUESTION PROGRESSES
        myApplication
                .database
                .collection("USERS")
                .document(user.getUid())
                .collection("QUIZ")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documentSnapshots) {
                        for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                            // Quiz progress is the length of the SCORES array. Each quiz also gets
                            // its proceed flag set to true.
                            new sharedPrefManager(myApplication).setQuizProgress(documentSnapshot.getString("QUIZ_ID"), ((ArrayList) documentSnapshot.get("SCORES")).size());
                            new sharedPrefManager(myApplication).setQuizProceed(true, documentSnapshot.getString("QUIZ_ID"));
                            ArrayList<String> HALF_MARKS;
                            // HALF_MARKS is optional, and each question id in it is flagged
                            // locally.
                            if ((HALF_MARKS = (ArrayList<String>) documentSnapshot.get("HALF_MARKS")) != null)
                                for (String QUESTION_ID : HALF_MARKS) {
                                    new sharedPrefManager(myApplication).setQuestionHalfMarks(QUESTION_ID, true);
                                }
                        }
                    }
                });


        //downloading LIKES
        myApplication
                .database
                .collection("USERS")
                .document(user.getUid())
                .collection("LIKES")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documents) {
                        boolean flag = false;
                        for (DocumentSnapshot documentSnapshot : documents) {
                            if (documentSnapshot.exists()) {
                                // Remote likes are appended to the local list, then passed through
                                // a HashSet to drop duplicates, which also loses the list order.
                                // Local [a, b] with remote [b, c] becomes [a, b, b, c] and then
                                // {a, b, c}.
                                LIKES.add(documentSnapshot.getId());
                                flag = true;
                            }
                        }

                        HashSet<String> hashSet = new HashSet<>(LIKES);
                        LIKES.clear();
                        LIKES.addAll(hashSet);

                        // Local storage is rewritten only when at least one remote like exists. If
                        // none are found, the local likes stay as they are.
                        if (flag)

                            myApplication
                                    .localDB
                                    .discardAndSaveLikes(LIKES);
                    }
                });

        //downloading BOOKMARKS
        myApplication
                .database
                .collection("USERS")
                .document(user.getUid())
                .collection("BOOKMARKS")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documents) {
                        boolean flag = false;
                        for (DocumentSnapshot documentSnapshot : documents) {
                            if (documentSnapshot.exists()) {
                                // Bookmarks are merged the same way as likes: appended,
                                // deduplicated through a HashSet and saved only if a remote one
                                // exists.
                                BOOKMARKS.add(documentSnapshot.getId());
                                flag = true;
                            }
                        }

                        HashSet<String> hashSet = new HashSet<>(BOOKMARKS);
                        BOOKMARKS.clear();
                        BOOKMARKS.addAll(hashSet);

                        if (flag)
                            myApplication
                                    .localDB
                                    .discardAndSaveBookmarks(BOOKMARKS);
                    }
                });

        //downloading READING HISTORIES
        myApplication
                .database
                .collection("USERS")
                .document(user.getUid())
                .collection("STORY_PROGRESS")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documents) {
                        boolean flag = false;
                        for (DocumentSnapshot documentSnapshot : documents) {
                            if (documentSnapshot.exists()) {
                                // Local progress wins on conflicts, since only story ids missing
                                // locally are added. Local {s1: 5} with remote s1 = 3 and s2 = 7
                                // gives {s1: 5, s2: 7}, and the save runs because s2 was new.
                                Integer COUNT = (documentSnapshot.getLong("COUNT")).intValue();
                                if (!story_history.containsKey(documentSnapshot.getId())) {
                                    story_history.put(documentSnapshot.getId(), COUNT);
                                    flag = true;
                                }
                            }
                        }

                        if (flag)
                            myApplication
                                    .localDB
                                    .discardAndSaveStoryHistory(story_history);
                    }
                });

        //downloading PREFERRED_LANGUAGES

        myApplication
                .database
                .collection("USERS")
                .document(user.getUid())
                .collection("PREFERRED_LANGUAGES")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {


                        // Only the first existing document is used, and its id is the language.
                        // Any further languages are ignored.
                        for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                            if (documentSnapshot.exists()) {
                                String lang = documentSnapshot.getId();
                                listener.onSuccess(lang);
                                found = true;
                                break;
                            }
                        }

                        // With no remote language, the app user's current language is reported.
                        // "HIN-GLISH" is then uploaded here, because sync skips uploading it.
                        if (!found) {
                            listener.onSuccess(myApplication.user.getPREFERRED_LANGUAGE());

                            if(myApplication.user.getPREFERRED_LANGUAGE().equals("HIN-GLISH"))
                            uploadDefaultPreferredLanguage();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed read is reported as success with the local language, so the listener
                // still gets a language.
                listener.onSuccess(myApplication.user.getPREFERRED_LANGUAGE());

                if(myApplication.user.getPREFERRED_LANGUAGE().equals("HIN-GLISH"))
                uploadDefaultPreferredLanguage();
            }
        });
    }

    /**
     * Writes an empty document whose id is the current language. The write's result is not
     * observed.
     */
    private void uploadDefaultPreferredLanguage() {
        myApplication.database.collection("USERS")
                .document(user.getUid())
                .collection("PREFERRED_LANGUAGES")
                .document(myApplication.user.getPREFERRED_LANGUAGE())
                .set(new HashMap<String, String>());

    }

    public interface OnCompletedLoadedListener {
        void onSuccess(String PREFERRED_LANGUAGE);

        void onFailure();
    }

    public void addOnCompletedLoadedListener(OnCompletedLoadedListener listener) {
        this.listener = listener;
    }
}
