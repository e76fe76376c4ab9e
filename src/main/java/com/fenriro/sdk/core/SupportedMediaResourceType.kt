package com.fenriro.sdk.core

import android.webkit.MimeTypeMap

/**
 * The kinds of media that the SDK takes in, told apart by MIME type; [supportedFormats] are the
 * MIME types of each kind that it reads.
 */
enum class SupportedMediaResourceType(private val mimePrefix: String, val supportedFormats: Set<String>) {
    PICTURE("image/", setOf("image/jpeg", "image/png", "image/webp", "image/bmp", "image/heic")),
    VIDEO("video/", setOf("video/mp4", "video/quicktime", "video/3gpp", "video/webm")),
    AUDIO("audio/", setOf("audio/mpeg", "audio/mp4", "audio/aac", "audio/wav", "audio/x-wav"));

    companion object {
        /** The type of a MIME type such as "video/mp4", or null for any other. */
        fun findTypeByMimeType(mimeType: String?): SupportedMediaResourceType? =
            values().firstOrNull { mimeType?.startsWith(it.mimePrefix, ignoreCase = true) == true }

        /** The type of a file path or name, by its extension. */
        fun findType(pathOrName: String): SupportedMediaResourceType? =
            findTypeByMimeType(
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(pathOrName.substringAfterLast('.').lowercase())
            )
    }
}
