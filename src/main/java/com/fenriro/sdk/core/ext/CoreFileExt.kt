package com.fenriro.sdk.core.ext

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.system.ErrnoException
import android.util.Log
import android.webkit.MimeTypeMap
import kotlinx.coroutines.delay
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.TimeoutException
import kotlin.io.readText
import kotlin.io.writeBytes
import kotlin.text.substringAfterLast

private const val TAG = "CoreFileExt"

/**
 * A missing or zero-length file gives an empty object without parsing, and malformed JSON is
 * logged and also gives an empty object.
 */
fun File.convertToJsonObject(): JSONObject = try {
    if (exists() && length() > 0) {
        JSONObject(readText())
    } else {
        JSONObject()
    }
} catch (e: JSONException) {
    Log.w(TAG, e)
    JSONObject()
}

/**
 * Replaces the file's contents. Returns this file on success, or null when the write fails with
 * IOException or ErrnoException.
 */
fun File.writeBytesOrNull(byteArray: ByteArray): File? {
    try {
        writeBytes(byteArray)
        return this
    } catch (e: IOException) {
        Log.e("FileExt", "Can not write to file", e)
    } catch (e: ErrnoException) {
        Log.e("FileExt", "Can not write to file", e)
    }
    return null
}

/**
 * This method returns mime type of content using [ContentResolver] if content is local.
 * Otherwise returns result based on the file extension.
 */
fun Uri.getMimeTypeByContentResolver(context: Context): String? {
    return if (ContentResolver.SCHEME_CONTENT == scheme) {
        // "image/jpg" from the resolver is normalized to "image/jpeg". Other types pass through
        // unchanged.
        context.contentResolver.getType(this)?.checkMimeType()
    } else {
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            toString().substringAfterLast(".").lowercase()
        )
    }
}

/**
 * This method returns mime type of content using [MediaMetadataRetriever].
 */
fun Uri.getMimeTypeByMetadataRetriever(context: Context): String? {
    val metadataRetriever = MediaMetadataRetriever()
    try {
        metadataRetriever.setDataSource(context, this)
        val mimeType = metadataRetriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
        return mimeType
    } catch (e: IllegalArgumentException) {
        Log.w(TAG, "getMimeTypeByMetadataRetriever: ", e)
    } catch (e: RuntimeException) {
        Log.w(TAG, "getMimeTypeByMetadataRetriever: ", e)
    } finally {
        metadataRetriever.release()
    }
    return null
}

fun getExtensionFromMimeType(mimeType: String): String {
    // An unknown mime type gives an empty string, never null.
    return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType).orEmpty()
}

private fun String.checkMimeType(): String {
    return mapOfMimeTypesNeededForTransform.getOrDefault(this, this)
}

private val mapOfMimeTypesNeededForTransform = mapOf(
    "image/jpg" to "image/jpeg"
)

/**
 * Method waits until file access to write operation is completed. If limit of attempts exceeded
 * then [TimeoutException] will be thrown.
 *
 * @param timeout timeout to wait the access. For this purpose we use constant interval equal to
 * 500 ms
 */
suspend fun File.waitAccess(timeout: Long) {
    var attempt = 0
    val constantTimeout = 500L
    // MIN_VALUE never equals a real length, so the first pass always waits at least one interval.
    var currentLength = Long.MIN_VALUE
    // e.g. timeout 2000 gives 4 attempts. Below 1000 there are still 2 attempts, so at least one
    // length comparison can match.
    val maxAttempts = (timeout / constantTimeout).toInt().coerceAtLeast(2)
    // Throws IllegalArgumentException for a zero or negative timeout.
    require(timeout > 0)
    do {
        val updatedLength = length()
        Log.d(TAG, "Wait: current = $currentLength, updated = $updatedLength; $absolutePath")
        // The write counts as finished when the length is unchanged across one 500 ms interval.
        // Two equal readings of zero or less mean the file is missing or empty.
        if (updatedLength == currentLength) {
            if (updatedLength <= 0) {
                throw FileNotFoundException("File $absolutePath does not exist!")
            } else {
                Log.d(TAG, "Completed = $absolutePath")
                return
            }
        }
        delay(constantTimeout)
        currentLength = updatedLength
        attempt++
    } while (attempt < maxAttempts)
    // Reached only when the length kept changing on every attempt.
    throw TimeoutException("Timeout! File = $absolutePath should have been completed!")
}

/**
 * Method looks like [waitAccess] but returns null instead of throwing an exception.
 */
suspend fun File.waitAccessOrNull(timeout: Long): File? {
    // Only timeout and not-found become null. A non-positive timeout and coroutine cancellation
    // still propagate.
    try {
        waitAccess(timeout)
        return this
    } catch (e: TimeoutException) {
        Log.w(TAG, "Timeout while waiting for access to file = $absolutePath")
    } catch (e: FileNotFoundException) {
        // drop
    }
    return null
}
