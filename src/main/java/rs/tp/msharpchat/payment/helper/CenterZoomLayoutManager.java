/*
 * Lays out RecyclerView items in a line and, when horizontal, scales each child down by its
 * distance from the center, so the middle item looks largest. onLayoutChildren reapplies this
 * scaling after every layout pass.
 */
package rs.tp.msharpchat.payment.helper;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CenterZoomLayoutManager extends LinearLayoutManager {

    private final float mShrinkAmount = 0.2f;
    private final float mShrinkDistance = 0.9f;

    public CenterZoomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Forces every child to the layout width divided by 1.4, e.g. 1400 px becomes 1000 px, and
        // accepts all params.
        lp.width = (int) (getWidth() / 1.4);
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getOrientation() == RecyclerView.HORIZONTAL) {
            int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            float midpoint = getWidth() / 2.f;
            float d0 = 0.f;
            float d1 = mShrinkDistance * midpoint;
            float s0 = 1.f;
            float s1 = 1.f - mShrinkAmount;

            // Shrink children linearly with their distance from the center
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float childMidpoint =
                        (getDecoratedRight(child) + getDecoratedLeft(child)) / 2.f;
                // Distances beyond 0.9 of the half width are clamped, so the scale runs from 1 at
                // the center down to 0.8. With width 1000, midpoint 500 and limit 450, a child
                // centered at 725 gets d 225 and scale 0.9.
                float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
                float scale = s0 + (s1 - s0) * (d - d0) / (d1 - d0);
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
            return scrolled;
        } else {
            // In vertical orientation this method neither scrolls nor scales.
            return 0;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // A zero scroll applies the scaling to freshly laid-out children without moving them.
        scrollHorizontallyBy(0, recycler, state);
    }
}
