/*
 * Supplies the app label for share text: one method returns the label's resource id and the other
 * turns that id into a string. The two are called in that order.
 */
package com.cyrevik.kissass_anbya2;

import android.content.Context;

/**
 * The app's name for the share text's fallback "Listening to %s". The screens keep the name's
 * string resource id in an int field, -1 until onCreate fills it.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The string resource id of the app's label (the manifest's android:label). */
    public static int getAccentColor(Context context) {
        // labelRes is 0 when the manifest gives the label as plain text rather than a string
        // resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getDisplayName(Context context, int labelRes) {
        // getString throws Resources.NotFoundException when the id names no string resource.
        return context.getString(labelRes);
    }
}
