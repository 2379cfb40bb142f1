/*
 * Feeds MotionEvents straight into two swipe listeners and records which callbacks fire in swipes.
 * RelativeLayoutTouchListener reports left or right when the horizontal travel between down and up
 * is more than 100 pixels. OnSwipeTouchListener picks the longer axis and needs the drag to pass
 * both a distance and a speed threshold. drag builds a down, a move every 10 ms, and an up, and
 * returns what the listener answered on the up.
 */
package in.lordaza.blushedd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeListenersTest {

    /**
     * JUnit builds a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> swipes = new ArrayList<>();

    private static MotionEvent event(int action, long time, float x, float y) {
        // The down time is always 0 and the meta state 0; only the event time and the position
        // vary.
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    /** Down at (100, 100), then moves every 10 ms to (100 + dx, 100 + dy) over the given time; the up's result. */
    private static boolean drag(View.OnTouchListener listener, float dx, float dy, long millis) {
        listener.onTouch(null, event(MotionEvent.ACTION_DOWN, 0, 100, 100));
        for (long time = 10; time < millis; time += 10)
            listener.onTouch(null, event(MotionEvent.ACTION_MOVE, time, 100 + dx * time / millis, 100 + dy * time / millis));
        return listener.onTouch(null, event(MotionEvent.ACTION_UP, millis, 100 + dx, 100 + dy));
    }

    @Test
    public void relativeLayoutListenerNeedsMoreThanAHundredPixelsAcross() {
        RelativeLayoutTouchListener listener = new RelativeLayoutTouchListener(null) {
            @Override
            public void onRightToLeftSwipe() {
                swipes.add("left");
            }

            @Override
            public void onLeftToRightSwipe() {
                swipes.add("right");
            }
        };
        // The listener claims the down so it also receives the later move and up events.
        assertTrue(listener.onTouch(null, event(MotionEvent.ACTION_DOWN, 0, 300, 100)));
        // Moves are not consumed.
        assertFalse(listener.onTouch(null, event(MotionEvent.ACTION_MOVE, 10, 250, 100)));
        // From 300 to 199 is 101 pixels leftward, just past the limit, so "left" is recorded and
        // the up is consumed.
        assertTrue(listener.onTouch(null, event(MotionEvent.ACTION_UP, 20, 199, 100)));
        // 101 pixels to the right records "right".
        assertTrue(drag(listener, 101, 0, 20));
        // Exactly 100 pixels is no swipe, and the touch is left to the view beneath.
        assertFalse(drag(listener, -100, 0, 20));
        assertEquals(Arrays.asList("left", "right"), swipes);
    }

    @Test
    public void onSwipeListenerTakesTheLongerAxisPastBothThresholds() {
        OnSwipeTouchListener listener = new OnSwipeTouchListener(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSwipeLeft() {
                swipes.add("left");
            }

            @Override
            public void onSwipeRight() {
                swipes.add("right");
            }

            @Override
            public void onSwipeTop() {
                swipes.add("top");
            }

            @Override
            public void onSwipeBottom() {
                swipes.add("bottom");
            }
        };
        // 150 across against 40 down: the horizontal axis is longer, so this is a right swipe; the
        // next three lines cover the other directions.
        assertTrue(drag(listener, 150, 40, 50));
        assertTrue(drag(listener, -150, -40, 50));
        assertTrue(drag(listener, 40, 150, 50));
        assertTrue(drag(listener, -40, -150, 50));
        assertEquals(Arrays.asList("right", "left", "bottom", "top"), swipes);
        swipes.clear();
        // 100 pixels is too short, and 150 pixels in 2 s (75 pixels a second) too slow.
        assertFalse(drag(listener, 100, 0, 50));
        // Here the distance is enough and only the speed is too low.
        assertFalse(drag(listener, 0, 150, 2000));
        assertEquals(Collections.emptyList(), swipes);
    }
}
