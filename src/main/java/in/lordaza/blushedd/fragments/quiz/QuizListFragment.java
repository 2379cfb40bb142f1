/*
 * Lists the available quizzes and starts the one picked in the list. onStart asks the activity's
 * quiz manager for all quizzes, fills the recycler with a QuizAdapter when they arrive, and only
 * then arms the Proceed button. Proceed hands the adapter's selected quiz to the hosting
 * QuizActivity's moveToQuiz.
 */
package in.lordaza.blushedd.fragments.quiz;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.QuizActivity;
import in.lordaza.blushedd.R;
import in.lordaza.blushedd.adapters.QuizAdapter;
import in.lordaza.blushedd.firebase.QuizManager;
import in.lordaza.blushedd.models.Quiz;

import java.util.ArrayList;

public class QuizListFragment extends Fragment {

    MyApplication myApplication;
    RecyclerView recyclerView;
    CardView Proceed;
    /**
     * Stays false until the fetch succeeds. Until then the recycler has no adapter, so Proceed
     * must not read selectedQuiz; a failed fetch leaves it false.
     */
    boolean proceedActivated = false;

    public QuizListFragment() {}

    /**
     * The application serves as the context for the layout manager, adapter and toasts, and for
     * the connection check.
     */
    public QuizListFragment(MyApplication myApplication) {
        this.myApplication = myApplication;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quiz_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        recyclerView = getView().findViewById(R.id.quiz_list_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(myApplication));

        Proceed = getView().findViewById(R.id.quiz_list_proceed);

        ((QuizActivity)getActivity()).quizManager.fetchAllQuizzes().addOnQuizzesFetchedListener(new QuizManager.onQuizzesFetchedListener() {
            @Override
            public void onSuccess(ArrayList<Quiz> quizzes) {
                recyclerView.setAdapter(new QuizAdapter(quizzes, myApplication));
                // Set only after the adapter is in place, so Proceed can safely cast and read it
                // from here on.
                proceedActivated = true;
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(myApplication, "Something went wrong", Toast.LENGTH_SHORT).show();
                Log.i("DEBUG", message);
            }
        });

        Proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: quizzes loaded, then connection, then a selection.
                if (proceedActivated) {
                    if(!myApplication.isConnected()) {
                        Toast.makeText(myApplication, "You are offline!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Moves on only when a quiz is selected. With no selection, nothing
                        // changes.
                        if (((QuizAdapter) recyclerView.getAdapter()).selectedQuiz != null) {
                            ((TextView)getView().findViewById(R.id.quiz_list_proceed_text)).setText("Loading...");
                            ((QuizActivity)getActivity()).moveToQuiz(((QuizAdapter) recyclerView.getAdapter()).selectedQuiz);
                        }
                    }
                } else {
                    Toast.makeText(myApplication, "Please wait while the quizzes load..", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
