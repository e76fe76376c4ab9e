package com.fenriro.sdk.playback.internal.avplayer.sync

import com.fenriro.sdk.core.domain.Rational

/**
 * The music side of [AVPlayerSync].
 */
interface AVMusicPlayerSync {

    /**
     * Blocks until the video has a position and returns it in seconds, or -1 when cancelled.
     */
    fun retrieveNextTimestamp(): Rational

    fun onRetrieveNextTimestampCanceled()

    /**
     * The music has played up to [timestampSec]; waits while it is ahead of the video, pausing
     * the output through [playbackController].
     */
    fun onAudioFrameProcessed(timestampSec: Rational, playbackController: (isPlaying: Boolean) -> Unit)

    fun onAudioFrameProcessedCanceled()

    fun resetAudio()
}
