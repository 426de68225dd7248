/*
 * Groups values by action (loading, expanding, saving), each with in-progress, success and error
 * values, plus a cancelled value for the first two.
 */
package com.raltemex.sholawathabibsyechoffline;

/**
 * Status of the playlist manager's last action; it is stored by name, so the names must not change.
 */
enum Status {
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
