package rs.tp.msharpchat.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid inside a list row: it does not scroll itself and is measured tall enough to show all
 * its items, so the row grows with the number of items.
 */
public class AlphabeticalGridView extends GridView {

    public AlphabeticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the largest height a measure spec can carry, so every row is laid out
        int expandedHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandedHeightSpec);
    }
}
