/*
 * Grid layout manager that, once its RecyclerView is attached and has a width, may raise the
 * column count so item width stays near the screen width divided by the current count. The count
 * is recalculated on attach, and again from a one-shot global layout listener when the view has no
 * width yet. Every setSpanCount also updates columnCount, which seeds the next calculation.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /** Current span count (number of columns). */
    protected int columnCount;

    /** Reference to parent RecyclerView. The WeakReference prevents a memory leak. */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);


    public ColumnGridLayoutManager(final Context context, final int columnCount) {
        super(context, columnCount);
    }

    /**
     * Computes the desired number of columns based on the container's width.
     * @param columnCountHint Desired approximate number of columns.
     * @return The span count to use
     */
    protected final int calculateSpanCount(final int columnCountHint) {

        // When not attached, the hint is returned unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return columnCountHint;
        }

        if (recyclerView.getWidth() == 0) {

            // not laid out yet: compute again once the layout is done
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // The listener removes itself after its first run.
            observer.addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView));

            return columnCountHint;

        } else {

            final Context context = recyclerView.getContext();

            // Only when ScreenUtils allows screen-based columns; otherwise the hint is returned
            // unchanged.
            if (ScreenUtils.useScreenWidthColumns( context )) {

                int containerWidth = recyclerView.getWidth();
                int avgItemWidth = ScreenUtils.getScreenWidth( context ) / columnCountHint;
                int newSpanCount = columnCountHint;
                int bestItemWidthDelta = Integer.MAX_VALUE;
                int lastItemWidthDelta = Integer.MAX_VALUE;
                int currentItemWidthDelta;

                // try increasing column counts and keep the one whose item width is closest to the reference width
                for (int i = 0; i < 9 ; i++) {

                    // Example: hint 3 on a 1080 screen gives a reference width of 360; a 1800
                    // container gives item widths 600, 450, 360 and 300 for counts 3 to 6, with
                    // deltas 240, 90, 0 and 60. The loop stops at 6 because 60 exceeds the
                    // previous 0, and it returns 5. At most hint plus 8 is tried.
                    int spanCount = columnCountHint + i;

                    currentItemWidthDelta = Math.abs(containerWidth / spanCount - avgItemWidth);

                    if (currentItemWidthDelta < bestItemWidthDelta) {

                        bestItemWidthDelta = currentItemWidthDelta;
                        newSpanCount = spanCount;

                    } else if (currentItemWidthDelta > lastItemWidthDelta) {

                        break;
                    }

                    lastItemWidthDelta = currentItemWidthDelta;
                }
                return newSpanCount;
            }
        }

        return columnCountHint;
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The hint is the count from the constructor or the last setSpanCount.
        setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept in step so calculateSpanCount always starts from the count in use.
        columnCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }


            // Applies the count to whatever manager the view now has, while calculateSpanCount
            // still uses this instance's reference and columnCount.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(columnCount));
        }
    }
}
