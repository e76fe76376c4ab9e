/*
 * A slideshow item, either an in-memory bitmap or a Uri, each shown for durationMs.
 */
package com.fenriro.sdk.ve.slideshow

import android.graphics.Bitmap
import android.net.Uri

sealed class SlideShowSource {
    data class Picture(val source: Bitmap, val durationMs: Long) : SlideShowSource()

    data class File(val source: Uri, val durationMs: Long) : SlideShowSource()
}
