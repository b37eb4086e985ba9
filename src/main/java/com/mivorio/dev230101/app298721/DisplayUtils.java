package com.mivorio.dev230101.app298721;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class DisplayUtils {
    static final String PREF_GRID_AUTO_FIT = "grid_auto_fit";

    private DisplayUtils() {
    }

    /**
     * Whether grids pick their column count from their width; on unless the setting turns it off.
     */
    static boolean isGridAutoFit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_GRID_AUTO_FIT, true);
    }

    /**
     * The width in pixels that a grid's base column count is made for: the screen's narrower side.
     */
    static int getGridBaseWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
