/*
 * Stateless helpers that a screen chains together. resolveThemeAttr finds the resource id of a
 * theme attribute, resolveThemeValue reads textColorPrimary from that theme, and getPrimaryColor
 * replaces a missing result (0) with DEFAULT_COLOR.
 */
package rene.descartes.quotes.dubapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from themes: the episode screens tint their icons and texts with the primary text
 * colour of the toolbar's theme.
 */
public final class ThemeUtils {

    /** The screens' own default tint, a mostly opaque white. */
    static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource (e.g. a theme) that attr points to in the context's theme; 0 when unset. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed, so the id returned belongs to
        // the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary text colour (android:textColorPrimary) that theme sets; 0 when it sets none. */
    public static int resolveThemeValue(Context context, int theme) {
        TypedArray values = context.obtainStyledAttributes(theme, new int[]{android.R.attr.textColorPrimary});
        try {
            // getColor returns its default, 0, when the attribute is absent. recycle in finally
            // returns the array even if reading throws.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The colour to tint with: the theme's value, or the default tint when the theme gave none. */
    public static int getPrimaryColor(int value) {
        // 0 is also fully transparent black, so a theme that sets exactly that colour gets the
        // default tint too.
        return value != 0 ? value : DEFAULT_COLOR;
    }
}
