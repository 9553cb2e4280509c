/*
 * Answers the player-settings question the screens ask on start, with one fixed answer that never
 * reads the context or any stored preference.
 */
package com.cyrevik.kissass_anbya2;

import android.content.Context;

/** The podcast player settings the screens read on start. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has one player, so this is always {@link PlayerType#STREAM}. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
