/*
 * Thin ViewModel that forwards the preview screen's video calls to the PreviewVideoPlayer and
 * marks the shared preview as finished in the PreviewHandler.
 */
package com.fenriro.sdk.gallery.ui.preview

import android.net.Uri
import android.view.SurfaceHolder
import androidx.lifecycle.ViewModel
import com.fenriro.sdk.gallery.domain.PreviewVideoPlayer

internal class PreviewViewModel(
    private val videoPlayer: PreviewVideoPlayer,
    private val previewHandler: PreviewHandler
) : ViewModel() {

    /**
     * onFirstFrameReceived is passed on unchanged; the player decides when it runs.
     */
    fun prepareVideo(surfaceHolder: SurfaceHolder, uri: Uri, onFirstFrameReceived: () -> Unit) =
        videoPlayer.prepare(surfaceHolder, uri, onFirstFrameReceived)

    fun playVideo() = videoPlayer.play()

    fun pauseVideo() = videoPlayer.pause()

    fun releaseVideo() = videoPlayer.release()

    fun finishPreview() = previewHandler.finishPreview()
}
