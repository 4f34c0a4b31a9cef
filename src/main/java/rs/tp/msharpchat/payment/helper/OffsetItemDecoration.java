package rs.tp.msharpchat.payment.helper;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Pads the first and the last item of a horizontal list so that each of them can be scrolled to
 * the middle of the screen.
 */
public class OffsetItemDecoration extends RecyclerView.ItemDecoration {

    private final Context context;

    public OffsetItemDecoration(Context context) {
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int itemWidth = view.getLayoutParams().width > 0 ? view.getLayoutParams().width : view.getMeasuredWidth();
        int offset = Math.max(0, (context.getResources().getDisplayMetrics().widthPixels - itemWidth) / 2);
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.left = offset;
        }
        if (position == state.getItemCount() - 1) {
            outRect.right = offset;
        }
    }
}
