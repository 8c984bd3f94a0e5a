/*
 * Loading, expanding and saving each have an in-progress value followed by their own outcomes;
 * UNKNOWN belongs to no phase.
 */
package com.mivorio.dev27966.app200513;

/**
 * Where a playlist manager is with its playlist; the managers store it by name and send it in
 * their broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
