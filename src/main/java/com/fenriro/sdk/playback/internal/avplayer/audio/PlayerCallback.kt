package com.fenriro.sdk.playback.internal.avplayer.audio

import com.fenriro.sdk.core.domain.Rational
import com.fenriro.sdk.core.media.AudioSamplesHolder
import java.util.concurrent.CountDownLatch

/**
 * How [PlayerInternal] hands its mixed audio on and learns the video's position.
 */
internal interface PlayerCallback {

    fun onNewFrame(frame: AudioSamplesHolder)

    /**
     * The frames handed on before are to be dropped; [latch] counts down once they are.
     */
    fun onPreviousFramesCleared(latch: CountDownLatch)

    fun onReleased()

    /**
     * The timeline position, in seconds, to play the music from; -1 when cancelled.
     */
    fun provideNextTimestamp(): Rational

    fun cancelNextTimestampRetrieving()

    fun provideLastPlayedTimestamp(): Rational?
}
