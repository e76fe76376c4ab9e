package com.fenriro.sdk.core.ext

import android.content.res.AssetManager
import java.io.File
import java.io.IOException

/**
 * Copies the asset at [assetPath] to [destFile], replacing it.
 */
@Throws(IOException::class)
fun AssetManager.copyFile(assetPath: String, destFile: File) {
    open(assetPath).use { input ->
        destFile.outputStream().use { output -> input.copyTo(output) }
    }
}
