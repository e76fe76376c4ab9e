package com.fenriro.sdk.ve.domain

import android.net.Uri
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.media.VideoDetails

/**
 * Keep these fields in step with createVideoRecordRangeWithImageSource, which copies the same set
 * and adds pipThumbnailUri.
 */
fun VideoDetails.toVideoRecordRange(): VideoRecordRange =
    VideoRecordRange(
        time = durationMs,
        speed = speed,
        sourceUri = sourceUri,
        mimeType = mimeType,
        playFromMs = playFromMs,
        playToMs = playToMs,
        rotation = rotation,
        type = type,
        pipApplied = pipApplied
    )

fun createVideoRecordRangeWithImageSource(
    details: VideoDetails,
    imageSourceUri: Uri
): VideoRecordRange =
    VideoRecordRange(
        time = details.durationMs,
        speed = details.speed,
        sourceUri = details.sourceUri,
        mimeType = details.mimeType,
        playFromMs = details.playFromMs,
        playToMs = details.playToMs,
        rotation = details.rotation,
        type = details.type,
        pipThumbnailUri = imageSourceUri,
        pipApplied = details.pipApplied
    )

/**
 * Sums providePlaybackDurationMs rather than the raw time field; an empty list gives 0.
 */
fun List<VideoRecordRange>.calculateDuration() =
    sumOf { it.providePlaybackDurationMs() }

fun List<VideoRecordRange>.toDurationList() =
    map { it.providePlaybackDurationMs() }

/**
 * An empty list gives false.
 */
fun List<VideoRecordRange>.isPipApplied(): Boolean {
    return any { it.pipApplied }
}

/**
 * Provides the appropriate VideoSourceType for video information display,
 * considering PiP applied to camera sources.
 *
 * Mapping:
 * - CAMERA with PiP applied -> PIP
 * - CAMERA without PiP -> CAMERA
 * - SLIDESHOW -> SLIDESHOW
 * - CAMERA_SLIDESHOW with PiP applied -> CAMERA_SLIDESHOW (display unchanged)
 */
fun VideoRecordRange.infoSourceType(): VideoSourceType =
    when {
        // Only plain CAMERA is remapped; CAMERA_SLIDESHOW keeps its type even with PiP applied.
        type == VideoSourceType.CAMERA && pipApplied -> VideoSourceType.PIP
        else -> type
    }

val VideoSourceType.isTrackApplicable: Boolean
    get() = when (this) {
        // The trailing comma ends the branch list and is valid Kotlin.
        VideoSourceType.CAMERA,
        VideoSourceType.CAMERA_SLIDESHOW,
        -> true

        else -> false
    }

val VideoSourceType.isSlideshow: Boolean
    get() = when (this) {
        VideoSourceType.SLIDESHOW,
        VideoSourceType.CAMERA_SLIDESHOW,
        -> true

        else -> false
    }
