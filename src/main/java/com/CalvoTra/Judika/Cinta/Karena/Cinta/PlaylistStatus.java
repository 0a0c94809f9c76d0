/*
 * Groups the states by step: loading ends as FRESH, STALE, NOT_FOUND, an error or a cancel, and
 * expanding and saving each end as done or as an error.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

/**
 * The last step a playlist manager recorded. The names are stored in preferences and sent in
 * broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
	/**
	 * Renaming or removing a constant makes valueOf throw for a name that was already stored.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
