/*
 * Static helpers that read attributes from a theme. getThemeResId finds an overlay and
 * getThemedContext wraps a context with it. getPrimaryColor and getSecondaryColor read the control
 * colours from that themed context, the second fading the first. Every TypedArray is recycled in a
 * finally, so it goes back even when reading throws.
 */
package syvito.somaligabay;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

/**
 * Colours of the music controls, taken from the toolbar theme overlay, and the launcher grid's
 * column width.
 */
public final class ThemeUtils {

    /**
     * The screens' starting control colour, also used when the theme gives none.
     */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    /**
     * The alpha of textColorSecondary when the theme does not set it.
     */
    private static final int DEFAULT_SECONDARY_ALPHA = 0xB3;

    private ThemeUtils() {
    }

    /**
     * The resource id a reference attribute of the context's theme points to, or 0 when the
     * theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        // A single-attribute array, so index 0 is attr.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context's theme with the given overlay applied on top.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of text and icons on the toolbar: textColorPrimary of the themed context.
     */
    public static int getPrimaryColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, DEFAULT_COLOR);
        } finally {
            a.recycle();
        }
    }

    /**
     * The idle shuffle/repeat tint: primaryColor faded by the alpha of the themed context's
     * textColorSecondary.
     */
    public static int getSecondaryColor(Context themed, int primaryColor) {
        int alpha = DEFAULT_SECONDARY_ALPHA;
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            if (a.hasValue(0)) {
                // Only the alpha of textColorSecondary is used. Its RGB is ignored, and
                // primaryColor's RGB is kept.
                alpha = Color.alpha(a.getColor(0, 0));
            }
        } finally {
            a.recycle();
        }
        // Shift binds tighter than |, so the scaled alpha goes into the top byte and the RGB stays
        // below it. Example: primary 0xDFFFFFFF and the default alpha 0xB3 give 223 * 179 / 255 =
        // 156 (0x9C), so the result is 0x9CFFFFFF.
        return (Color.alpha(primaryColor) * alpha / 255) << 24 | (primaryColor & 0x00FFFFFF);
    }

    /**
     * A colour attribute of the context's theme, or 0 when it is missing or not a colour.
     */
    public static int getAttrColor(Context context, int attr) {
        try {
            TypedArray a = context.obtainStyledAttributes(new int[]{attr});
            try {
                return a.getColor(0, 0);
            } finally {
                a.recycle();
            }
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Whether the launcher grid adapts its column count to its width.
     */
    public static boolean usesAdaptiveColumns(Context context) {
        return true;
    }

    /**
     * The grid width, in px, that the desired column count is meant for: the portrait width.
     */
    public static int getPreferredGridWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // This is the shorter screen side, e.g. 1080 for a 1920 by 1080 landscape display, so it
        // is the same in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
