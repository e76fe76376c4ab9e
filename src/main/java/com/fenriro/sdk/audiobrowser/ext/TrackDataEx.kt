package com.fenriro.sdk.audiobrowser.ext

import android.util.Log
import androidx.core.net.toFile
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.TrackSource
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.media.DurationExtractor

private const val LOG_TAG = "TrackData"

/**
 * Creates [DurationTrackData] instance from [TrackData] with duration reading from file.
 *
 * @param extractor is used to extract duration of the new track for [DurationTrackData].
 *
 * @return new [DurationTrackData] instance, which contains duration of the track but stored locally.
 */
fun TrackData.toDurationTrackData(extractor: DurationExtractor): DurationTrackData? {
    // Any Throwable is logged and turned into null, whether toFile rejects a non-file uri or the
    // extractor fails, so callers must handle null.
    return try {
        val localPath = localUri.toFile().path

        DurationTrackData(
            id = id,
            title = title,
            artist = artist,
            uri = localUri,
            durationMs = extractor.extractDurationMilliSec(localPath),
            source = TrackSource.LOCAL,
            fromMs = fromMs,
            toMs = toMs
        )
    } catch (ex: Throwable) {
        Log.w(LOG_TAG, "DurationExtractor exception: ${ex.message}")
        return null
    }
}

/**
 * Creates [TrackData] instance using [DurationTrackData] object.
 */
fun DurationTrackData.toTrackData(): TrackData {
    // Duration and source are not carried over, so converting back needs the duration extracted
    // again.
    return TrackData(
        id = id,
        title = title,
        localUri = uri,
        artist = artist,
        fromMs = fromMs,
        toMs = toMs
    )
}
