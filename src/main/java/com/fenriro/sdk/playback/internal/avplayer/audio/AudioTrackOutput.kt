/*
 * Streams PCM to an AudioTrack without blocking and counts the bytes it accepted, so that callers
 * can tell whether the track's buffer has room.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.fenriro.sdk.core.media.RecordingParams
import java.nio.ByteBuffer

/**
 * Plays the audio through an [AudioTrack] in streaming mode.
 */
internal class AudioTrackOutput : AVPlayerAudioOutput {

    /**
     * Bytes per sample frame, used to turn the written byte count into frames.
     */
    private val frameBytes = RecordingParams.getChannelCount() * RecordingParams.getAudioFormatBytes()

    /**
     * The track buffer holds a quarter of a second of RecordingParams audio.
     */
    private val track = AudioTrack.Builder()
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
        )
        .setAudioFormat(
            AudioFormat.Builder()
                .setSampleRate(RecordingParams.getAudioSampleRate())
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .build()
        )
        .setBufferSizeInBytes(RecordingParams.getOneSecondsBytes() / 4)
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()

    private var written = 0L

    override var isPlaying: Boolean = false
        set(value) {
            field = value
            if (value) track.play() else track.pause()
        }

    override fun write(buffer: ByteBuffer) {
        // A non-blocking write may take fewer bytes than remain, and negative error codes are not
        // counted.
        val result = track.write(buffer, buffer.remaining(), AudioTrack.WRITE_NON_BLOCKING)
        if (result > 0) written += result
    }

    override val canWriteMore: Boolean
        get() = written / frameBytes - track.playbackHeadPosition < track.bufferSizeInFrames

    override val playbackPositionFrames: Long
        get() = track.playbackHeadPosition.toLong()

    override fun flush() {
        // AudioTrack flushes only when paused or stopped, so it is paused first and resumed if
        // still playing.
        track.pause()
        track.flush()
        written = 0L
        if (isPlaying) track.play()
    }

    override fun release() {
        track.release()
    }
}
