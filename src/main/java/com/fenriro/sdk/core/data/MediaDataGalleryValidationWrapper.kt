package com.fenriro.sdk.core.data

import android.content.Context
import android.net.Uri
import com.fenriro.sdk.core.SupportedMediaResourceType
import com.fenriro.sdk.core.ext.getMimeTypeByContentResolver

/**
 * Validates any gallery file: videos by [videoValidator], pictures by [imageValidator], and every
 * other MIME type, or none, is UNSUPPORTED_FORMAT.
 */
class MediaDataGalleryValidationWrapper(
    private val context: Context,
    private val videoValidator: MediaDataGalleryValidator,
    private val imageValidator: MediaDataGalleryValidator
) {
    fun validate(uri: Uri): MediaValidationResultType =
        when (SupportedMediaResourceType.findTypeByMimeType(uri.getMimeTypeByContentResolver(context))) {
            SupportedMediaResourceType.VIDEO -> videoValidator.getValidationResult(uri)
            SupportedMediaResourceType.PICTURE -> imageValidator.getValidationResult(uri)
            else -> MediaValidationResultType.UNSUPPORTED_FORMAT
        }
}
