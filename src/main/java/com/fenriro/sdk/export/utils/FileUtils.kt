package com.fenriro.sdk.export.utils

import android.net.Uri
import androidx.core.net.toFile
import java.io.File

object FileUtils {

    /**
     * Copies the file of [uri] to [file] and returns the copy's uri.
     */
    fun saveFile(uri: Uri, file: File): Uri {
        uri.toFile().copyTo(file, overwrite = true)
        return Uri.fromFile(file)
    }

    fun writeStringToFile(file: File, text: String): Uri {
        file.writeText(text)
        return Uri.fromFile(file)
    }
}
