package com.fenriro.sdk.core.domain

import android.net.Uri

/**
 * Reads a music file's duration and, for its waveform, its samples.
 */
interface MusicDataExtractor {
    fun extractDurationMs(uri: Uri): Long

    /** @param reduce whether the samples are thinned out for drawing */
    suspend fun extractRawData(uri: Uri, reduce: Boolean): SoundRawData?
}
