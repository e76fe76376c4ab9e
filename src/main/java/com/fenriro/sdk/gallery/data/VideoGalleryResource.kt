/*
 * Describes a gallery video with its duration, speed, size, rotation and a mutable play window
 * that by default covers the whole clip, and implements VideoDetails while taking equality from
 * GalleryResource.
 */
package com.fenriro.sdk.gallery.data

import android.net.Uri
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.media.VideoDetails

/**
 * playToMs takes durationMs only at construction, so copy(durationMs = 5000) keeps the old
 * playToMs.
 */
data class VideoGalleryResource(
    override val durationMs: Long,
    override val speed: Float,
    override val sourceUri: Uri,
    override var album: String = "Others",
    override val height: Int,
    override val width: Int,
    override val mimeType: String,
    override var playFromMs: Long = 0L,
    override var playToMs: Long = durationMs,
    override var rotation: Rotation = Rotation.ROTATION_0,
    override val validationResult: MediaValidationResultType? = null,
    override val type: VideoSourceType = VideoSourceType.GALLERY,
    override var imageSourceUri: Uri? = null,
    override val pipApplied: Boolean = false
) : GalleryResource(), VideoDetails {

    /**
     * Reports the full clip length, not the window between playFromMs and playToMs.
     */
    override fun provideDuration(): Long = durationMs

    // Equality is defined by GalleryResource, not by the data class fields
    override fun equals(other: Any?): Boolean = super.equals(other)

    override fun hashCode(): Int = super.hashCode()
}
