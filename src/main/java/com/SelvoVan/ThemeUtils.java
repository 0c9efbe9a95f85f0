package com.SelvoVan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up theme attributes and colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute points to, such as a style, or 0 when the
     * context's theme does not set the attribute.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour that the theme attribute holds (the default colour of a colour state list), or 0
     * when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The context with the theme applied over its own theme, as a ThemeOverlay is meant to be used.
     */
    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, black when the theme does not set one.
     */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour, or fallback when the theme does not set one.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        }
        finally {
            a.recycle();
        }
    }
}
