/*
 * Opens a content uri read-only, logging a missing file or denied permission and returning null
 * instead of throwing.
 */
package com.fenriro.sdk.core.ext

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileNotFoundException

/**
 * Opens [uri] for reading; null when it can't be opened.
 */
fun Context.obtainReadFileDescriptor(uri: Uri): ParcelFileDescriptor? = try {
    // A null from the resolver itself also passes through.
    contentResolver.openFileDescriptor(uri, "r")
} catch (e: FileNotFoundException) {
    Log.w("CoreContextFileEx", "Cannot open $uri", e)
    null
} catch (e: SecurityException) {
    Log.w("CoreContextFileEx", "Cannot open $uri", e)
    null
}
