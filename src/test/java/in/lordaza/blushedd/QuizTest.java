/*
 * Robolectric tests of QuizActivity for a signed-in user: choosing a quiz from the list, accepting
 * the instructions, and answering questions in the order stored in the user's QUESTIONS_ORDER.
 * They check the scores, half marks and QUIZ_COINS written to Firestore. Setup signs in and gives
 * the user document 7 coins, so results can be checked as 7 plus the quiz score. Helpers read
 * documents synchronously by idling one second after each get. answer() checks the shown question
 * against QUESTIONS_ORDER before clicking the right option or the one after it. The last test
 * drives QuizAdapter alone to check row highlighting as rows are recycled.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import in.lordaza.blushedd.adapters.QuizAdapter;
import in.lordaza.blushedd.models.Quiz;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Job 12, the quiz of a signed-in user, on the shipped quiz "1": 3 of 4 questions, marks 10, 5 and -2. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    /**
     * Indexed by CORRECT_OPTION, which is read as a 0-based index into these three views.
     */
    private static final int[] OPTION_VIEWS = {R.id.question_option_1, R.id.question_option_2, R.id.question_option_3};

    @Before
    public void signInWithUserDocument() throws Exception {
        StubData.load();
        // Signing out first makes signInWithCredential always start from no user.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("signin://google?email=quiz@example.com", null));
        idle();
        Map<String, Object> user = new HashMap<>();
        user.put("EMAIL", "quiz@example.com");
        // 7 coins to start: the first test ends at 20 (7 + 13), the second at 27 (7 + 20).
        user.put("QUIZ_COINS", 7.0);
        userDocument().set(user);
        idle();
    }

    @Test
    public void quizFromListToSharedResultWithFullHalfAndNegativeMarks() {
        QuizActivity activity = Robolectric.buildActivity(QuizActivity.class).setup().get();
        idle();
        assertEquals("QUIZ 1", text(activity, R.id.quiz_list_title));
        click(activity, R.id.quiz_list_proceed);
        assertEquals("Story Quiz", text(activity, R.id.toolbar2Title));
        assertTrue(text(activity, R.id.quiz_instructions_text).startsWith("3 questions, 3 options each.\n"));
        click(activity, R.id.quiz_instructions_agreed);

        // Three distinct question indexes out of the four, matching the "3 questions" in the
        // instructions.
        List<?> order = (List<?>) read(quizOfUser()).get("QUESTIONS_ORDER");
        assertEquals(3, order.size());
        assertEquals(3, new HashSet<>(order).size());
        answer(activity, 0, true);
        click(activity, R.id.question_next);
        shownQuestion(activity, 1);
        // back to the list while the second question is up: it is kept, now for half marks
        click(activity, R.id.toolbar2Back);
        assertEquals("Quiz List", text(activity, R.id.toolbar2Title));
        click(activity, R.id.quiz_list_proceed);
        answer(activity, 1, true);
        click(activity, R.id.question_next);
        assertEquals("Submit", text(activity, R.id.question_next_text));
        answer(activity, 2, false);
        click(activity, R.id.question_next);

        DocumentSnapshot userQuiz = read(quizOfUser());
        // Marks per place: a right answer gives 10, a right answer after leaving the question
        // gives 5, and a wrong answer gives -2; 10 + 5 - 2 = 13 coins.
        assertEquals(Arrays.asList(10L, 5L, -2L), userQuiz.get("SCORES"));
        // HALF_MARKS holds question document ids, "q" plus the 0-based index plus 1; here only the
        // second question's id.
        assertEquals(Arrays.asList("q" + (((Number) order.get(1)).intValue() + 1)), userQuiz.get("HALF_MARKS"));
        assertEquals("You have scored 13 coins\nShare app to win more!", text(activity, R.id.quiz_result_text));
        // 20.0 is the 7 starting coins plus the 13 scored.
        assertEquals(20.0, read(userDocument()).getDouble("QUIZ_COINS"), 0);
        click(activity, R.id.quiz_share);
        // Share starts a chooser, and the text intent sits in its EXTRA_INTENT.
        Intent chosen = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(chosen.getStringExtra(Intent.EXTRA_TEXT).startsWith("Woohoo! I have earned 13 coins in the quiz."));
    }

    @Test
    public void leavingTheAppHalvesTheQuestionOnScreenAndAFinishedQuizReopensAtItsResult() {
        ActivityController<QuizActivity> quiz = Robolectric.buildActivity(QuizActivity.class).setup();
        idle();
        click(quiz.get(), R.id.quiz_list_proceed);
        // agreed, then out of the quiz before it is generated: the next start opens its questions
        quiz.get().findViewById(R.id.quiz_instructions_agreed).performClick();
        // The quiz is destroyed before its questions are generated; the agreement is expected to
        // persist, so Proceed leads straight to question 0.
        quiz.pause().stop().destroy();
        quiz = Robolectric.buildActivity(QuizActivity.class).setup();
        idle();
        click(quiz.get(), R.id.quiz_list_proceed);
        shownQuestion(quiz.get(), 0);
        // turned while the question is up: the quiz starts again at its list
        quiz.recreate();
        idle();
        assertEquals("Quiz List", text(quiz.get(), R.id.toolbar2Title));
        click(quiz.get(), R.id.quiz_list_proceed);
        shownQuestion(quiz.get(), 0);
        // Home, then back to the app: the question on screen now earns half marks
        quiz.pause().stop();
        idle();
        // restart().resume() is the return from Home; question 0 now earns half marks, which is
        // why SCORES starts with 5.
        quiz.restart().resume();
        idle();
        // back to the list, Proceed, and Home before the questions arrive: they show on return
        click(quiz.get(), R.id.toolbar2Back);
        // No idle after this click, so Home comes before the questions load.
        quiz.get().findViewById(R.id.quiz_list_proceed).performClick();
        quiz.pause().stop();
        idle();
        quiz.restart().resume();
        idle();
        // Question 0, answered right after being halved, scores 5; question 1 is answered right
        // and the app is left before Next.
        answer(quiz.get(), 0, true);
        click(quiz.get(), R.id.question_next);
        answer(quiz.get(), 1, true);
        // left after an answer, before Next: the app comes back at the next question, with plain options
        quiz.pause().stop();
        idle();
        quiz.restart().resume();
        idle();
        // Black titles mean no option is marked as chosen on the question shown after the return.
        for (int title : new int[]{R.id.question_option_1_title, R.id.question_option_2_title, R.id.question_option_3_title})
            assertEquals(Color.BLACK, ((TextView) quiz.get().findViewById(title)).getCurrentTextColor());
        // Question 2 was on screen when the app came back, so its right answer is worth 5: 5 + 10
        // + 5 = 20, with two entries in HALF_MARKS.
        answer(quiz.get(), 2, true);
        // every question answered: leaving now gives no half marks, and a new start shows the result
        quiz.pause().stop().destroy();
        // A new activity for a finished quiz is expected to show its result after Proceed,
        // although Submit was never clicked.
        QuizActivity next = Robolectric.buildActivity(QuizActivity.class).setup().get();
        idle();
        click(next, R.id.quiz_list_proceed);
        assertEquals("You have scored 20 coins\nShare app to win more!", text(next, R.id.quiz_result_text));
        DocumentSnapshot userQuiz = read(quizOfUser());
        assertEquals(Arrays.asList(5L, 10L, 5L), userQuiz.get("SCORES"));
        assertEquals(2, ((List<?>) userQuiz.get("HALF_MARKS")).size());
        // 27.0 = 7 + 20, so the coins were added even though the activity was destroyed without a
        // Submit click.
        assertEquals(27.0, read(userDocument()).getDouble("QUIZ_COINS"), 0);
    }

    @Test
    public void aQuizWithoutMarksIsListedToo() {
        // A quiz document with counts but no marks fields; the list is expected to show it beside
        // quiz 1, giving two rows.
        Map<String, Object> quiz = new HashMap<>();
        quiz.put("QUIZ_ID", "2");
        quiz.put("SHOWED_QUESTIONS_COUNT", 1L);
        quiz.put("TOTAL_QUESTIONS_COUNT", 1L);
        FirebaseFirestore.getInstance().collection("QUIZ").document("2").set(quiz);
        QuizActivity activity = Robolectric.buildActivity(QuizActivity.class).setup().get();
        idle();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.quiz_list_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void longQuizListOpenedAtALaterRowThenScrolledHighlightsOnlyTheSelectedQuiz() {
        ArrayList<Quiz> quizzes = new ArrayList<>();
        // 40 quizzes make the list longer than one screen, so rows are recycled as it scrolls.
        for (int i = 1; i <= 40; i++) {
            Quiz quiz = new Quiz();
            quiz.setQUIZ_ID("" + i);
            quiz.setQUIZ_NAME("" + i);
            quizzes.add(quiz);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        QuizAdapter adapter = new QuizAdapter(quizzes, (MyApplication) host.getApplication());
        list.setAdapter(adapter);
        // Laying out first at row 30 and then jumping to row 0 is the case under test;
        // selectedQuiz is still expected to be the first quiz.
        list.scrollToPosition(30);
        host.setContentView(list);
        idle();
        list.scrollToPosition(0);
        idle();
        assertEquals("1", adapter.selectedQuiz);
        // scrolling down recycles the highlighted first row for later quizzes
        for (int step = 0; step < 40; step++) {
            // Each step scrolls an eighth of the visible height; 40 steps go well past the first
            // row.
            list.scrollBy(0, list.getHeight() / 8);
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.quiz_list_title);
                // Only the row titled QUIZ 1 may be white; every recycled row must return to grey
                // #969696.
                assertEquals(title.getText().equals("QUIZ 1") ? Color.WHITE : Color.parseColor("#969696"), title.getCurrentTextColor());
            }
        }
    }

    /** Checks the question on screen is the one QUESTIONS_ORDER puts at place, then picks the right or a wrong option. */
    private void answer(Activity activity, int place, boolean right) {
        int correct = shownQuestion(activity, place).getLong("CORRECT_OPTION").intValue();
        // A wrong pick is the option after the correct one, wrapping, so a correct option of 2
        // gives option 0.
        click(activity, OPTION_VIEWS[right ? correct : (correct + 1) % 3]);
    }

    private DocumentSnapshot shownQuestion(Activity activity, int place) {
        // QUESTIONS_ORDER holds 0-based indexes, so index 2 maps to document q3.
        List<?> order = (List<?>) read(quizOfUser()).get("QUESTIONS_ORDER");
        DocumentSnapshot question = read(FirebaseFirestore.getInstance().collection("QUIZ").document("1")
                .collection("QUESTIONS").document("q" + (((Number) order.get(place)).intValue() + 1)));
        assertEquals(question.getString("QUESTION_TITLE"), text(activity, R.id.question_title));
        // Progress reads place + 1 over 3, for example 2/3 for place 1.
        assertEquals((place + 1) + "/3", text(activity, R.id.quiz_progress));
        return question;
    }

    private static DocumentReference userDocument() {
        // Requires a signed-in user, since getCurrentUser() is dereferenced directly.
        return FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    private static DocumentReference quizOfUser() {
        return userDocument().collection("QUIZ").document("1");
    }

    private static DocumentSnapshot read(DocumentReference document) {
        Task<DocumentSnapshot> task = document.get();
        idle();
        // getResult throws if the read has not completed within the one second of idling.
        return task.getResult();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // One second per call gives Firestore callbacks and view updates time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
