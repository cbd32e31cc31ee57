package com.mivorio.dev459376.app768917;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Theme lookups for the tint of the episode screens' icons and texts (the toolbar_theme attribute). */
public final class ThemeUtils {
    /** The alpha of the tint; the screens start with 0xdfffffff before a colour is resolved. */
    private static final int TINT_ALPHA = 0xdf000000;

    private ThemeUtils() {}

    /** The resource a theme attribute points at (for toolbar_theme a style), 0 when the theme does not set it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /** The text colour (android:textColorPrimary) that a style gives, 0 when it gives none. */
    public static int resolveStyle(Context context, int styleRes) {
        TypedArray values = context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The tint for icons and texts drawn in a style's text colour: that colour at the tint alpha. */
    public static int getColorFromStyle(int styleColor) {
        return (styleColor & 0x00ffffff) | TINT_ALPHA;
    }
}
