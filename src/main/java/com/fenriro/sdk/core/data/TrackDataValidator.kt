package com.fenriro.sdk.core.data

import android.net.Uri

/**
 * Checks that an audio track can be used: a local audio file in a supported format that is at
 * least as long as required.
 */
interface TrackDataValidator {
    fun validateByUri(trackUri: Uri, minTrackDurationMs: Long): TrackDataValidationResult
}
