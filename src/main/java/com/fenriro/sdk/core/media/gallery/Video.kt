/*
 * Like Picture, but adds a duration field, so data-class equality also compares duration alongside
 * the overridden properties.
 */
package com.fenriro.sdk.core.media.gallery

import android.net.Uri
import com.fenriro.sdk.core.data.MediaValidationResultType

internal data class Video(
    override val sourceUri: Uri,
    override val displayName: String?,
    override val albumName: String,
    val duration: Long,
    override val validationResultType: MediaValidationResultType?
) : SimpleGalleryResource() {
}
