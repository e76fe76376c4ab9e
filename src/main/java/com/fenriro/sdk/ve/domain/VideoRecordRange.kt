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
