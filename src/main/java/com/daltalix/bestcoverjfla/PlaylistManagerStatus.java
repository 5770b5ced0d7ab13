package com.daltalix.bestcoverjfla;

/**
 * What a playlist manager did last. The managers store its name in their preferences, so the
 * constants must keep their names.
 */
public enum PlaylistManagerStatus {
    /**
     * Only the names matter to stored statuses, so adding or reordering constants is harmless,
     * while renaming one loses any status stored under the old name.
     */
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
