/*
 * Loading, expanding and saving each have an in-progress value followed by outcome values; saving
 * has no cancelled outcome.
 */
package rene.descartes.quotes.dubapps;

/**
 * Stage and outcome of the last request a playlist manager handled. The managers store the name
 * in shared preferences and send it as the STATUS extra of their broadcasts.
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
