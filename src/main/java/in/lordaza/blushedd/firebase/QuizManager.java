/*
 * Manages quizzes kept in Firestore: quiz definitions and their QUESTIONS subcollection under
 * QUIZ, and each signed-in user's attempt under USERS/{uid}/QUIZ/{quizId}, whose QUESTIONS_ORDER,
 * SELECTED_OPTIONS, SCORES and HALF_MARKS lists record which questions were drawn and how they
 * were answered. Each data method starts an asynchronous Firestore task, and all but saveHalfMark
 * return this so a listener can be chained on. Results come back through one listener field per
 * result kind, set with the matching add method and read only when the task completes.
 * createQuizForUser draws a random order and resets the attempt, updateQuestionStatus appends each
 * answer, fetchUserQuestions maps the stored order onto the fetched questions, and calculateResult
 * and saveResult total the scores. createQuizForUser and fetchUserQuestions set listener fields
 * themselves, which replaces a caller's listener of the same kind.
 */
package in.lordaza.blushedd.firebase;

import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.fragments.MyAccountFragment;
import in.lordaza.blushedd.models.Question;
import in.lordaza.blushedd.models.Quiz;
import in.lordaza.blushedd.sharedPrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class QuizManager {
    /**
     * Application object whose database field is the Firestore instance that every query in this
     * class goes through.
     */
    MyApplication myApplication;

    public interface onQuizFetchedListener{
        void onSuccess(Quiz quiz);
        void onFailure(String message);
    }
    public interface onQuestionsFetchedListener{
        void onSuccess(ArrayList<Question> questions);
        void onFailure(String response);
    }

    public interface onQuizzesFetchedListener{
        void onSuccess(ArrayList<Quiz> quizzes);
        void onFailure(String response);
    }

    /**
     * Failures carry no detail here; every failed step of createQuizForUser ends in onFailure().
     */
    public interface onQuizCreatedListener{
        void onSuccess();
        void onFailure();
    }

    public interface onQuestionStatusUpdatedListener{
        void onSuccess();
        void onFailure(String message);
    }

    public interface onQuestionOrderFetchedListener{
        void onSuccess(ArrayList<Long> questionOrder);
        void onFailure(String message);
    }

    public interface onUserQuestionsFetchedListener{
        void onSuccess(ArrayList<Question> questions);
        void onFailure(String message);
    }

    /**
     * Receives the sum of the attempt's SCORES list, narrowed to an int.
     */
    public interface onResultCalculatedListener{
        void onCalculated(int totalMarks);
    }

    /**
     * Each field holds at most one listener; the add methods overwrite rather than append, and the
     * stored listener is read when the task completes, so register it right after starting the
     * call through the returned this.
     */
    private onQuestionsFetchedListener onQuestionsFetchedListener;
    private onQuizFetchedListener onQuizFetchedListener;
    private onQuizzesFetchedListener onQuizzesFetchedListener;
    private onQuizCreatedListener onQuizCreatedListener;
    private onQuestionStatusUpdatedListener onQuestionStatusUpdatedListener;
    private onQuestionOrderFetchedListener onQuestionOrderFetchedListener;
    private onUserQuestionsFetchedListener onUserQuestionsFetchedListener;
    private onResultCalculatedListener onResultCalculatedListener;

    public void addOnQuestionsFetchedListener(onQuestionsFetchedListener onQuestionsFetchedListener){
        this.onQuestionsFetchedListener=onQuestionsFetchedListener;
    }

    public void addOnQuizFetchedListener(onQuizFetchedListener onQuizFetchedListener) {
        this.onQuizFetchedListener=onQuizFetchedListener;
    }

    public void addOnQuizzesFetchedListener(onQuizzesFetchedListener onQuizzesFetchedListener){
        this.onQuizzesFetchedListener=onQuizzesFetchedListener;
    }

    public void addOnQuizCreatedListener(onQuizCreatedListener onQuizCreatedListener){
        this.onQuizCreatedListener=onQuizCreatedListener;
    }

    public void addOnQuestionStatusUpdatedListener(onQuestionStatusUpdatedListener onQuestionStatusUpdatedListener){
        this.onQuestionStatusUpdatedListener=onQuestionStatusUpdatedListener;
    }

    public void addOnQuestionOrderFetchedListener(onQuestionOrderFetchedListener onQuestionOrderFetchedListener){
        this.onQuestionOrderFetchedListener=onQuestionOrderFetchedListener;
    }

    public void addOnUserQuestionsFetchedListener(onUserQuestionsFetchedListener onUserQuestionsFetchedListener){
        this.onUserQuestionsFetchedListener=onUserQuestionsFetchedListener;
    }

    public void addOnResultCalculatedListener(onResultCalculatedListener onResultCalculatedListener){
        this.onResultCalculatedListener=onResultCalculatedListener;
    }

    public QuizManager(MyApplication myApplication){
        this.myApplication=myApplication;

    }

    /**
     * Starts a fresh attempt for the signed-in user. It reads the quiz's counts, draws the
     * question order, waits for the questions fetch to succeed, and only then creates the user's
     * attempt document and fills it in a batch. onQuizCreatedListener hears the outcome of every
     * one of these steps.
     */
    public QuizManager createQuizForUser(final String QuizID){
        myApplication.database.collection("QUIZ").document(QuizID).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        final Quiz quiz=new Quiz();
                        quiz.setQUIZ_ID(QuizID);
                        // Firestore number fields are read as Double and rounded, so a stored 10
                        // becomes 10.0 and then 10.
                        quiz.setSHOWED_QUESTIONS_COUNT((int) Math.round(documentSnapshot.getDouble("SHOWED_QUESTIONS_COUNT")));
                        quiz.setTOTAL_QUESTIONS_COUNT((int) Math.round(documentSnapshot.getDouble("TOTAL_QUESTIONS_COUNT")));
                        final ArrayList<Integer> questionOrder=new ArrayList<>();
                        Random random=new Random();
                        // Draws distinct indices in [0, TOTAL_QUESTIONS_COUNT) until
                        // SHOWED_QUESTIONS_COUNT of them are collected, keeping draw order. For
                        // example, SHOWED 3 and TOTAL 5 with draws 4, 1, 4, 0 give [4, 1, 0],
                        // because the repeated 4 is skipped. The loop can finish only when
                        // SHOWED_QUESTIONS_COUNT is at most TOTAL_QUESTIONS_COUNT.
                        while (questionOrder.size()<quiz.getSHOWED_QUESTIONS_COUNT()){
                            int next=random.nextInt(quiz.getTOTAL_QUESTIONS_COUNT());
                            if (!questionOrder.contains(next)){
                                questionOrder.add(next);
                            }
                        }

                        // fetchAllQuestions returns this, so this call replaces the manager's
                        // onQuestionsFetchedListener; the attempt is written only after the
                        // questions read succeeds.
                        fetchAllQuestions(quiz.getQUIZ_ID()).addOnQuestionsFetchedListener(new onQuestionsFetchedListener() {
                            @Override
                            public void onSuccess(ArrayList<Question> questions) {
                                final WriteBatch batch=myApplication.database.batch();
                                final DocumentReference QuizRef=myApplication.database.collection("USERS")
                                        .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                        .collection("QUIZ").document(QuizID);
                                // The document is first overwritten with an empty map because
                                // WriteBatch.update fails on a document that does not exist; this
                                // also wipes any earlier attempt at the same quiz.
                                QuizRef.set(new HashMap()).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // The drawn order, the quiz id and the empty
                                        // SELECTED_OPTIONS, SCORES and HALF_MARKS lists are
                                        // committed together, so either all of these fields are
                                        // set or none is.
                                        batch.update(QuizRef,"QUESTIONS_ORDER",questionOrder);
                                        batch.update(QuizRef,"SELECTED_OPTIONS",new ArrayList());
                                        batch.update(QuizRef,"SCORES",new ArrayList());
                                        batch.update(QuizRef,"QUIZ_ID",quiz.getQUIZ_ID());
                                        batch.update(QuizRef,"HALF_MARKS",new ArrayList());


                                        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                sharedPrefManager manager=new sharedPrefManager(myApplication);
                                                // Local progress for this quiz is reset to 0 before
                                                // the listener is told of success.
                                                manager.setQuizProgress(QuizID,0);
                                                onQuizCreatedListener.onSuccess();

                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                onQuizCreatedListener.onFailure();
                                            }
                                        });
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        onQuizCreatedListener.onFailure();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(String response) {
                                // The failure text is shown as a toast, and then the detail-free
                                // failure callback runs.
                                Toast.makeText(myApplication,response,Toast.LENGTH_SHORT).show();
                                onQuizCreatedListener.onFailure();
                            }
                        });


                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onQuizCreatedListener.onFailure();
            }
        });
        return this;
    }

    /**
     * Reads every document in the quiz's QUESTIONS subcollection into Question objects, in query
     * order (document ID order for a plain collection read). QUESTIONS_ORDER indices refer to
     * positions in this order.
     */
    public QuizManager fetchAllQuestions(String QuizID){
        myApplication.database.collection("QUIZ").document(QuizID).collection("QUESTIONS")
                .get().
                addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        ArrayList<Question> questions=new ArrayList<>();
                        for (DocumentSnapshot documentSnapshot:queryDocumentSnapshots.getDocuments()
                             ) {
                            Question question=new Question();
                            // CORRECT_OPTION is rounded from Double and read without a null check,
                            // so each question document is expected to carry it.
                            question.setCORRECT_OPTION((int) Math.round(documentSnapshot.getDouble("CORRECT_OPTION")));
                            question.setOPTIONS(documentSnapshot.getString("OPTIONS"));
                            question.setQUESTION_TITLE(documentSnapshot.getString("QUESTION_TITLE"));
                            question.setQUESTION_ID(documentSnapshot.getString("QUESTION_ID"));

                            questions.add(question);
                        }

                        // An empty subcollection still reaches onSuccess, with an empty list.
                        onQuestionsFetchedListener.onSuccess(questions);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onQuestionsFetchedListener.onFailure(e.getMessage());
                    }
                });
        return this;
    }

    /**
     * Builds one Quiz from QUIZ/{quizID}. The id comes from the document ID, while the quiz name
     * is taken from the document's QUIZ_ID field.
     */
    public QuizManager fetchQuizDetails(String quizID){
        myApplication.database.collection("QUIZ").document(quizID).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        Quiz quiz=new Quiz();
                        quiz.setQUIZ_ID(documentSnapshot.getId());
                        quiz.setQUIZ_NAME(documentSnapshot.getString("QUIZ_ID"));
                        // FULL_MARKS, HALF_MARKS and NEG_MARKS are optional; when a field is
                        // absent, its setter is skipped and the Quiz keeps its own value.
                        if (documentSnapshot.getDouble("FULL_MARKS")!=null){
                            quiz.setFULL_MARKS((int)Math.round(documentSnapshot.getDouble("FULL_MARKS")));

                        }
                        if (documentSnapshot.getDouble("HALF_MARKS")!=null){
                            quiz.setHALF_MARKS((int)Math.round(documentSnapshot.getDouble("HALF_MARKS")));
                        }

                        if (documentSnapshot.getDouble("NEG_MARKS")!=null){
                            quiz.setNEG_MARKS((int)Math.round(documentSnapshot.getDouble("NEG_MARKS")));
                        }

                        // INSTRUCTION_DETAIL is cast unchecked from the raw field value; an absent
                        // field gives null.
                        quiz.setINSTRUCTION_DETAIL((ArrayList<String>) documentSnapshot.get("INSTRUCTION_DETAIL"));
                        quiz.setINSTRUCTION_TITLE(documentSnapshot.getString("INSTRUCTION_TITLE"));
                        // Both counts are read without a null check, so quiz documents are
                        // expected to carry them.
                        quiz.setSHOWED_QUESTIONS_COUNT((int)Math.round(documentSnapshot.getDouble("SHOWED_QUESTIONS_COUNT")));
                        quiz.setTOTAL_QUESTIONS_COUNT((int)Math.round(documentSnapshot.getDouble("TOTAL_QUESTIONS_COUNT")));
                        onQuizFetchedListener.onSuccess(quiz);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onQuizFetchedListener.onFailure(e.getMessage());
                    }
                });
        return this;
    }

    /**
     * Applies the same field mapping as fetchQuizDetails to every document in QUIZ and delivers
     * one list; an empty collection gives an empty list.
     */
    public QuizManager fetchAllQuizzes(){
        myApplication.database.collection("QUIZ").get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                ArrayList<Quiz> quizzes=new ArrayList<>();
                for (DocumentSnapshot documentSnapshot:queryDocumentSnapshots.getDocuments()
                ) {
                    Quiz quiz=new Quiz();
                    quiz.setQUIZ_ID(documentSnapshot.getId());
                    quiz.setQUIZ_NAME(documentSnapshot.getString("QUIZ_ID"));
                    if (documentSnapshot.getDouble("FULL_MARKS")!=null)
                        quiz.setFULL_MARKS((int)Math.round(documentSnapshot.getDouble("FULL_MARKS")));
                    if (documentSnapshot.getDouble("HALF_MARKS")!=null)
                        quiz.setHALF_MARKS((int) Math.round(documentSnapshot.getDouble("HALF_MARKS")));
                    if (documentSnapshot.getDouble("NEG_MARKS")!=null)
                        quiz.setNEG_MARKS((int) Math.round(documentSnapshot.getDouble("NEG_MARKS")));
                    quiz.setINSTRUCTION_DETAIL((ArrayList<String>) documentSnapshot.get("INSTRUCTION_DETAIL"));
                    quiz.setINSTRUCTION_TITLE(documentSnapshot.getString("INSTRUCTION_TITLE"));
                    quiz.setSHOWED_QUESTIONS_COUNT((int)Math.round(documentSnapshot.getDouble("SHOWED_QUESTIONS_COUNT")));
                    quiz.setTOTAL_QUESTIONS_COUNT((int)Math.round(documentSnapshot.getDouble("TOTAL_QUESTIONS_COUNT")));
                    quizzes.add(quiz);
                }

                onQuizzesFetchedListener.onSuccess(quizzes);
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onQuizzesFetchedListener.onFailure(e.getMessage());
                    }
                });
        return this;
    }

    /**
     * Records one answer. It reads the user's attempt, appends selectedOption to SELECTED_OPTIONS
     * and Score to SCORES, and writes the lists back, so the i-th entries of both lists belong to
     * the i-th answer recorded. Each call replaces the whole lists with what it read plus one
     * item, so wait for onSuccess before recording the next answer.
     */
    public QuizManager updateQuestionStatus(final String QuizID, final String questionId, final Integer questionIndex, final Integer selectedOption, final Integer Score){
        myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .collection("QUIZ").document(QuizID).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // Firestore returns integer array elements as Long, hence the Long lists
                        // and the Long.valueOf conversions below.
                        ArrayList<Long> questionsOrder=(ArrayList<Long>) documentSnapshot.get("QUESTIONS_ORDER");
                        ArrayList<Long> scores=(ArrayList<Long>)documentSnapshot.get("SCORES");
                        ArrayList<Long> selectedOptions=(ArrayList<Long>) documentSnapshot.get("SELECTED_OPTIONS");
                        selectedOptions.add(Long.valueOf(selectedOption));
                        scores.add(Long.valueOf(Score));

                        final DocumentReference userQuizRef=myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .collection("QUIZ").document(QuizID);

                        final WriteBatch batch=myApplication.database.batch();
                        // QUESTIONS_ORDER is written back unchanged, alongside the two grown
                        // lists, in one batch.
                        batch.update(userQuizRef,"QUESTIONS_ORDER",questionsOrder)
                                .update(userQuizRef,"SCORES",scores)
                                .update(userQuizRef,"SELECTED_OPTIONS",selectedOptions)
                                .commit().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                onQuestionStatusUpdatedListener.onSuccess();


                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                onQuestionStatusUpdatedListener.onFailure(e.getMessage());
                            }
                        });



                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onQuestionStatusUpdatedListener.onFailure(e.getMessage());
                e.printStackTrace();
            }
        }); return this;
    }

    /**
     * Delivers the stored QUESTIONS_ORDER list as read; if the field is absent, onSuccess receives
     * null.
     */
    public QuizManager fetchUserQuestionOrder(String QuizID){
        myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .collection("QUIZ").document(QuizID).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                            onQuestionOrderFetchedListener.onSuccess((ArrayList<Long>) documentSnapshot.get("QUESTIONS_ORDER"));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onQuestionOrderFetchedListener.onFailure(e.getMessage());
                    }
                });
        return this;
    }

    /**
     * Chains two reads: first the user's QUESTIONS_ORDER, then all quiz questions, and then picks
     * questions by those indices in stored order. It installs its own order and questions
     * listeners, which replaces any the caller set for those kinds, and reports only through
     * onUserQuestionsFetchedListener.
     */
    public QuizManager fetchUserQuestions(final String QuizID){
        QuizManager.onQuestionOrderFetchedListener fetchedListener=new onQuestionOrderFetchedListener() {
            @Override
            public void onSuccess(final ArrayList<Long> questionOrder) {
                addOnQuestionsFetchedListener(new onQuestionsFetchedListener() {
                    @Override
                    public void onSuccess(ArrayList<Question> questions) {
                        ArrayList<Question> qList=new ArrayList<>();
                        // Each stored index selects a position in the fetched list, so order [4,
                        // 1, 0] yields questions 4, 1 and 0 in that sequence, matching the draw
                        // made in createQuizForUser.
                        for(int i=0;i<questionOrder.size();i++){
                            qList.add(questions.get(questionOrder.get(i).intValue()));
                        }
                        onUserQuestionsFetchedListener.onSuccess(qList);
                    }

                    @Override
                    public void onFailure(String response) {
                        onUserQuestionsFetchedListener.onFailure(response);
                    }
                });
                // The questions listener is registered just above, so it is already in place when
                // this read completes.
                fetchAllQuestions(QuizID);
            }

            @Override
            public void onFailure(String message) {
                onUserQuestionsFetchedListener.onFailure(message);
            }
        };
        addOnQuestionOrderFetchedListener(fetchedListener);
        // The order listener is registered first for the same reason, before the read it serves is
        // started.
        fetchUserQuestionOrder(QuizID);
        return this;
    }

    /**
     * Adds the question id to the attempt's HALF_MARKS list once, creating the list when the field
     * is absent; an id that is already present leaves the list unchanged. Neither a failed read
     * nor the commit's outcome is reported to any listener.
     */
    public void saveHalfMark(final String QuestionID, final String QuizID){
        myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .collection("QUIZ").document(QuizID).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                ArrayList<String> QuestionIDs=(ArrayList<String>) documentSnapshot.get("HALF_MARKS");
                if (QuestionIDs==null) QuestionIDs=new ArrayList<String>();
                if (!QuestionIDs.contains(QuestionID)) QuestionIDs.add(QuestionID);
                // A one-update batch replaces HALF_MARKS with the list that was read plus the new
                // id.
                myApplication.database.batch().update(myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .collection("QUIZ").document(QuizID),"HALF_MARKS",QuestionIDs).commit();
            }
        });
    }
    /**
     * Sums the attempt's SCORES and passes the total to onResultCalculatedListener; for example,
     * [1, 0, 2] gives 3. Nothing is reported when the read fails.
     */
    public QuizManager calculateResult(String quizID){
        myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .collection("QUIZ").document(quizID).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        ArrayList<Long> scores=(ArrayList<Long>) documentSnapshot.get("SCORES");
                        Long totalMarks=0L;
                        // An empty SCORES list gives a total of 0.
                        for (Long mark:scores
                        ) {
                            totalMarks+=mark;
                        }
                        onResultCalculatedListener.onCalculated(totalMarks.intValue());

                    }
                });

        return this;
    }

    /**
     * Adds the attempt's score total to the user's QUIZ_COINS and then shows the new value on the
     * account screen when its coin label exists. The steps depend on each other in order: sum
     * SCORES, read the user document for the current coins, then update QUIZ_COINS.
     */
    public QuizManager saveResult(String quizID){
        myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .collection("QUIZ").document(quizID).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        ArrayList<Long> scores=(ArrayList<Long>) documentSnapshot.get("SCORES");
                        Long totalMarks=0L;
                        for (Long mark:scores
                             ) {
                            totalMarks+=mark;
                        }
                        Log.i("DEBUG",""+totalMarks);
                        final Long total=totalMarks;
                        myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(final DocumentSnapshot documentSnapshot) {
                             final DocumentReference documentReference=myApplication.database.collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid());
                             // getDouble plus the Long total yields a double, so 50 coins with a
                             // total of 3 are stored as 53.0.
                             documentReference.update("QUIZ_COINS",documentSnapshot.getDouble("QUIZ_COINS")+total).addOnSuccessListener(new OnSuccessListener<Void>() {
                                 @Override
                                 public void onSuccess(Void aVoid) {
                                     Log.i("DEBUG",""+(documentSnapshot.getDouble("QUIZ_COINS")+total));
                                     // The static coin label is touched only when it is set; its
                                     // text is parsed as an int and the total added, so "50"
                                     // becomes "53".
                                     if (MyAccountFragment.coins!=null) {
                                         
                                         MyAccountFragment.coins.setText((""+(Integer.parseInt(MyAccountFragment.coins.getText().toString())+total)));
                                     }
                                 }
                             });
                            }
                        });

                    }
                });


        return this;
    }


}
