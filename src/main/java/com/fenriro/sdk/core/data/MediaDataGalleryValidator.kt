package com.fenriro.sdk.core.data

import android.net.Uri

/**
 * Tells whether a picked gallery file can be used.
 */
interface MediaDataGalleryValidator {
    fun getValidationResult(uri: Uri): MediaValidationResultType
}

fun MediaValidationResultType.isValidFile(): Boolean = this == MediaValidationResultType.VALID_FILE
