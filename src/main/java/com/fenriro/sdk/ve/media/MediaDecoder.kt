package com.fenriro.sdk.ve.media

/**
 * A decoder run by play() on the caller's thread until the source ends, it fails or a stop is
 * requested.
 */
interface MediaDecoder {
    fun requestStop()
    fun clear()
    fun seekTo(seekPositionUs: Long)
    fun releaseBuffer(bufferId: Int)
    fun play(): PlayResult

    enum class PlayResult {
        FINISHED,
        FAILED
    }
}
