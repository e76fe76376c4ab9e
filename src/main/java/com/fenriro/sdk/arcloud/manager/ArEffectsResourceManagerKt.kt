package com.fenriro.sdk.arcloud.manager

import android.content.res.AssetManager
import android.util.Log

import java.io.IOException

/**
 * Returns false for a missing path, a file, or an empty folder, because listing a file yields an
 * empty array.
 */
internal fun AssetManager.isDirectory(path: String): Boolean = try {
    // Try to list by specific path and check folder emptiness
    list(path)?.isNotEmpty() == true
} catch (e: IOException) {
    Log.w("ArResourceManager", e)
    false
}
