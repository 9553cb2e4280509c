/*
 * Names the states a playlist manager can report while loading, expanding and saving its list,
 * each as a success, failure or cancellation.
 */
package com.cyrevik.kissass_anbya2;

/** The outcome of a playlist manager's last operation; stored and sent by name(). */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
