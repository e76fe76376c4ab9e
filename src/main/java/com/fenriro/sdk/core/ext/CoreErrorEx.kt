package com.fenriro.sdk.core.ext

import android.content.Context
import com.fenriro.sdk.core.data.TrackDataValidationResult
import com.fenriro.sdk.core.exception.VideoEditorNetworkUnavailableException
import com.fenriro.sdk.core.ui.R

/** Whether this error, or one that caused it, is a request made without network. */
fun Throwable.isNetworkUnavailableError(): Boolean =
    generateSequence(this) { it.cause }.any { it is VideoEditorNetworkUnavailableException }

/** The text that tells the user why a track can't be used; null for an acceptable one. */
fun TrackDataValidationResult.getDescription(context: Context): String? = when (this) {
    TrackDataValidationResult.ACCEPTABLE -> null
    TrackDataValidationResult.UNSUPPORTED_FORMAT -> context.getString(R.string.err_track_unsupported_format)
    TrackDataValidationResult.BROKEN_FILE -> context.getString(R.string.err_track_broken_file)
    TrackDataValidationResult.WRONG_PATH -> context.getString(R.string.err_track_wrong_path)
    TrackDataValidationResult.NETWORK_URL -> context.getString(R.string.err_track_network_url)
    TrackDataValidationResult.MIN_DURATION -> context.getString(R.string.err_track_min_duration)
}
