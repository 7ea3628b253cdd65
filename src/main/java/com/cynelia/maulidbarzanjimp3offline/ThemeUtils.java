/*
 * Reads colors and resource ids from a context's theme attributes. Each TypedArray is recycled in
 * a finally block, so it is returned even when getColor throws.
 */
package com.cynelia.maulidbarzanjimp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The color a theme attribute names, or -1 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // -1 is also the value of opaque white (0xFFFFFFFF), so a white attribute reads the
            // same as an unset one.
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource a theme attribute points at, or 0.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource; an unresolved
        // attribute gives false and thus 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static int getTextColorPrimary(Context context) {
        // Uses -1 as the fallback, the same as resolveColor.
        return resolveTextColor(context, android.R.attr.textColorPrimary, -1);
    }

    static int getTextColorSecondary(Context context, int fallback) {
        return resolveTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    private static int resolveTextColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
