package rs.tp.msharpchat.payment.helper;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports which item of a horizontal list sits closest to the middle of the screen each time the
 * list enters the given scroll state (0, RecyclerView.SCROLL_STATE_IDLE, when scrolling stops).
 */
public class MiddleItemFinder extends RecyclerView.OnScrollListener {

    public interface MiddleItemCallback {
        void scrollFinished(int position);
    }

    private final Context context;
    private final LinearLayoutManager layoutManager;
    private final MiddleItemCallback callback;
    private final int controlState;

    public MiddleItemFinder(Context context, LinearLayoutManager layoutManager, MiddleItemCallback callback, int controlState) {
        this.context = context;
        this.layoutManager = layoutManager;
        this.callback = callback;
        this.controlState = controlState;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState != controlState) {
            return;
        }
        int screenCenter = context.getResources().getDisplayMetrics().widthPixels / 2;
        int minCenterOffset = Integer.MAX_VALUE;
        int middleItemPosition = RecyclerView.NO_POSITION;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View item = layoutManager.getChildAt(i);
            if (item == null) {
                continue;
            }
            int centerOffset = Math.abs((item.getLeft() + item.getRight()) / 2 - screenCenter);
            if (centerOffset < minCenterOffset) {
                minCenterOffset = centerOffset;
                middleItemPosition = layoutManager.getPosition(item);
            }
        }
        if (middleItemPosition != RecyclerView.NO_POSITION) {
            callback.scrollFinished(middleItemPosition);
        }
    }
}
