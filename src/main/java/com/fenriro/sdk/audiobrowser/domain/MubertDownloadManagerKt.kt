/*
 * Copies the stream into the named file, replacing its contents, and closes both streams.
 */
@file:JvmName("MubertDownloadManagerKt")

package com.fenriro.sdk.audiobrowser.domain

import java.io.File
import java.io.InputStream

internal fun InputStream.saveToFile(file: String) = use { input ->
    File(file).outputStream().use { output ->
        input.copyTo(output)
    }
}
