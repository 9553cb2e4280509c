/*
 * Turns a millisecond count into a minutes-and-seconds string.
 */
package com.cyrevik.kissass_anbya2;

import java.util.Locale;

/** Formats a playback time for the player's time views. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", the minutes unpadded and not wrapped into hours. */
    public static String format(int ms) {
        // Integer division drops the leftover milliseconds; for example 125999 ms gives 125 s,
        // which prints "2:05", and 3725000 ms prints "62:05".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
