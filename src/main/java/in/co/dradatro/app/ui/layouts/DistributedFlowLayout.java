package in.co.dradatro.app.ui.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import in.co.dradatro.app.R;
import in.co.dradatro.app.util.LogUtil;

/**
 * Layout that positions its children so that horizontal gaps are distributed evenly.  Children are placed so that
 * all horizontal gaps between views (except for the gaps at the side) are the same.  It will create as many
 * rows as required to fit all children in.
 * <p/>
 * When using this layout you would specify the attribute min_horizontal_px in your layout XML.  This value
 * is used when calculating how many children must fill each row and also how big the gaps must be along each
 * row.  This value is the minimum; depending on the number of children per row this will likely be exceeded with
 * larger gaps along each row.
 */
public class DistributedFlowLayout extends ViewGroup {
    /**
     * Holds the spacing values read from the layout XML, in pixels.
     */
    private static final String TAG = DistributedFlowLayout.class.getSimpleName();

    private int minHorizontalSpacing;
    private int verticalSpacing;

    public DistributedFlowLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The TypedArray is recycled in the finally block so it is released even if a dimension
        // lookup throws.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.DistributedFlowLayout);

        try {
            minHorizontalSpacing = typedArray.getDimensionPixelSize(R.styleable.DistributedFlowLayout_min_horizontal_px, 0);
            verticalSpacing = typedArray.getDimensionPixelSize(R.styleable.DistributedFlowLayout_vertical_spacing, 0);
        }
        finally {
            typedArray.recycle();
        }

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(2);

    }

    /**
     * All children are sized like the first child, and each row is taken to be as tall as a child
     * is wide. Worked example: width 1000, child 200, minimum gap 20 gives 220 per slot and 4 per
     * row. The 120 px left over is split as 30 per slot, so each slot is 250 and each gap 50.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int containerWidth = MeasureSpec.getSize(widthMeasureSpec);
        int childWidth = getFirstChildWidth(widthMeasureSpec, heightMeasureSpec);
        int childWidthWithSpacing = childWidth + minHorizontalSpacing;
        int numberOfChildrenPerRow = Math.max(1, containerWidth / childWidthWithSpacing);
        // Spreads the leftover width across every slot so the gaps grow evenly and the row fills
        // the container.
        childWidthWithSpacing += (containerWidth % childWidthWithSpacing) / numberOfChildrenPerRow;
        // Row height is built from the child's width, so children are assumed to be square.
        int childHeight = childWidth + verticalSpacing;
        // The float division lets the ceiling count a partly filled last row. For example, 10
        // children at 4 per row need 3 rows.
        int containerHeight = (int) Math.ceil((float) getChildCount() / numberOfChildrenPerRow) * childHeight;
        int horizontalSpacing = childWidthWithSpacing - childWidth;

        //log it off
        StringBuilder sb = new StringBuilder();
        sb.append("[childCount = ").append(getChildCount()).append("] ");
        sb.append("[childWidthWithSpacing = ").append(childWidthWithSpacing).append("] ");
        sb.append("[numberOfChildrenPerRow = ").append(numberOfChildrenPerRow).append("] ");
        sb.append("[childHeight = ").append(childHeight).append("] ");
        sb.append("[containerHeight = ").append(containerHeight).append("] ");
        sb.append("[containerWidth = ").append(containerWidth).append("] ");
        LogUtil.d(TAG, "Starting params: " + sb.toString());

        // work out positions of all children in one pass so this only happens once
        int left = horizontalSpacing / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            layoutParams.x = left;
            // Integer division gives the row index. The extra verticalSpacing pushes every row
            // down by one gap.
            layoutParams.y = i / numberOfChildrenPerRow * childHeight + verticalSpacing;

            left += childWidth + horizontalSpacing;

            // Starts a new row when the next child would pass the row's end. In the example, after
            // the 4th child left is 1025, and 1025 + 200 > 1000.
            if (left + childWidth > numberOfChildrenPerRow * childWidthWithSpacing) {
                left = horizontalSpacing / 2;
            }
        }

        int measuredWidth = resolveSize(numberOfChildrenPerRow * childWidthWithSpacing + getPaddingRight(), widthMeasureSpec);
        int measuredHeight = resolveSize(containerHeight, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Measures child 0 and returns its width, or -1 when there are no children.
     */
    private int getFirstChildWidth(int widthMeasureSpec, int heightMeasureSpec) {
        int firstChildWidth = -1;

        if (getChildCount() != 0) {
            View child = getChildAt(0);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            firstChildWidth = child.getMeasuredWidth();
        }

        return firstChildWidth;
    }

    /**
     * Only places children at the x/y stored during onMeasure, so onMeasure must run first.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
        }
    }

    /**
     * Guarantees that the casts to this LayoutParams in onMeasure and onLayout succeed.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new LayoutParams(getContext(), attributeSet);
    }

    /**
     * Converts params from another layout, keeping only width and height.
     */
    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new LayoutParams(layoutParams.width, layoutParams.height);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Position relative to this layout, written in onMeasure and read in onLayout.
         */
        int x;
        int y;

        public LayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
