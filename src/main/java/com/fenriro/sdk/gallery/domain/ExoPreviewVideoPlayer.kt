/*
 * Wraps an ExoPlayer for looping preview playback onto a SurfaceHolder. Callers prepare it with a
 * surface, a content Uri and a first-frame callback, then call play and pause, and finally
 * release, after which the player can no longer be used.
 */
package com.fenriro.sdk.gallery.domain

import android.content.Context
import android.net.Uri
import android.view.SurfaceHolder
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

internal class ExoPreviewVideoPlayer(context: Context) : PreviewVideoPlayer {

    private val exoPlayer = ExoPlayer.Builder(context).build()

    override fun prepare(surfaceHolder: SurfaceHolder, uri: Uri, onFirstFrameReceived: () -> Unit) {
        exoPlayer.addListener(
            object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    onFirstFrameReceived()
                }
            }
        )

        exoPlayer.setVideoSurfaceHolder(surfaceHolder)
        exoPlayer.prepare()
        exoPlayer.setMediaItem(
            MediaItem.Builder()
                .setUri(uri)
                .build()
        )
    }

    override fun play() {
        // Each play restarts from the beginning and loops the whole item until paused.
        exoPlayer.seekTo(0)
        exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
        exoPlayer.play()
    }

    override fun pause() {
        exoPlayer.pause()
    }

    override fun release() {
        exoPlayer.stop()
        exoPlayer.release()
    }
}
