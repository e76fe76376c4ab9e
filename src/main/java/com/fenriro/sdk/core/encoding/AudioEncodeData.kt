package com.fenriro.sdk.core.encoding

import android.net.Uri

/**
 * The audio sources of a recording. With a path in extraAudioSourceUri, the encoded audio is also
 * written on its own to that file.
 */
class AudioEncodeData(
    val sources: List<AudioEncodeSourceParams>,
    val extraAudioSourceUri: Uri
) {

    /**
     * No audio track is recorded.
     */
    val isEmpty: Boolean
        get() = sources.isEmpty()

    companion object {
        @JvmStatic
        val empty = AudioEncodeData(emptyList(), Uri.EMPTY)

        /**
         * One source that gets its samples through the recording's AudioDataSender.
         */
        @JvmStatic
        fun getSingleBufferSource(extraAudioSourceUri: Uri) =
            AudioEncodeData(listOf(AudioEncodeSourceParams.BufferAudio()), extraAudioSourceUri)
    }
}
