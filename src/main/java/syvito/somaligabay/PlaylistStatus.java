/*
 * Lifecycle states of loading, expanding and saving a playlist, each with in-progress, success,
 * error and cancelled values where that job has them.
 */
package syvito.somaligabay;

/**
 * Status of a playlist manager's last job. Managers store it by name in their preferences under
 * "STATUS" and send it by name in their broadcasts, so the names must not change.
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
