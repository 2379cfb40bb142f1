/*
 * Hosts the quiz screens in one frame, swapping between the quiz list, a quiz's instructions and
 * its questions, and keeps currentFrag in step with whichever is shown. moveToQuiz fetches the
 * quiz through QuizManager and shows the instructions until the quiz is marked as proceeded in
 * preferences; after that it fetches the user's questions and resumes at the saved progress.
 * Leaving the activity while a question is open gives that question a half mark, both in
 * preferences and through QuizManager. Back returns any inner screen to the list and leaves the
 * activity only from the list.
 */
package in.lordaza.blushedd;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.lordaza.blushedd.firebase.QuizManager;
import in.lordaza.blushedd.fragments.quiz.InstructionsFragment;
import in.lordaza.blushedd.fragments.quiz.QuestionFragment;
import in.lordaza.blushedd.fragments.quiz.QuizListFragment;
import in.lordaza.blushedd.models.Question;
import in.lordaza.blushedd.models.Quiz;

import java.util.ArrayList;

public class QuizActivity extends AppCompatActivity {

    public TextView toolbarTitle;
    ImageView toolbarBack;
    MyApplication myApplication;
    public QuizManager quizManager;
    sharedPrefManager sharedPrefManager ;
    public TextView toolbarProgress;
    /**
     * RESULT is handled by onBackPressed in the same way as INSTRUCTIONS.
     */
    public enum CurrentFrag{
        QUIZ_LIST,
        QUESTION,
        INSTRUCTIONS,
        RESULT
    }
    CurrentFrag currentFrag;
    /**
     * Set only when the questions screen is shown; onUserLeaveHint reads it whenever currentFrag
     * is QUESTION.
     */
    public QuestionFragment questionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored after a rotation or a restart of the process: each one is built
        // from the fetched quiz, and setup starts again at the list.
        super.onCreate(null);
        setContentView(R.layout.activity_quiz);
        assignVariables();
        setup();
    }

    @Override
    protected void onPause() {
        // Routed through onUserLeaveHint so the half mark is also saved when the activity pauses
        // without a leave hint, such as when another activity covers it; on a home press both the
        // hint and this pause may run.
        onUserLeaveHint();
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        if(currentFrag == CurrentFrag.QUESTION){
            questionFragment.halfMarks = true;
            // When progress equals the question count every question is answered and no question
            // sits at that index, so nothing is saved; with 10 questions and progress 3, the
            // question at index 3 gets the half mark.
            if(questionFragment.progress != questionFragment.questions.size()) {
                new sharedPrefManager(myApplication ).setQuestionHalfMarks(questionFragment.questions.get(questionFragment.progress).getQUESTION_ID(), true);
                quizManager.saveHalfMark(questionFragment.questions.get(questionFragment.progress).getQUESTION_ID(), questionFragment.currentQuiz.getQUIZ_ID() );
            }
        }
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
        onUserLeaveHint();
        super.onDestroy();
    }

    void assignVariables(){
        myApplication = (MyApplication) getApplicationContext();
        toolbarTitle = (TextView)findViewById(R.id.toolbar2Title);
        toolbarBack = (ImageView)findViewById(R.id.toolbar2Back);
        sharedPrefManager = new sharedPrefManager(myApplication);
        toolbarProgress = (TextView)findViewById(R.id.quiz_progress);
    }

    void setup(){
        quizManager = new QuizManager(myApplication);
        // The list is added rather than replaced because the frame starts empty.
        getSupportFragmentManager().beginTransaction().add(R.id.quiz_main_frame, new QuizListFragment(myApplication)).commit();
        toolbarTitle.setText("Quiz List");
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        currentFrag = CurrentFrag.QUIZ_LIST;
    }


    public void moveToQuiz(final String QuizID) {
        quizManager.fetchQuizDetails(QuizID).addOnQuizFetchedListener(new QuizManager.onQuizFetchedListener() {
                @Override
                public void onSuccess(final Quiz quiz) {
                    if(!sharedPrefManager.getQuizProceed(QuizID)){
                        //Show instruction Fragment
                        // The fetch may return after the app went to the background, when the
                        // state is already saved, so these commits allow state loss.
                        getSupportFragmentManager().beginTransaction().replace(R.id.quiz_main_frame, new InstructionsFragment(myApplication, quiz)).commitAllowingStateLoss();
                        toolbarTitle.setText(quiz.getINSTRUCTION_TITLE());
                        currentFrag = CurrentFrag.INSTRUCTIONS;
                    }else {
                        //Show Questions
                        quizManager.fetchUserQuestions(QuizID).addOnUserQuestionsFetchedListener(new QuizManager.onUserQuestionsFetchedListener() {
                            @Override
                            public void onSuccess(ArrayList<Question> questions) {
                                //MainFrame
                                int progress = sharedPrefManager.getQuizProgress(QuizID);
                                questionFragment = new QuestionFragment(myApplication, questions, progress, quiz);
                                getSupportFragmentManager().beginTransaction().replace(R.id.quiz_main_frame, questionFragment).commitAllowingStateLoss();
                                currentFrag = CurrentFrag.QUESTION;
                                //Toolbar
                                toolbarTitle.setText("Quiz");
                                toolbarProgress.setVisibility(View.VISIBLE);
                                // progress + 1 is added as numbers before the text is joined, so
                                // saved progress 2 with 10 shown questions reads "3/10".
                                toolbarProgress.setText(progress + 1 + "/" + quiz.getSHOWED_QUESTIONS_COUNT());
                            }

                            @Override
                            public void onFailure(String error) {
                                Toast.makeText(myApplication, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(String error) {
                    Toast.makeText(myApplication, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            });


    }

    @Override
    public void onBackPressed() {
        switch (currentFrag){
            // QUESTION records the half mark and then falls through into the same return-to-list
            // steps as INSTRUCTIONS and RESULT.
            case QUESTION:
                onUserLeaveHint();
                Log.i("DEBUG", "BACK PRESSED");
            case INSTRUCTIONS:
            case RESULT:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.quiz_main_frame, new QuizListFragment(myApplication)).commit();
                toolbarProgress.setVisibility(View.GONE);
                toolbarTitle.setText("Quiz List");
                currentFrag = CurrentFrag.QUIZ_LIST;
                break;
            case QUIZ_LIST:
                // Clearing currentFrag before leaving means the onUserLeaveHint run from onPause
                // and onDestroy finds no question and saves nothing.
                currentFrag = null;
                super.onBackPressed();
                break;
        }
    }
}
