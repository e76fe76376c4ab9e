package com.fenriro.sdk.core

import android.webkit.MimeTypeMap

/**
 * The kinds of media that the SDK takes in, told apart by MIME type.
 */
enum class SupportedMediaResourceType(private val mimePrefix: String) {
    PICTURE("image/"),
    VIDEO("video/"),
    AUDIO("audio/");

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
