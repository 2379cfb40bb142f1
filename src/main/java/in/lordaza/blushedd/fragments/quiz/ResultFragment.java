/*
 * Shows the quiz outcome inside QuizActivity. On each start it looks up its views, hides the
 * toolbar progress indicator and asks the activity's quiz manager to score the current quiz. The
 * returned coin count goes into the result text and into a field, which the share button uses to
 * build a plain-text message for the system chooser. It reads the quiz id through the activity's
 * question fragment, so that fragment and its current quiz must already be set before this one
 * starts.
 */
package in.lordaza.blushedd.fragments.quiz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.QuizActivity;
import in.lordaza.blushedd.R;
import in.lordaza.blushedd.firebase.QuizManager;

public class ResultFragment extends Fragment {
    TextView result;
    CardView share;
    /**
     * Stays 0 until the score callback runs, so a share tapped before then reports 0 coins.
     */
    int quiz_coins;
    MyApplication myApplication;

    public ResultFragment() {
    }
    /**
     * Keeps the passed application object; the no-argument form leaves it null.
     */
    public ResultFragment(MyApplication myApplication){
        this.myApplication=myApplication;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_result, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up here, after the layout is attached. This runs on every start, so the
        // score request and the click listener are set up again each time.
        result=getView().findViewById(R.id.quiz_result_text);
        share=getView().findViewById(R.id.quiz_share);
        ((QuizActivity)getActivity()).toolbarProgress.setVisibility(View.GONE);
        ((QuizActivity)getActivity()).quizManager.calculateResult(((QuizActivity)getActivity()).questionFragment.currentQuiz.getQUIZ_ID())
                .addOnResultCalculatedListener(new QuizManager.onResultCalculatedListener() {
                    @Override
                    public void onCalculated(int coins) {
                        result.setText("You have scored "+coins+" coins\nShare app to win more!");
                        quiz_coins=coins;
                    }
                });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks further taps for 800 ms so one quick double press cannot open the chooser
                // twice.
                share.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        share.setEnabled(true);
                    }
                }, 800);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Without a signed-in user the intent carries no text, but the chooser still
                // opens.
                if (user != null) {
                    final String msg = "Woohoo! I have earned "+quiz_coins+" coins in the quiz. Play your quiz by Signing up on Blushed and earn coins which you can redeem to Paytm cash." +
                            " http://play.google.com/store/apps/details?id=" + getContext().getPackageName();
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                }
                startActivity(Intent.createChooser(intent, "Share Via"));
            }
        });

        ((QuizActivity)getActivity()).toolbarTitle.setText("Result");
    }
}
