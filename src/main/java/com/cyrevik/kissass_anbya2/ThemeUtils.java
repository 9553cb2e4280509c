/*
 * Reads colours and resource ids from a context's theme, or from a theme laid over it, to tint
 * icons. Callers first wrap the context with resolveTheme and then ask the wrapped context for the
 * primary colour and the secondary colour.
 */
package com.cyrevik.kissass_anbya2;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Theme lookups for tinting the player icons from the toolbar theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute, 0 when unset. */
    public static int getColor(Context context, int attr) {
        // The TypedArray comes from a shared pool and must be recycled once the value is read, as
        // each method here does before returning.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // When the attribute holds a colour state list, getColor returns that list's default
        // colour; the 0 default is a fully transparent colour.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource id (such as a style) the context's theme gives the attribute, 0 when unset. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The context themed with the style laid over the context's own theme. */
    public static Context resolveTheme(Context context, int styleRes) {
        // The wrapper's theme is the base theme with the style applied over it, so attributes the
        // style leaves out still come from the base.
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's primary text colour, the active icon colour. */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, the inactive icon colour; activeColor when the theme has none. */
    public static int getSecondaryTextColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // Passing the active colour as the default makes both icon states the same colour on a
        // theme without a secondary text colour.
        int color = a.getColor(0, activeColor);
        a.recycle();
        return color;
    }
}
