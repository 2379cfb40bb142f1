/*
 * Runs one quiz session, showing questions from the given list one at a time with three answer
 * options and a shared Next/Submit button. The progress index ties it together: onStart looks up
 * the views and calls setup, which either shows the current question or, once progress equals the
 * quiz's shown-question count, swaps in the results screen. A tap on an option locks all options
 * through status and grades the answer against the question's correct index. It then reports the
 * chosen index and marks through the activity's quiz manager, highlights the right answer,
 * advances progress and stores it. Next then resets the options and shows the following question
 * or the results.
 */
package in.lordaza.blushedd.fragments.quiz;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.QuizActivity;
import in.lordaza.blushedd.R;
import in.lordaza.blushedd.firebase.QuizManager;
import in.lordaza.blushedd.models.Question;
import in.lordaza.blushedd.models.Quiz;
import in.lordaza.blushedd.sharedPrefManager;

import java.util.ArrayList;

public class QuestionFragment extends Fragment {

    LinearLayout Option1, Option2, Option3;
    TextView ProgressIndicator;
    TextView Option1Title, Option2Title, Option3Title, Question;
    CardView Next_Submit;
    /**
     * ANSWERED blocks further option taps and enables Next; UNANSWERED does the reverse.
     * disableOptions and resetOptions are where it flips.
     */
    enum Status {ANSWERED, UNANSWERED}
    MyApplication myApplication;
    public ArrayList<Question> questions;
    QuizActivity quizActivity;
    /**
     * Zero-based index of the question on screen; right after an answer it has already been
     * incremented, so it then equals the number of answered questions, and a value equal to the
     * shown-question count means the quiz is finished.
     */
    public int progress;
    public Quiz currentQuiz;
    Status status;
    /**
     * Copied from the quiz at construction: a wrong answer reports NEG_MARKS, a right one
     * HALF_MARKS or FULL_MARKS depending on halfMarks.
     */
    public int HALF_MARKS, NEG_MARKS, FULL_MARKS;
    /**
     * Per-question flag re-read from sharedPrefManager on every answer; true makes a correct
     * answer score HALF_MARKS instead of FULL_MARKS.
     */
    public boolean halfMarks;
    private RewardedVideoAd rewardedVideoAd;

    /**
     * The starting question index comes from the caller rather than starting at zero; status
     * starts UNANSWERED.
     */
    public QuestionFragment(MyApplication myApplication, ArrayList<Question> questions, int progress, Quiz currentQuiz) {
        this.myApplication = myApplication;
        this.questions = questions;
        this.progress = progress;
        this.currentQuiz = currentQuiz;
        status = Status.UNANSWERED;
        this.FULL_MARKS = currentQuiz.getFULL_MARKS();
        this.HALF_MARKS = currentQuiz.getHALF_MARKS();
        this.NEG_MARKS = currentQuiz.getNEG_MARKS();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs here rather than in onCreateView because getView() must already return the inflated
        // layout; listeners are attached again on every start.
        assignVariables();
        setup();
    }

    void assignVariables() {
        // The toolbar counter belongs to the hosting activity, so this fragment needs a
        // QuizActivity host; any other host makes the cast throw ClassCastException.
        ProgressIndicator = ((QuizActivity)getActivity()).toolbarProgress;
        quizActivity = (QuizActivity)getActivity();
        Option1 = getView().findViewById(R.id.question_option_1);
        Option1Title = getView().findViewById(R.id.question_option_1_title);
        Option2 = getView().findViewById(R.id.question_option_2);
        Option2Title = getView().findViewById(R.id.question_option_2_title);
        Option3 = getView().findViewById(R.id.question_option_3);
        Option3Title = getView().findViewById(R.id.question_option_3_title);
        Question = getView().findViewById(R.id.question_title);
        Next_Submit = getView().findViewById(R.id.question_next);
    }

    void setup() {
        // Starting with every question already answered goes straight to results, e.g. 10 shown
        // questions and progress 10.
        if (progress == currentQuiz.getSHOWED_QUESTIONS_COUNT()) {
            showResults();
        } else {
            resetOptions();
            setupNextQuestion();
        }
        ProgressIndicator.setVisibility(View.VISIBLE);
        // Shows a one-based position: progress 0 of 10 reads "1/10".
        ProgressIndicator.setText((progress + 1) + "/" + currentQuiz.getSHOWED_QUESTIONS_COUNT());

        Option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disableOptions below sets ANSWERED, so further taps on any option do nothing
                // until Next resets the status.
                if (status == Status.UNANSWERED) {
                    // An offline tap only shows a toast; the question stays answerable.
                    if (myApplication.isConnected()) {
                        disableOptions();
                        halfMarks = new sharedPrefManager(myApplication).getQuestionHalfMarks(questions.get(progress).getQUESTION_ID());
                        // Option1 stands for index 0; any other correct index makes this tap
                        // wrong.
                        if (questions.get(progress).getCORRECT_OPTION() != 0) {
                            // Painted after disableOptions has greyed every option, so the wrong
                            // pick stands out in red; showCorrectOption then paints the right one
                            // green.
                            Option1.setBackground(getActivity().getResources().getDrawable(R.drawable.question_option_wrong));
                            Option1Title.setTextColor(Color.parseColor("#FF0000"));
                            // Reports the quiz id, question id, question index, chosen option 0
                            // and the negative marks.
                            quizActivity.quizManager.updateQuestionStatus(currentQuiz.getQUIZ_ID(), questions.get(progress).getQUESTION_ID(), progress, 0, NEG_MARKS).addOnQuestionStatusUpdatedListener(new QuizManager.onQuestionStatusUpdatedListener() {
                                @Override
                                public void onSuccess() {
                                    // Reads progress when the callback fires. If that happens
                                    // after the increment below and this was the last question
                                    // (index 4 of 5, progress now 5), the result is saved.
                                    if (progress == currentQuiz.getSHOWED_QUESTIONS_COUNT()) {
                                        quizActivity.quizManager.saveResult(currentQuiz.getQUIZ_ID());
                                    }
                                }

                                @Override
                                public void onFailure(String message) {

                                }
                            });
                        } else {
                            // Correct answer: the marks are HALF_MARKS when the stored flag is
                            // set, otherwise FULL_MARKS.
                            quizActivity.quizManager.updateQuestionStatus(currentQuiz.getQUIZ_ID(), questions.get(progress).getQUESTION_ID(), progress, 0, ((halfMarks) ? HALF_MARKS : FULL_MARKS)).addOnQuestionStatusUpdatedListener(new QuizManager.onQuestionStatusUpdatedListener() {
                                @Override
                                public void onSuccess() {
                                    if (progress == currentQuiz.getSHOWED_QUESTIONS_COUNT()) {
                                        quizActivity.quizManager.saveResult(currentQuiz.getQUIZ_ID());
                                    }
                                }

                                @Override
                                public void onFailure(String message) {

                                }
                            });
                        }

                        // Must come before the increment, because showCorrectOption reads the
                        // question at the current progress.
                        showCorrectOption();
                        progress = progress + 1;
                        // Stores the advanced index under this quiz's id, so it already points at
                        // the next question.
                        new sharedPrefManager(myApplication).setQuizProgress(currentQuiz.getQUIZ_ID(), progress);
                        ((TextView) getView().findViewById(R.id.question_next_text)).setTextColor(Color.parseColor("#ffffff"));
                        Log.i("DEBUG", progress + "\t" + currentQuiz.getSHOWED_QUESTIONS_COUNT());
                    } else {
                        Toast.makeText(myApplication, "You are offline", Toast.LENGTH_SHORT).show();
                    }
                }
             }
        });

        // Same flow as Option1, with option index 1.
        Option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status == Status.UNANSWERED) {
                    if (myApplication.isConnected()) {
                        disableOptions();
                        halfMarks = new sharedPrefManager(myApplication).getQuestionHalfMarks(questions.get(progress).getQUESTION_ID());
                        // Option2 stands for index 1.
                        if (questions.get(progress).getCORRECT_OPTION() != 1) {
                            Option2.setBackground(getActivity().getResources().getDrawable(R.drawable.question_option_wrong));
                            Option2Title.setTextColor(Color.parseColor("#FF0000"));
                            quizActivity.quizManager.updateQuestionStatus(currentQuiz.getQUIZ_ID(), questions.get(progress).getQUESTION_ID(), progress, 1, NEG_MARKS).addOnQuestionStatusUpdatedListener(new QuizManager.onQuestionStatusUpdatedListener() {
                                @Override
                                public void onSuccess() {
                                    if (progress == currentQuiz.getSHOWED_QUESTIONS_COUNT()) {
                                        quizActivity.quizManager.saveResult(currentQuiz.getQUIZ_ID());
                                    }
                                }

                                @Override
                                public void onFailure(String message) {

                                }
                            });
                        } else {
                            quizActivity.quizManager.updateQuestionStatus(currentQuiz.getQUIZ_ID(), questions.get(progress).getQUESTION_ID(), progress, 1, ((halfMarks) ? HALF_MARKS : FULL_MARKS)).addOnQuestionStatusUpdatedListener(new QuizManager.onQuestionStatusUpdatedListener() {
                                @Override
                                public void onSuccess() {
                                    if (progress == currentQuiz.getSHOWED_QUESTIONS_COUNT()) {
                                        quizActivity.quizManager.saveResult(currentQuiz.getQUIZ_ID());
                                    }
                                }

                                @Override
                                public void onFailure(String message) {

                                }
                            });
                        }

                        showCorrectOption();
                        progress = progress + 1;
                        new sharedPrefManager(myApplication).setQuizProgress(currentQuiz.getQUIZ_ID(), progress);
                        ((TextView) getView().findViewById(R.id.question_next_text)).setTextColor(Color.parseColor("#ffffff"));
                        Log.i("DEBUG", progress + "\t" + currentQuiz.getSHOWED_QUESTIONS_COUNT());
                    } else {
                        Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Same flow as Option1, with option index 2.
        Option3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status == Status.UNANSWERED) {
                    if (myApplication.isConnected()) {
                        disableOptions();
                        halfMarks = new sharedPrefManager(myApplication).getQuestionHalfMarks(questions.get(progress).getQUESTION_ID());
                        // Option3 stands for index 2.
                        if (questions.get(progress).getCORRECT_OPTION() != 2) {
                            Option3.setBackground(getActivity().getResources().getDrawable(R.drawable.question_option_wrong));
                            Option3Title.setTextColor(Color.parseColor("#FF0000"));
                            quizActivity.quizManager.updateQuestionStatus(currentQuiz.getQUIZ_ID(), questions.get(progress).getQUESTION_ID(), progress, 2, NEG_MARKS).addOnQuestionStatusUpdatedListener(new QuizManager.onQuestionStatusUpdatedListener() {
                                @Override
                                public void onSuccess() {
                                    if (progress == currentQuiz.getSHOWED_QUESTIONS_COUNT()) {
                                        quizActivity.quizManager.saveResult(currentQuiz.getQUIZ_ID());
                                    }
                                }

                                @Override
                                public void onFailure(String message) {

                                }
                            });
                        } else {
                            quizActivity.quizManager.updateQuestionStatus(currentQuiz.getQUIZ_ID(), questions.get(progress).getQUESTION_ID(), progress, 2, ((halfMarks) ? HALF_MARKS : FULL_MARKS)).addOnQuestionStatusUpdatedListener(new QuizManager.onQuestionStatusUpdatedListener() {
                                @Override
                                public void onSuccess() {
                                    if (progress == currentQuiz.getSHOWED_QUESTIONS_COUNT()) {
                                        quizActivity.quizManager.saveResult(currentQuiz.getQUIZ_ID());
                                    }
                                }

                                @Override
                                public void onFailure(String message) {

                                }
                            });
                        }

                        showCorrectOption();
                        progress = progress + 1;
                        new sharedPrefManager(myApplication).setQuizProgress(currentQuiz.getQUIZ_ID(), progress);
                        ((TextView) getView().findViewById(R.id.question_next_text)).setTextColor(Color.parseColor("#ffffff"));
                        Log.i("DEBUG", progress + "\t" + currentQuiz.getSHOWED_QUESTIONS_COUNT());
                    } else {
                        Toast.makeText(myApplication, "You are offline", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Next_Submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next needs a connection and an answered question; before an answer the tap is
                // ignored.
                if (myApplication.isConnected()) {
                    if (status == Status.ANSWERED) {
                        status = Status.UNANSWERED;
                        resetOptions();
                        // progress was already advanced by the answer, so it names the next
                        // question; a value equal to the count means the last one was answered.
                        if (progress != currentQuiz.getSHOWED_QUESTIONS_COUNT()) {
                            setupNextQuestion();

                        } else {
                            showResults();
                        }

                        // With 5 shown questions, moving on to index 4 relabels the button
                        // "Submit".
                        if (progress == currentQuiz.getSHOWED_QUESTIONS_COUNT() - 1)
                            ((TextView) getView().findViewById(R.id.question_next_text)).setText("Submit");
                        // After this the label goes grey again until the new question is answered.
                        ProgressIndicator.setVisibility(View.VISIBLE);
                        ProgressIndicator.setText((progress + 1) + "/" + currentQuiz.getSHOWED_QUESTIONS_COUNT());
                        ((TextView) getView().findViewById(R.id.question_next_text)).setTextColor(Color.parseColor("#969696"));

                    }
                } else {
                    Toast.makeText(myApplication, "You are offline", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void showResults() {
        // Replaces the whole quiz frame, this fragment included, with a ResultFragment, using a
        // fade.
        quizActivity.getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.quiz_main_frame, new ResultFragment()).commit();
    }

    /**
     * Greys all three options and sets status to ANSWERED. The option listeners rely on this to
     * block a second answer, and showCorrectOption falls back to it.
     */
    void disableOptions() {
        Option1.setBackground(getActivity().getResources().getDrawable(R.drawable.question_option_disabled));
        Option1Title.setTextColor(Color.parseColor("#969696"));
        Option2.setBackground(getActivity().getResources().getDrawable(R.drawable.question_option_disabled));
        Option2Title.setTextColor(Color.parseColor("#969696"));
        Option3.setBackground(getActivity().getResources().getDrawable(R.drawable.question_option_disabled));
        Option3Title.setTextColor(Color.parseColor("#969696"));
        status = Status.ANSWERED;
    }

    /**
     * Restores the unselected look on all options and reopens answering.
     */
    void resetOptions() {
        Option1.setBackground(getActivity().getResources().getDrawable(R.drawable.question_option_unselected));
        Option1Title.setTextColor(Color.parseColor("#000000"));
        Option2.setBackground(getActivity().getResources().getDrawable(R.drawable.question_option_unselected));
        Option2Title.setTextColor(Color.parseColor("#000000"));
        Option3.setBackground(getActivity().getResources().getDrawable(R.drawable.question_option_unselected));
        Option3Title.setTextColor(Color.parseColor("#000000"));
        status = Status.UNANSWERED;
    }

    /**
     * Paints the option at the question's correct index green; an index outside 0 to 2 only leaves
     * every option greyed.
     */
    void showCorrectOption() {
        switch (questions.get(progress).getCORRECT_OPTION()) {
            case 0 :
                Option1.setBackground(getActivity().getResources().getDrawable(R.drawable.question_option_correct));
                Option1Title.setTextColor(Color.parseColor("#00ff00"));
                break;
            case 1 :
                Option2.setBackground(getActivity().getResources().getDrawable(R.drawable.question_option_correct));
                Option2Title.setTextColor(Color.parseColor("#00ff00"));
                break;
            case 2 :
                Option3.setBackground(getActivity().getResources().getDrawable(R.drawable.question_option_correct));
                Option3Title.setTextColor(Color.parseColor("#00ff00"));
                break;
            default :
                disableOptions();
        }
    }

    /**
     * Fills the title and the three option labels for the question at progress and sets status
     * back to UNANSWERED.
     */
    void setupNextQuestion() {
        status = Status.UNANSWERED;
        Question.setText(questions.get(progress).getQUESTION_TITLE());
        // Options are stored as one "~"-separated string
        String options = questions.get(progress).getOPTIONS();
        // Needs at least three segments. "A~B~C" fills all three, while "A~B" or "A~B~" throws
        // ArrayIndexOutOfBoundsException, because split drops trailing empty strings. Segments
        // past the third are ignored.
        Option1Title.setText(options.split("~")[0]);
        Option2Title.setText(options.split("~")[1]);
        Option3Title.setText(options.split("~")[2]);
        // On the last question, e.g. index 9 of 10, the button reads "Submit" from the start.
        if (progress == currentQuiz.getSHOWED_QUESTIONS_COUNT() - 1)
            ((TextView) getView().findViewById(R.id.question_next_text)).setText("Submit");
    }

}
