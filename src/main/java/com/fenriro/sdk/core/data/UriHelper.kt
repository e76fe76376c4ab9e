package com.fenriro.sdk.core.data

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Makes the uris under which the SDK's own files are handed on.
 */
class UriHelper(private val context: Context) {
    fun toUri(file: File): Uri = Uri.fromFile(file)
}
