/*
 * An image view that runs the normal touch handling but reports each touch as unconsumed, so the
 * gesture passes to whatever lies beneath.
 */
package in.lordaza.blushedd;

import android.content.Context;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class ChatOverlay extends androidx.appcompat.widget.AppCompatImageView {
    public ChatOverlay(Context context) {
        super(context);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return false;
    }
}
