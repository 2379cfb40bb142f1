/*
 * Detects a horizontal swipe on a view in ChatActivity by comparing where the finger went down
 * with where it came up, and calls one of two hooks that subclasses override.
 */
package in.lordaza.blushedd;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class RelativeLayoutTouchListener implements View.OnTouchListener {

    static final String logTag = "ActivitySwipeDetector";
    private AppCompatActivity activity;
    static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;


    public RelativeLayoutTouchListener(ChatActivity chatActivity) {
        activity = chatActivity;


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Claiming the down event is what makes the view send the matching up event here.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Measured as down minus up, so a finger moving right gives a negative value: down
                // at 50 and up at 200 gives -150 and calls onLeftToRightSwipe. Only the horizontal
                // distance is tested.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // swipe horizontal?
                if(Math.abs(deltaX) > MIN_DISTANCE){
                    // left or right
                    if(deltaX < 0) { this.onLeftToRightSwipe(); return true; }
                    if(deltaX > 0) { this.onRightToLeftSwipe(); return true; }
                }
                else {
                    // A move of 100 or less is only logged and left unconsumed.
                    Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long horizontally, need at least " + MIN_DISTANCE);
                    return false; // We don't consume the event
                }

            }
            case MotionEvent.ACTION_MOVE: {
                return false;
            }
        }
        return false;

    }

    public void onLeftToRightSwipe() {

    }

    public void onRightToLeftSwipe() {

    }


}
