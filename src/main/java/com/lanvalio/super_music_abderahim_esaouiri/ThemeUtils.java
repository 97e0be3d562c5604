/*
 * Resolves theme attributes to resource ids and colours, either from a context's theme or from a
 * fresh theme built from one style. Every colour read goes through color(), which falls back when
 * the theme leaves the attribute unset.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from themes: the screens tint their controls with the toolbar theme's text
 * colours.
 */
final class ThemeUtils {
    /**
     * Used by getTextColor when the theme sets no textColorPrimary.
     */
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute names, or 0 when the theme doesn't set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme obtainTheme(Context context, int styleResId) {
        // A new theme holds nothing until applyStyle, so attributes the style doesn't define read
        // as unset and take the fallback.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleResId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, DEFAULT_TEXT_COLOR);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour of an attribute of the context's theme, or 0.
     */
    static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        // Only one attribute is requested, so its value sits at index 0; getColor returns the
        // fallback when the theme leaves it unset.
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally so the TypedArray is returned even if getColor throws.
            a.recycle();
        }
    }
}
