/*
 * Declares a voice recorder contract: prepare with an error listener, recording capped by a
 * maximum duration with a callback, stop, release, plus recorded data and audio format.
 */
package com.fenriro.sdk.veui.data

import java.io.File

interface VoiceRecorder {
    val channels: Int
    val isRecordingInProgress: Boolean
    val recordedBytesArray: ByteArray
    val recordingFile: File
    val sampleRate: Int

    fun prepare(errorListener: VoiceRecorderErrorListener)

    fun startRecording(maxDurationMs: Long, doOnMaxDurationReached: () -> Unit)

    fun stopRecording()

    fun release()
}
