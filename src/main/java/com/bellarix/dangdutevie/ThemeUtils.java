package com.bellarix.dangdutevie;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the music controls, read from theme attributes: the screens tint their buttons,
 * texts and mode indicators with the toolbar theme's colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute gives in the context's theme, 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource id a theme attribute refers to (a style, for example), 0 when it is not set. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The active colour faded by the theme's disabled alpha. */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha;
        try {
            alpha = values.getFloat(0, 0.5f);
        } finally {
            values.recycle();
        }
        return ColorUtils.setAlphaComponent(activeColor, Math.round(Color.alpha(activeColor) * alpha));
    }

    /** The background colour of the given theme laid over the context's own. */
    public static int getThemeBackgroundColor(Context context, int themeResId) {
        return resolveColor(getThemedContext(context, themeResId), android.R.attr.colorBackground);
    }

    /** Black or white, whichever reads better on the background colour. */
    public static int getContrastColor(int backgroundColor) {
        return ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour halfway between the colour and the background it sits on. */
    public static int getDimmedColor(int backgroundColor, int color) {
        return ColorUtils.blendARGB(color, backgroundColor, 0.5f);
    }
}
