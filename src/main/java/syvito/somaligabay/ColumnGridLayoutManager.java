package syvito.somaligabay;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adapts its column count to the width of the
 * attached RecyclerView.
 * <p/>
 * It will try to calculate a column count based on the desired spanCount.
 * This is based on trying to increment the column count until the column
 * width (for a grid with that many columns) no longer reduces the
 * difference with the preferred column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Last value given to setSpanCount by callers; serves as the base count for the next calculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);

        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns desiredSpanCount unchanged when no view is attached, the width is still 0, or
     * adaptive columns are off. desiredSpanCount must be positive, because it is a divisor.
     */
    protected final int calculateSpanCount(int desiredSpanCount) {

        int result = desiredSpanCount;
        int recordedSpanCount = desiredSpanCount;

        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) { }
        else {
            // A width of 0 means no layout has happened yet. The listener recalculates once after
            // the first layout pass.
            if (recyclerView.getWidth() == 0) {
                // Width not known yet; recalculate after the layout.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountLayoutListener(recyclerView));
            }
            else {
                Context context = recyclerView.getContext();

                if (ThemeUtils.usesAdaptiveColumns(context)) {
                    int counter = 0;

                    int dvWidth = recyclerView.getWidth();
                    // Target column width. Example: preferred width 1200 with 3 desired spans
                    // gives 400.
                    int xmlWidth = ThemeUtils.getPreferredGridWidth(context) / desiredSpanCount;
                    int minDelta = Integer.MAX_VALUE;
                    int prevMinDelta = Integer.MAX_VALUE;

                    // Adds columns while the column width moves closer to the target, and stops
                    // when the difference grows again. Example: width 1080, target 400: 3 columns
                    // give 360 (delta 40), 4 give 270 (delta 130), so 3 is kept. The result lies
                    // between desired and desired + 8.
                    for (counter = 0;
                         counter < 9; // Tries up to nine column counts.
                         ++counter) {

                        int currentSpanCount = desiredSpanCount + counter;
                        int dvColWidth = dvWidth / currentSpanCount;
                        int delta = Math.abs(dvColWidth - xmlWidth);

                        if (delta < minDelta) {
                            recordedSpanCount =
                                    currentSpanCount;
                            minDelta =
                                    delta;
                        }
                        else if (delta > prevMinDelta) {
                            break;
                        }

                        prevMinDelta =
                                delta;
                    }

                    result = recordedSpanCount;
                }
                else {
                    result = desiredSpanCount;

                    int horizontalDeviceWidth = recyclerView.getWidth();
                }
            }
        }

        return result;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {

            RecyclerView target = recyclerView;

            // Before API 16 only removeGlobalOnLayoutListener exists. Either call removes this
            // listener so it runs once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                target.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            }
            else {
                target.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();

            int baseSpanCount = spanCount;
            layoutManager.setSpanCount(
                    calculateSpanCount(baseSpanCount));
            spanCount = baseSpanCount;
        }
    }
}
