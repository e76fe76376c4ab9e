package com.fenriro.sdk.core.data

import android.os.Build
import android.os.FileObserver
import java.io.File

/**
 * Builds a [FileObserver] of [dir] for the events in [mask]; [callback] gets each event and the
 * path relative to [dir]. Watching starts with startWatching().
 */
object FileObserverFactory {
    fun createInstance(dir: File, mask: Int, callback: (event: Int, path: String?) -> Unit): FileObserver =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            object : FileObserver(dir, mask) {
                override fun onEvent(event: Int, path: String?) = callback(event, path)
            }
        } else {
            @Suppress("DEPRECATION")
            object : FileObserver(dir.absolutePath, mask) {
                override fun onEvent(event: Int, path: String?) = callback(event, path)
            }
        }
}
