/*
 * Lists the states a playlist manager's last job can be in, stored and sent by constant name and
 * parsed back with valueOf.
 */
package com.mivorio.dev758665.app890630;

/**
 * The state of a playlist manager's last job. The managers store its name in their preferences
 * and send it in their broadcasts; readers parse it back with valueOf.
 */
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
