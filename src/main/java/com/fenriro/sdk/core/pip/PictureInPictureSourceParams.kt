/*
 * Pairs a source URI with a mutable playback volume, defaulting to 1.
 */
package com.fenriro.sdk.core.pip

import android.net.Uri

data class PictureInPictureSourceParams(
    val uri: Uri,
    var playbackVolume: Float = 1f
) {
    companion object {
        /**
         * Exposed to Java as a static field.
         */
        @JvmField
        val EMPTY = PictureInPictureSourceParams(uri = Uri.EMPTY)
    }
}
