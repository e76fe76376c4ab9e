package com.fenriro.sdk.playback.internal.avplayer.sync

import com.fenriro.sdk.playback.PlayerState

/**
 * The video side of [AVPlayerSync]: when to draw, skip or wait for a frame.
 */
internal interface AVVideoPlayerSync {

    fun setVideoState(state: PlayerState)

    fun resetVideo()

    fun onRestarted()

    fun shouldSkipVideoFrame(timestampUs: Long): Boolean

    fun onVideoFrameSkipped()

    /**
     * Returns the time to schedule the next frame at.
     */
    fun onVideoFrameProcessed(nextTimestampUs: Long): Long

    /**
     * Returns the microseconds spent waiting for the music.
     */
    fun onVideoFrameDrawPending(window: Int, positionInWindowMs: Long): Long

    fun onVideoFrameDrawProcessed()
}
