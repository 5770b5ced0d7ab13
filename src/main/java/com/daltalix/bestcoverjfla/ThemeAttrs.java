package com.daltalix.bestcoverjfla;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme, so the controls follow the toolbar's theme
 * instead of fixed colours.
 */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The colour the theme gives the attribute, or transparent when the theme does not set it.
     */
    static int getColorForAttr(Context context, int attr) {
        return getColor(context, attr, Color.TRANSPARENT);
    }

    /**
     * The style resource an attribute such as toolbar_theme points at, or 0 when unset.
     */
    static int getThemeResId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. The call returns
        // false when the theme does not set the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        // 0 is never a valid resource id, so callers can test for it.
        return 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // The wrapper lays the style over the context's own theme, as a view's android:theme does.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The toolbar's foreground colour: the primary text colour of the (toolbar-)themed context.
     */
    static int getToolbarColor(Context themedContext) {
        // The toolbar theme is a dark overlay, so light icons are the right guess if it has none.
        return getColor(themedContext, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The dimmer colour for icons of modes that are off: the theme's secondary text colour, or the
     * icon colour itself when the theme has none.
     */
    static int getInactiveIconColor(Context themedContext, int iconColor) {
        // With this fallback, off and on icons look the same when the theme has no secondary text
        // colour.
        return getColor(themedContext, android.R.attr.textColorSecondary, iconColor);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // obtainStyledAttributes resolves references and colour state lists (their default colour).
        final TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the array even when getColor throws on a value that is
            // not a colour.
            values.recycle();
        }
    }
}
