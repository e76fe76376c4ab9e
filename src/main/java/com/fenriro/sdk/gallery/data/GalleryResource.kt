package com.fenriro.sdk.gallery.data

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.data.MediaValidationResultType
import java.util.UUID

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

    /** A stable id for the thumb, made from the source uri. */
    fun provideThumbId(): ParcelUuid = ParcelUuid(UUID.nameUUIDFromBytes(sourceUri.toString().toByteArray()))

    override fun equals(other: Any?): Boolean =
        this === other || (other is GalleryResource && sourceUri == other.sourceUri)

    override fun hashCode(): Int = sourceUri.hashCode()
}
