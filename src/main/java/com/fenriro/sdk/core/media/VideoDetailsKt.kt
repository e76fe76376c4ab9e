/*
 * Reports whether the source Uri can be opened for reading; the stream is closed straight away.
 */
@file:JvmName("VideoDetailsKt")

package com.fenriro.sdk.core.media

import android.content.Context
import android.util.Log

fun VideoDetails.isAvailable(context: Context): Boolean =
    try {
        // A null stream still counts as available; only an exception returns false.
        context.contentResolver.openInputStream(sourceUri)?.use { }
        true
    } catch (e: Exception) {
        Log.w("VideoDetails", "Uri is not available: $sourceUri")
        false
    }
