/*
 * Checks whether a gallery uri points to a readable picture and remembers the verdict per uri.
 * getValidationResult treats an empty uri as an unsupported format. For any other uri it returns
 * the stored result, or runs validateImage and stores what it returns. It then logs the uri, its
 * MIME type, the result and the elapsed milliseconds. validateImage rejects a missing or
 * non-picture MIME type, then opens a read descriptor and decodes only the image bounds.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.fenriro.sdk.core.SupportedMediaResourceType
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.ext.getMimeTypeByContentResolver
import com.fenriro.sdk.core.ext.obtainReadFileDescriptor

class ImageGalleryValidator(
    private val context: Context
) : MediaDataGalleryValidator {

    ///////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////

    private val validationResults = mutableMapOf<Uri, MediaValidationResultType>()

    ///////////////////////////////////////////////////////////////////////////
    // Public
    ///////////////////////////////////////////////////////////////////////////

    override fun getValidationResult(uri: Uri): MediaValidationResultType {
        val start = SystemClock.elapsedRealtime()

        // Uri.EMPTY is answered before the map is consulted, so it is never stored.
        val result = if (uri == Uri.EMPTY) {
            MediaValidationResultType.UNSUPPORTED_FORMAT
        } else {
            // Every result is kept for the life of this instance, BROKEN_FILE included, so a later
            // change to the file is not re-checked.
            validationResults[uri] ?: validateImage(uri).also {
                validationResults[uri] = it
            }
        }

        val mime = uri.getMimeTypeByContentResolver(context)
        Log.d(
            "MediaGalleryValidator",
            "Validate image = $uri, mime = $mime, result = $result, time = ${SystemClock.elapsedRealtime() - start}"
        )
        return result
    }

    ///////////////////////////////////////////////////////////////////////////
    // Validation
    ///////////////////////////////////////////////////////////////////////////

    private fun validateImage(uri: Uri): MediaValidationResultType {
        val mimeType = uri.getMimeTypeByContentResolver(context)
        return when {
            mimeType == null -> MediaValidationResultType.UNSUPPORTED_FORMAT
            SupportedMediaResourceType.findTypeByMimeType(mimeType) != SupportedMediaResourceType.PICTURE -> MediaValidationResultType.UNSUPPORTED_FORMAT
            else -> {
                try {
                    context.obtainReadFileDescriptor(uri)?.use {
                        // inJustDecodeBounds reads only the dimensions without allocating pixels,
                        // and a failed decode leaves outWidth and outHeight at -1.
                        val extractor = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, extractor)
                        if (extractor.outHeight == -1 || extractor.outWidth == -1) {
                            // This return leaves validateImage from inside the lambda, and use
                            // still closes the descriptor.
                            return MediaValidationResultType.BROKEN_FILE
                        }
                    } ?: run {
                        // No descriptor could be opened for the uri.
                        return MediaValidationResultType.BROKEN_FILE
                    }
                } catch (ex: Exception) {
                    Log.w("MediaGalleryValidator", ex)
                    return MediaValidationResultType.BROKEN_FILE
                }
                // Reached only when the bounds were read.
                MediaValidationResultType.VALID_FILE
            }
        }
    }
}
