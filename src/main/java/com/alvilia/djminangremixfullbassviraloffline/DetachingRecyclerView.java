/*
 * RecyclerView that clears its adapter each time it leaves the window; its three constructors only
 * pass their arguments to RecyclerView.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the current child views, so the detached
        // view keeps no adapter.
        swapAdapter(null, true);
    }
}
