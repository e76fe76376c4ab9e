/*
 * Plays a list of music sources by joining a PlayerInternal decoder to an AudioSink thread through
 * one callback object. Decoded frames go to the sink, clear requests flush it, and releasing the
 * player releases it. Timestamps are read from the shared sync object and from the sink's played
 * position. The sink must exist before the player starts, so it is built first. Its
 * buffer-released lambda reads player only when invoked, which happens after a frame from the
 * player has been handled.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import android.content.Context
import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.domain.Rational
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.media.AudioSamplesHolder
import com.fenriro.sdk.playback.internal.PlayerAudioFrameListener
import com.fenriro.sdk.playback.internal.avplayer.sync.AVMusicPlayerSync
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import java.util.UUID
import java.util.concurrent.CountDownLatch

/**
 * Plays music [AudioSource]s through [PlayerInternal] and [AudioSink].
 */
class AVPlayerMusic(
    context: Context,
    audioListener: PlayerAudioFrameListener?,
    sync: AVMusicPlayerSync,
    outputProvider: AVPlayerAudioOutputProvider
) {
    /**
     * After each frame is written out and released on the sink thread, this lambda calls
     * player.flush().
     */
    private val sink: AudioSink = AudioSink(sync, audioListener, { player.flush() }, outputProvider.provide()).also { it.start() }
    private val playerCallback = object : PlayerCallback {
        override fun onNewFrame(frame: AudioSamplesHolder) {
            sink.write(frame)
        }

        // sink.flush drops queued frames and cancels the frame being written. It counts down latch
        // only when its Flush event runs on the sink thread.
        override fun onPreviousFramesCleared(latch: CountDownLatch) {
            sink.flush(latch)
        }

        // Blocks until the sink thread has exited and its output is released.
        override fun onReleased() {
            sink.release()
        }

        override fun provideNextTimestamp(): Rational {
            return sync.retrieveNextTimestamp()
        }

        override fun cancelNextTimestampRetrieving() {
            sync.onRetrieveNextTimestampCanceled()
        }

        // Null until the output reports a non-negative frame position.
        override fun provideLastPlayedTimestamp(): Rational? = sink.lastPlayedTimestamp
    }
    private val player: PlayerInternal = PlayerInternal(context, playerCallback).also { it.start() }

    var audios: List<AudioSource>? = null
        set(value) {
            // Assigning an equal list does not prepare the player again. Null prepares it with an
            // empty list.
            if (field != value) {
                field = value
                player.prepare(value ?: emptyList())
            }
        }

    /**
     * Controls play/pause of the music playback.
     */
    var isPlaying: Boolean
        get() = sink.isPlaying
        set(value) {
            sink.isPlaying = value
        }

    /**
     * Suspends current thread until seek will be finished.
     */
    fun seekTo() {
        // await returns only after something counts this latch down once.
        val latch = CountDownLatch(1)
        player.seekTo(latch)
        latch.await()
    }

    /**
     * Sets speed effects applied to the audio sources.
     */
    fun setSpeedEffects(value: Iterable<SpeedTimedEffect>) {
        player.speedEffects = value
    }

    fun release() {
        player.release()
    }

    /**
     * Source for music playback
     */
    data class AudioSource(
        override val uuid: ParcelUuid,
        override val playUri: Uri,
        override val startOnSourceMs: Long,
        override val effectDurationMs: Long,
        override val startOnTimelineMs: Long,
        override val volume: Float,
        override val fadeEffect: FadeEffect,
        val isSpeedAffected: Boolean,
    ) : MusicEffect {

        /**
         * The source URI mirrors playUri.
         */
        override val sourceUri = playUri

        override val equalizerEffect: EqualizerEffect? = null

        /**
         * createFrom stores the source's normal-speed duration as effectDurationMs, so copying
         * through it keeps that value.
         */
        override val normalSpeedEffectDurationMs = effectDurationMs

        companion object {

            fun createFrom(source: MusicEffect) = AudioSource(
                source.uuid,
                source.playUri,
                source.startOnSourceMs,
                source.normalSpeedEffectDurationMs,
                source.startOnTimelineMs,
                source.volume,
                source.fadeEffect,
                isSpeedAffected = false
            )

            /**
             * Source that represents end of music track.
             */
            val END_SOURCE = AudioSource(
                ParcelUuid(UUID.randomUUID()),
                Uri.EMPTY,
                0L,
                1L,
                Int.MAX_VALUE.toLong(),
                1f,
                FadeEffect.EMPTY,
                false
            )
        }
    }
}
