/*
 * Holds a camera clip's VideoDetails; playToMs defaults to durationMs, so a new 4000 ms clip plays
 * from 0 to 4000, with MP4 type, no rotation and camera source by default.
 */
package com.fenriro.sdk.cameraui.ui

import android.net.Uri
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.media.VideoDetails

data class CameraVideoDetails(
    override val durationMs: Long,
    override val speed: Float,
    override val sourceUri: Uri = Uri.EMPTY,
    override val mimeType: String = "video/mp4",
    override var playFromMs: Long = 0,
    override var playToMs: Long = durationMs,
    override var rotation: Rotation = Rotation.ROTATION_0,
    override val type: VideoSourceType = VideoSourceType.CAMERA,
    override var imageSourceUri: Uri? = null,
    override val pipApplied: Boolean,
) : VideoDetails
