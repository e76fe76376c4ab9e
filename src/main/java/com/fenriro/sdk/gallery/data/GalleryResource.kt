package com.fenriro.sdk.gallery.data

import android.net.Uri
import com.fenriro.sdk.core.data.MediaValidationResultType

/**
 * A video or image picked from the device gallery. Two resources are equal when they point at the
 * same source uri.
 */
sealed class GalleryResource {
    abstract val sourceUri: Uri
    abstract var album: String
    abstract val height: Int
    abstract val width: Int
    abstract val mimeType: String
    abstract val validationResult: MediaValidationResultType?

    abstract fun provideDuration(): Long

    override fun equals(other: Any?): Boolean =
        this === other || (other is GalleryResource && sourceUri == other.sourceUri)

    override fun hashCode(): Int = sourceUri.hashCode()
}
