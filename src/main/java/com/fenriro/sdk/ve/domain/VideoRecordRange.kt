package com.fenriro.sdk.ve.domain

import android.net.Uri
import android.os.ParcelUuid
import android.os.Parcelable
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.ve.data.VideoDrawParams
import kotlinx.parcelize.Parcelize
import java.util.UUID

/**
 * @param mediaId unique ID of video
 * @param durationMs duration of video to store
 * @param speed speed level
 * @param sourceUri uri of video source
 * @param rotation rotation of video
 * @param playFromMs start of playback cutting
 * @param playToMs end of playback cutting
 * @param pipApplied indicates PiP activation
 */
@Parcelize
data class VideoRecordRange(
    val mediaId: ParcelUuid = ParcelUuid(UUID.randomUUID()),
    override val durationMs: Long,
    override val speed: Float,
    override val sourceUri: Uri,
    override val mimeType: String = "video/mp4",
    override var playFromMs: Long = 0,
    override var playToMs: Long = durationMs,
    override var rotation: Rotation = Rotation.ROTATION_0,
    val drawParams: VideoDrawParams = VideoDrawParams.DEFAULT,
    override val type: VideoSourceType,
    override var imageSourceUri: Uri? = null,

    override val pipApplied: Boolean
) : Parcelable, VideoDetails {

    /**
     * Trimmed length with no speed applied. For example, 1000 to 4000 ms gives 3000. By default
     * the range spans the whole durationMs.
     */
    fun providePlaybackDurationMs(): Long = playToMs - playFromMs

    /**
     * Mutates in place. Rotation is a constructor property, so equals and hashCode change with it,
     * as they do after playFromMs or playToMs edits.
     */
    fun rotate() {
        rotation = rotation.rotate()
    }
}

/**
 * Keep these fields in step with createVideoRecordRangeWithImageSource, which copies the same set
 * and adds imageSourceUri.
 */
fun VideoDetails.toVideoRecordRange(): VideoRecordRange =
    VideoRecordRange(
        durationMs = durationMs,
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
        durationMs = details.durationMs,
        speed = details.speed,
        sourceUri = details.sourceUri,
        mimeType = details.mimeType,
        playFromMs = details.playFromMs,
        playToMs = details.playToMs,
        rotation = details.rotation,
        type = details.type,
        imageSourceUri = imageSourceUri,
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

fun VideoSourceType.isTrackApplicable(): Boolean =
    when (this) {
        // The trailing comma ends the branch list and is valid Kotlin.
        VideoSourceType.CAMERA,
        VideoSourceType.CAMERA_SLIDESHOW,
        -> true

        else -> false
    }

fun VideoSourceType.isSlideshow(): Boolean =
    when (this) {
        VideoSourceType.SLIDESHOW,
        VideoSourceType.CAMERA_SLIDESHOW,
        -> true

        else -> false
    }
