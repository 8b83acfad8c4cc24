/*
 * Builds a RecyclerView driven by ColumnGridLayoutManager with a column hint of 2 inside a
 * FrameLayout of a chosen width, idles the main looper so layout runs, and reads the span count. A
 * 960 px container gives 6 columns of 160 px; 240 and 330 px containers keep the hint of 2, as
 * does a 960 px container under the "small" screen qualifier. Without an attached RecyclerView,
 * calculateSpanCount returns the count it is given.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The default screen is 320 px wide, so a hint of 2 gives items 160 px wide. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private ColumnGridLayoutManager layoutManager;

    /** Lays out a grid with a hint of 2 in a container of the given width. */
    private int columnsForWidth(int width) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView grid = new RecyclerView(activity);
        layoutManager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(grid, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(frame);
        // Layout is posted, so the span count is only recalculated once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    public void columnsFollowTheContainerWidthOnceLaidOut() {
        // 960 / 6 = 160 px, the reference width
        assertEquals(6, columnsForWidth(960));
    }

    @Test
    public void aNarrowerContainerKeepsTheHint() {
        assertEquals(2, columnsForWidth(240));
        // 330 / 160 rounds down to 2 and 240 / 160 to 1, yet both stay at the hint, which acts as
        // a floor.
        assertEquals(2, columnsForWidth(330));
    }

    @Test
    @Config(qualifiers = "small")
    public void smallScreensKeepTheHint() {
        assertEquals(2, columnsForWidth(960));
    }

    @Test
    public void withoutARecyclerViewTheHintStands() {
        layoutManager = new ColumnGridLayoutManager(Robolectric.setupActivity(Activity.class), 3);
        // The manager was built with a hint of 3, yet asking for 4 returns 4 when no RecyclerView
        // is attached.
        assertEquals(4, layoutManager.calculateSpanCount(4));
    }
}
