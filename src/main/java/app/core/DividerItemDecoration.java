/*
 * Draws a drawable as a separator between items of a RecyclerView that uses a LinearLayoutManager.
 * getItemOffsets reserves a gap before each item whose adapter position is 1 or more, sized to the
 * drawable's intrinsic height in a vertical list or its width in a horizontal one. onDraw then
 * paints the drawable into that gap, and both methods skip their work when the drawable is null.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public DividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    /**
     * Throws for any layout manager that is not a LinearLayoutManager, including a missing one,
     * since instanceof is false for null.
     */
    private int getOrientation(RecyclerView parent) {
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        } else {
            return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // With no drawable, the offsets left by the superclass are kept, so there is no gap.
        if (divider == null)
            return;

        // Views that getChildAdapterPosition puts below 1 get no offset.
        if (parent.getChildAdapterPosition(view) < 1)
            return;

        // The gap goes above the item in a vertical list and to its left in a horizontal one,
        // matching where onDraw paints.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL)
            outRect.top = divider.getIntrinsicHeight();
        else
            outRect.left = divider.getIntrinsicWidth();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {

        if (divider == null) {
            super.onDraw(c, parent);
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            // Each line spans the parent's width inside its left and right padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            // Children that getChildAdapterPosition puts below 1 get no line drawn before them.
            for (int i=0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildAdapterPosition(child) < 1)
                    continue;
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                final int size = divider.getIntrinsicHeight();
                // The divider ends at the child's outer edge, so it fills the offset gap. For
                // example, top 120, margin 8 and height 2 give bounds 110 to 112.
                final int top = child.getTop() - params.topMargin - size;
                final int bottom =top + size;

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        } else {
            // Each line spans the parent's height inside its top and bottom padding.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            for (int i=0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildAdapterPosition(child) < 1)
                    continue;
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                final int size = divider.getIntrinsicWidth();
                // Mirrors the vertical case on the x axis: for example, left 200, margin 4 and
                // width 3 give bounds 193 to 196.
                final int left = child.getLeft() - params.leftMargin - size;
                final int right = left + size;

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

}
