/*
 * Defines a closed set of track-loading failures, each an Exception that carries a drawable and a
 * string resource for showing the error. Because the class is sealed, a `when` over it can cover
 * every case. The cases differ only in their default resources, which a caller may override
 * through the constructor. Failure cases use the loading icon, while empty or not-found cases use
 * the empty-list icon.
 */
package com.fenriro.sdk.audiobrowser.data

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.fenriro.sdk.audiobrowser.R

/**
 * The exception is built with no message or cause, so its meaning for display lives only in the
 * two resource IDs.
 */
sealed class TrackLoadingException : Exception() {
    abstract val iconResId: Int
    abstract val messageResId: Int

    /**
     * As data classes, two default instances of the same case compare equal, since equality uses
     * only the two IDs.
     */
    data class EmptyLibrary(
        @DrawableRes override val iconResId: Int = R.drawable.ic_music_error_empty_list,
        @StringRes override val messageResId: Int = R.string.audio_browser_error_empty_library
    ) : TrackLoadingException()

    data class ApiLicenseExpired(
        @DrawableRes override val iconResId: Int = R.drawable.ic_music_error_loading,
        @StringRes override val messageResId: Int = R.string.audio_browser_error_license_expired
    ) : TrackLoadingException()

    data class ApiLicenseNoAccess(
        @DrawableRes override val iconResId: Int = R.drawable.ic_music_error_loading,
        @StringRes override val messageResId: Int = R.string.audio_browser_error_license_access
    ) : TrackLoadingException()

    data class ApiLicenseWrongApi(
        @DrawableRes override val iconResId: Int = R.drawable.ic_music_error_loading,
        @StringRes override val messageResId: Int = R.string.audio_browser_error_license_api_version
    ) : TrackLoadingException()

    data class ApiLicenseWrongKey(
        @DrawableRes override val iconResId: Int = R.drawable.ic_music_error_loading,
        @StringRes override val messageResId: Int = R.string.audio_browser_error_license_wrong_key
    ) : TrackLoadingException()

    data class ApiLicenseNotActive(
        @DrawableRes override val iconResId: Int = R.drawable.ic_music_error_loading,
        @StringRes override val messageResId: Int = R.string.audio_browser_error_license_not_active
    ) : TrackLoadingException()

    data class CategoriesNotFound(
        @DrawableRes override val iconResId: Int = R.drawable.ic_music_error_empty_list,
        @StringRes override val messageResId: Int = R.string.audio_browser_error_categories_not_found
    ) : TrackLoadingException()

    /**
     * This case has the same icon and message as EmptyLibrary, so only the type tells them apart.
     */
    data class EmptyCategory(
        @DrawableRes override val iconResId: Int = R.drawable.ic_music_error_empty_list,
        @StringRes override val messageResId: Int = R.string.audio_browser_error_empty_library
    ) : TrackLoadingException()

    data class TracksNotFound(
        @DrawableRes override val iconResId: Int = R.drawable.ic_music_error_empty_list,
        @StringRes override val messageResId: Int = R.string.audio_browser_error_tracks_not_found
    ) : TrackLoadingException()

    data class ClientError(
        @DrawableRes override val iconResId: Int = R.drawable.ic_music_error_loading,
        @StringRes override val messageResId: Int = R.string.audio_browser_error_unknown_client
    ) : TrackLoadingException()

    data class ServerError(
        @DrawableRes override val iconResId: Int = R.drawable.ic_music_error_loading,
        @StringRes override val messageResId: Int = R.string.audio_browser_error_unknown_server
    ) : TrackLoadingException()

    /**
     * Zero is not a valid Android resource ID, so this case has no icon or text, and code that
     * displays it must not look these values up as resources.
     */
    data class ConnectionError(
        @DrawableRes override val iconResId: Int = 0,
        @StringRes  override val messageResId: Int = 0
    ) : TrackLoadingException()

    /**
     * This fallback case takes its default message from track_loading_failed rather than from the
     * audio_browser_error strings the other cases use.
     */
    data class Unknown(
        @DrawableRes override val iconResId: Int = R.drawable.ic_music_error_loading,
        @StringRes override val messageResId: Int = R.string.track_loading_failed
    ) : TrackLoadingException()
}
