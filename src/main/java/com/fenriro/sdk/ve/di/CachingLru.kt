package com.fenriro.sdk.ve.di

import android.content.Context
import java.io.File

/** The directory of the editor's least-recently-used file caches, under the app's cache dir. */
internal class CachingLruManager(val dir: File)

internal object CachingLru {
    fun createManager(context: Context) = CachingLruManager(File(context.cacheDir, "lru"))
}
