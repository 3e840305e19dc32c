package com.dalnobex.pharis.moein3;

/**
 * The last step a playlist job reached, as the playlist manager stores and broadcasts it.
 */
enum PlaylistStatus {
	/**
	 * PlaylistListener compares statuses by name, so renaming a constant changes the error codes
	 * it reports.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
