/*
 * Adapts ItemTouchHelper so that swipes on story rows animate only each row's inner view and are
 * reported to a listener together with the row's adapter position. The drawing callbacks hand that
 * inner view to the default UI helper instead of the whole item view.
 */
package in.lordaza.blushedd;

import android.graphics.Canvas;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import in.lordaza.blushedd.adapters.StoryAdapter;

/**
 * Swipes move only the row's inner view, so anything drawn behind it stays in place. Every
 * ViewHolder given here must be a StoryAdapter.StoryVH, or the casts fail.
 */
public class StoryRecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {

    private StoryRecyclerItemTouchHelperListener listener;

    public StoryRecyclerItemTouchHelper(int dragDirs, int swipeDirs, StoryRecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes a null holder when a gesture ends, so the selection step runs
        // only for a real row.
        if (viewHolder != null) {
            final LinearLayout storyView = ((StoryAdapter.StoryVH) viewHolder).view;
            getDefaultUIUtil().onSelected(storyView);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final LinearLayout storyView = ((StoryAdapter.StoryVH) viewHolder).view;
        // Only the inner view is translated by dX and dY, so anything behind it in the row stays
        // in place.
        getDefaultUIUtil().onDraw(c, recyclerView, storyView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final LinearLayout storyView = ((StoryAdapter.StoryVH) viewHolder).view;
        getDefaultUIUtil().onDrawOver(c, recyclerView, storyView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final LinearLayout storyView = ((StoryAdapter.StoryVH) viewHolder).view;
        // Resets the translation left on the inner view once the swipe or its recovery animation
        // ends.
        getDefaultUIUtil().clearView(storyView);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Reports every move as accepted without reordering any data; only swipes reach the
        // listener.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read at swipe time, so the listener gets the row's current adapter
        // position.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    public interface StoryRecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}
