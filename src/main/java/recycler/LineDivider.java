/*
 * Reserves a gap after every item of a linear RecyclerView and paints a solid rectangle into that
 * gap. getItemOffsets makes the space and onDraw fills it. Both methods read the same orientation
 * and size, so the line always matches the space it sits in.
 */
package recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a line of the given size and colour after each item of a linear RecyclerView.
 */
public class LineDivider extends RecyclerView.ItemDecoration {
    /**
     * Only LinearLayout.VERTICAL is tested for; any other value takes the horizontal branch in
     * both methods.
     */
    private final int orientation;
    /**
     * Thickness in pixels, used both as the inset and as the drawn rectangle's depth.
     */
    private final int size;
    /**
     * Only the colour is set; Paint's default fill style makes drawRect paint a solid block.
     */
    private final Paint paint = new Paint();

    /**
     * @param orientation LinearLayout.VERTICAL for lines under rows, HORIZONTAL for lines right of
     *                    columns
     */
    public LineDivider(Context context, int orientation, int size, int color) {
        this.orientation = orientation;
        this.size = size;
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // The last item gets a gap too, since no position is checked.
        if (orientation == LinearLayout.VERTICAL) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Walks only the children attached at the moment, so lines are drawn for visible rows
        // only.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayout.VERTICAL) {
                // The inset lies outside the child's margin. For example, bottom 100, bottomMargin
                // 4 and size 2 give a line from y=104 to y=106, spanning the padded width.
                int top = child.getBottom() + params.bottomMargin;
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size, paint);
            } else {
                int left = child.getRight() + params.rightMargin;
                c.drawRect(left, parent.getPaddingTop(), left + size, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
