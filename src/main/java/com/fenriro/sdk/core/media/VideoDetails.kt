package com.fenriro.sdk.core.media

import android.net.Uri
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.domain.VideoSourceType

/**
 * Times are in milliseconds; the play range, rotation and image uri are writable, while the source
 * fields are read-only here.
 */
interface VideoDetails {
    /**
     * Type of this video
     */
    val type: VideoSourceType

    /**
     * @property speed is the speed of this video.
     */
    val speed: Float

    /**
     * @property pipApplied is true if this video has PIP effect applied.
     */
    val pipApplied: Boolean

    /**
     * Source [Uri] for this video
     */
    val sourceUri: Uri

    /**
     * In milliseconds.
     * Points playing from to [playToMs]
     */
    var playFromMs: Long

    /**
     * In milliseconds
     * Points playing to
     */
    var playToMs: Long

    /**
     * Total duration of the media in milliseconds.
     */
    val durationMs: Long

    /**
     * Media mime type.
     */
    val mimeType: String

    /**
     * Rotation of video image
     */
    var rotation: Rotation

    /**
     * Uri of the image source
     */
    var imageSourceUri: Uri?
}
