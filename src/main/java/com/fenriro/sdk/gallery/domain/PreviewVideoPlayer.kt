package com.fenriro.sdk.gallery.domain

import android.net.Uri
import android.view.SurfaceHolder

/**
 * Plays a gallery video on a surface for the preview screen.
 */
internal interface PreviewVideoPlayer {
    fun prepare(surfaceHolder: SurfaceHolder, uri: Uri, onFirstFrameReceived: () -> Unit)
    fun play()
    fun pause()
    fun release()
}
