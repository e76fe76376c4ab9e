package com.fenriro.sdk.playback.internal.avplayer.audio

import java.nio.ByteBuffer

/**
 * Where the player's PCM audio (in the format of RecordingParams) goes.
 */
internal interface AVPlayerAudioOutput {

    var isPlaying: Boolean

    /**
     * Writes what the output takes now of [buffer]'s remaining bytes, without blocking.
     */
    fun write(buffer: ByteBuffer)

    val canWriteMore: Boolean

    /**
     * Frames played since the last flush, or -1 when unknown.
     */
    val playbackPositionFrames: Long

    fun flush()

    fun release()
}
