/*
 * Describes a gallery image by Uri, size, MIME type and album name, with "Others" as the default
 * album and equality taken from GalleryResource.
 */
package com.fenriro.sdk.gallery.data

import android.net.Uri
import com.fenriro.sdk.core.data.MediaValidationResultType

data class ImageGalleryResource(
    override val sourceUri: Uri,
    override var album: String = "Others",
    override val height: Int,
    override val width: Int,
    override val mimeType: String,
    override val validationResult: MediaValidationResultType? = null
) : GalleryResource() {

    /**
     * An image has no playback length, so its duration is always 0.
     */
    override fun provideDuration(): Long = 0L

    // Equality is defined by GalleryResource, not by the data class fields
    override fun equals(other: Any?): Boolean = super.equals(other)

    override fun hashCode(): Int = super.hashCode()
}
