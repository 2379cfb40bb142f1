/*
 * Tests MeaningsDialog, which turns a WORD_MEANINGS string of backtick-separated word~meaning
 * entries into rows of a RecyclerView. They also test Message.getWORD_MEANINGS, which is expected
 * to build that string from a word-to-meaning map when one is given. rows() hosts the dialog in a
 * bare AppCompatActivity, drains the looper so the list lays out, and reads each row back as
 * word=meaning, so expectations stay plain strings. The restore test clears the static
 * meaningsArray to show the rebuilt dialog still gets its rows from the saved state.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import in.lordaza.blushedd.models.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MeaningsDialogTest {

    /** The rows MeaningsDialog shows for a WORD_MEANINGS string, each as "word=meaning". */
    private static List<String> rows(String meanings) {
        // A fresh activity per call keeps dialogs from earlier calls out of the fragment manager.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MeaningsDialog dialog = MeaningsDialog.newInstance(meanings);
        dialog.show(activity.getSupportFragmentManager(), "WORD_MEANINGS");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.getView().findViewById(R.id.meaning_list);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read; the short strings used here all fit on screen.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.word)).getText() + "="
                    + ((TextView) list.getChildAt(i).findViewById(R.id.meaning)).getText());
        return rows;
    }

    @Test
    public void showsOneRowPerWordAndMeaning() {
        // A trailing backtick adds no extra row, so "sun~a star`moon~a satellite`" gives exactly
        // two rows.
        assertEquals(Arrays.asList("sun=a star", "moon=a satellite"), rows("sun~a star`moon~a satellite`"));
        // An entry without "~" shows its word with a blank meaning.
        assertEquals(Arrays.asList("sun=", "moon=a satellite"), rows("sun`moon~a satellite"));
        // An empty string gives one blank row.
        assertEquals(Arrays.asList("="), rows(""));
    }

    @Test
    public void aDialogRestoredAfterTheProcessDiedShowsItsMeanings() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        MeaningsDialog.newInstance("sun~a star").show(controller.get().getSupportFragmentManager(), "WORD_MEANINGS");
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        // Saving state and then destroying the activity simulates the process dying; the Bundle is
        // all the restored activity gets.
        controller.pause().stop().saveInstanceState(state).destroy();
        // With the static field nulled, the restored dialog can only show rows rebuilt from its
        // saved state.
        MeaningsDialog.meaningsArray = null;
        // setup(state) restores the fragment manager, which recreates the dialog under the same
        // WORD_MEANINGS tag.
        AppCompatActivity restored = Robolectric.buildActivity(AppCompatActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = restored.getSupportFragmentManager().findFragmentByTag("WORD_MEANINGS").getView().findViewById(R.id.meaning_list);
        assertEquals("sun", ((TextView) list.getChildAt(0).findViewById(R.id.word)).getText().toString());
    }

    @Test
    public void wordMeaningsMapWinsOverTheString() {
        Map<String, String> map = new HashMap<>();
        map.put("eerie", "strange");
        map.put("dusk", "early evening");
        // The map is given to the constructor; the later setWORD_MEANINGS value is expected to be
        // ignored by the getter.
        Message message = new Message(0, "An eerie dusk", "TEXT", 4, map);
        message.setWORD_MEANINGS("night~dark time");
        String meanings = message.getWORD_MEANINGS();
        // HashMap order is unspecified, so entries are compared as sets; the built string ends
        // with a backtick and splits into one word~meaning per map entry.
        assertTrue(meanings.endsWith("`"));
        assertEquals(new HashSet<>(Arrays.asList("eerie~strange", "dusk~early evening")),
                new HashSet<>(Arrays.asList(meanings.split("`"))));
        // Passing the built string through the dialog checks that the two formats agree.
        assertEquals(new HashSet<>(Arrays.asList("eerie=strange", "dusk=early evening")), new HashSet<>(rows(meanings)));

        assertEquals("night~dark time", new Message(0, "A night", "TEXT", 5, "night~dark time").getWORD_MEANINGS());
        // With a null map, the getter returns the setter's value unchanged, as it does with the
        // string constructor above.
        Message withoutMap = new Message(0, "A night", "TEXT", 6, (Map<String, String>) null);
        withoutMap.setWORD_MEANINGS("night~dark time");
        assertEquals("night~dark time", withoutMap.getWORD_MEANINGS());
    }
}
