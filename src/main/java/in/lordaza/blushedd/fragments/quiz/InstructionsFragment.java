/*
 * Shows a quiz's instruction lines in a scrolling text view. A tap on the agree card, when online,
 * marks the quiz as proceeded in sharedPrefManager. It then asks the host QuizActivity's
 * quizManager to create the quiz for the user and opens the quiz when that succeeds. A toast
 * reports progress, failure or being offline.
 */
package in.lordaza.blushedd.fragments.quiz;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.QuizActivity;
import in.lordaza.blushedd.R;
import in.lordaza.blushedd.firebase.QuizManager;
import in.lordaza.blushedd.models.Quiz;
import in.lordaza.blushedd.sharedPrefManager;

public class InstructionsFragment extends Fragment {
    MyApplication myApplication;
    Quiz quiz;
    CardView agreed;
    TextView instructions;
    /**
     * Blocks repeated taps while a quiz is being created; it is reset on both success and failure.
     */
    boolean isAgreeing = false;

    public InstructionsFragment(MyApplication myApplication,Quiz quiz) {
        this.myApplication = myApplication;
        this.quiz = quiz;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instructions, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The views are looked up in onStart, so the text and click listener are rebuilt each time
        // the fragment starts.
        agreed  = getView().findViewById(R.id.quiz_instructions_agreed);
        instructions = getView().findViewById(R.id.quiz_instructions_text);

        // Cleared first so that restarting does not repeat the lines; each instruction is then
        // appended followed by a newline.
        instructions.setText("");

        for(String inst : quiz.getINSTRUCTION_DETAIL()){
            instructions.setText(instructions.getText().toString() + inst + "\n");
        }

        // Lets the TextView scroll through instructions that are longer than its height.
        instructions.setMovementMethod(new ScrollingMovementMethod());

        agreed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myApplication.isConnected()) {
                    if(!isAgreeing) {
                        isAgreeing = true;
                        // The proceed flag is saved before creation is attempted, so it stays set
                        // even if creation fails.
                        new sharedPrefManager(myApplication).setQuizProceed(true,quiz.getQUIZ_ID());
                        Toast.makeText(myApplication, "Generating quiz for you...", Toast.LENGTH_SHORT).show();
                        ((QuizActivity) getActivity()).quizManager.createQuizForUser(quiz.getQUIZ_ID()).addOnQuizCreatedListener(new QuizManager.onQuizCreatedListener() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(myApplication, "Quiz generated!", Toast.LENGTH_SHORT).show();
                                // The user may have left this screen while the quiz was generated.
                                if (getActivity() != null)
                                    ((QuizActivity) getActivity()).moveToQuiz(quiz.getQUIZ_ID());
                                // Reset after navigation so a later tap can start another
                                // creation.
                                isAgreeing = false;
                            }

                            @Override
                            public void onFailure() {
                                Toast.makeText(myApplication, "Something went wrong", Toast.LENGTH_SHORT).show();
                                isAgreeing = false;
                            }
                        });
                    }
                }else{
                    Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
