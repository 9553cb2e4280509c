/*
 * A single constant, so any switch or comparison over it only ever meets STREAM.
 */
package com.cyrevik.kissass_anbya2;

/** How the screens' tracks are played: streamed by AudioService, the app's only player. */
public enum PlayerType {
    STREAM
}
