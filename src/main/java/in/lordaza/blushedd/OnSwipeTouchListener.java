/*
 * Turns fling gestures on a view into four direction callbacks that subclasses override; onTouch
 * hands every event to a GestureDetector whose listener picks the direction.
 */
package in.lordaza.blushedd;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener (Context ctx){
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Empty hooks, so a subclass overrides only the directions it needs and the rest do nothing.
     */
    public void onSwipeLeft() {

    }

    public void onSwipeRight() {

    }

    public void onSwipeTop() {

    }
    public void onSwipeBottom() {

    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener{

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event, so the view keeps receiving the gesture and
            // the detector can later report the fling.
            return  true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger axis decides, and both distance and speed on that axis must exceed
                // 100: dx 150, dy 40 and vx 300 give onSwipeRight, while dx 150 with vx 80 reports
                // nothing.
                if(Math.abs(diffX) > Math.abs(diffY)){
                    if(Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD){
                        if(diffX > 0){
                            onSwipeRight();
                        }else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                }else {
                    if(Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD){
                        if(diffY > 0){
                            onSwipeBottom();
                        }else {
                            onSwipeTop();
                        }
                        result = true;
                    }
                }
            }catch (Exception e){
                // A failure, such as a null start event, is printed and the fling counts as not
                // handled.
                e.printStackTrace();
            }
            return result;
        }
    }

}
