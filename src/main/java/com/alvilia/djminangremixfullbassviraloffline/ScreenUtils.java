package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Context;

/**
 * Screen facts for laying out grids.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /** Whether a grid's column count follows the container's width; the app's resources say. */
    static boolean useScreenWidthColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_screen_width_columns);
    }

    /** The width of the screen in pixels. */
    static int getScreenWidth(Context context) {
        // This is the width in physical pixels, not dp, for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
