/*
 * Captures microphone audio as raw PCM bytes into an in-memory array, with a cut-off at a maximum
 * duration. prepare must run first: it sizes the read chunk from RecordingParams and the platform
 * minimum buffer, then builds the AudioRecord that startRecording, stopRecording and release use.
 * startRecording clears the array, arms a frame marker for the duration limit and launches a loop
 * on Dispatchers.Default that reads chunks and appends them under a lock on this object. When the
 * marker fires, recording stops, the array is trimmed to the limit and the caller's callback runs;
 * start and read failures go to the error listener.
 */
package com.fenriro.sdk.veui.ui.voicerecording

import android.media.AudioRecord
import android.media.MediaRecorder
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.media.MediaFileNameHelper
import com.fenriro.sdk.core.media.RecordingParams
import com.fenriro.sdk.veui.data.VoiceRecorder
import com.fenriro.sdk.veui.data.VoiceRecorderErrorListener
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AndroidMediaVoiceRecorder(
    private val mediaFileNameHelper: MediaFileNameHelper,
    private val draftManager: DraftManager,
) : VoiceRecorder, CoroutineScope {

    companion object {
        /**
         * The Audio Source.
         */
        private const val AUDIO_SOURCE = MediaRecorder.AudioSource.MIC
        private const val TIMER_INTERVAL_MS = 120L
    }

    /**
     * The context carries no Job, so launched coroutines have no parent; only the stored job field
     * cancels the read loop.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    private var errorListener: VoiceRecorderErrorListener? = null
    /**
     * Replaced by a new array on every append and never changed in place; during recording it is
     * read and written under the lock on this object.
     */
    override var recordedBytesArray = byteArrayOf()
        private set
    private var bufSize: Int = 0

    /**
     * Recomputed on each access, so the name helper is called again every time this property is
     * read.
     */
    override val recordingFile: File
        get() = File(draftManager.getStorageProvider().sessionDir, mediaFileNameHelper.generateVoiceRecordName())

    override fun prepare(errorListener: VoiceRecorderErrorListener) {
        this.errorListener = errorListener
        val audioRecord: AudioRecord

        val timerInterval =
            RecordingParams.getAudioSampleRate() * TimeUnit.MILLISECONDS.toSeconds(TIMER_INTERVAL_MS).toInt()
        var minInternalBufSize =
            RecordingParams.getAudioSampleSize() * 2 * timerInterval * RecordingParams.getChannelCount()
        val minSdkBufSize = AudioRecord.getMinBufferSize(
            RecordingParams.getAudioSampleRate(),
            RecordingParams.getChannelConfig(),
            RecordingParams.getAudioFormatEncoding()
        )

        var partSize = timerInterval
        // If the computed size is below what the platform demands, the platform minimum is used
        // and partSize is derived back from it; e.g. a minimum of 3840 bytes with sample size 2
        // and one channel gives partSize 3840 / (2*2*1) = 960.
        if (minInternalBufSize < minSdkBufSize) {
            partSize = minSdkBufSize / (RecordingParams.getAudioSampleSize() * 2 * RecordingParams.getChannelCount())
            minInternalBufSize = minSdkBufSize
        }

        audioRecord = AudioRecord(
            AUDIO_SOURCE,
            RecordingParams.getAudioSampleRate(),
            RecordingParams.getChannelConfig(),
            RecordingParams.getAudioFormatEncoding(),
            minInternalBufSize
        )

        // The failure is only reported; the instance is still stored below, and startRecording's
        // catch turns a start on it into another listener call.
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            this.errorListener?.onError(
                RuntimeException("AudioRecord Initialization failed: ${audioRecord.state}")
            )
        }

        // Read chunk size in bytes; with the example above it is 960 * 2 * 1 = 1920, half the
        // platform minimum buffer.
        bufSize = partSize * RecordingParams.getAudioSampleSize() * RecordingParams.getChannelCount()
        this.audioRecord = audioRecord
    }

    override fun startRecording(maxDurationMs: Long, doOnMaxDurationReached: () -> Unit) {
        // Cancelling the old loop and clearing the array under the lock keeps a previous session's
        // bytes out of this one.
        synchronized(this) {
            job?.cancel()
            recordedBytesArray = byteArrayOf()
        }

        try {
            audioRecord?.let { audioRecord ->
                val finishMarker =
                    (maxDurationMs * RecordingParams.getOneMilliSizeBytes()).toInt() / RecordingParams.getAudioSampleSize()

                // The marker is in frames: the duration becomes bytes, is cut to Int, then divided
                // by the sample size; e.g. 1000 ms at 32 bytes per millisecond with sample size 2
                // gives 16000.
                audioRecord.notificationMarkerPosition = finishMarker
                audioRecord.setRecordPositionUpdateListener(
                    object : AudioRecord.OnRecordPositionUpdateListener {
                        override fun onMarkerReached(recorder: AudioRecord) {
                            // Cancels the read loop first so no chunk is appended after the trim
                            // below.
                            stopRecording()

                            synchronized(this@AndroidMediaVoiceRecorder) {
                                // skip audio samples recorded after the end marker
                                val sampleOffset = RecordingParams.getAudioFormatBytes() * RecordingParams.getChannelCount()
                                // The loop reads whole chunks, so frames past the marker may
                                // already be stored; capping at the array size keeps sliceArray in
                                // range.
                                val endOffset = minOf(
                                    finishMarker * sampleOffset,
                                    recordedBytesArray.size
                                )
                                recordedBytesArray = recordedBytesArray.sliceArray(0 until endOffset)
                            }

                            doOnMaxDurationReached.invoke()
                        }

                        override fun onPeriodicNotification(recorder: AudioRecord) = Unit
                    }
                )

                audioRecord.startRecording()
            }
        } catch (e: RuntimeException) {
            // Covers start failures such as a recorder that never initialized; the read loop below
            // is launched regardless.
            errorListener?.onError(e)
        }

        job = launch {
            while (isActive) {
                val tempBuf = ByteArray(bufSize)
                // A missing recorder yields 0, so nothing is appended for that pass.
                val readSize = audioRecord?.read(tempBuf, 0, bufSize) ?: 0
                // Negative values are AudioRecord error codes; each ends the loop after one
                // report.
                if (readSize < 0) {
                    errorListener?.onError(
                        RuntimeException("AudioRecord exception: ${getReadableError(readSize)}")
                    )
                    break
                }
                synchronized(this@AndroidMediaVoiceRecorder) {
                    // Checking isActive inside the lock drops a chunk read after cancellation, for
                    // example after the marker handler has trimmed the array.
                    if (isActive) recordedBytesArray += tempBuf.copyOf(readSize)
                }
            }
        }
    }

    override fun stopRecording() {
        // Cancelling before stop keeps the loop from appending more chunks; stop throws on an
        // uninitialized recorder, which is reported instead.
        job?.cancel()
        try {
            audioRecord?.stop()
        } catch (e: RuntimeException) {
            errorListener?.onError(e)
        }
    }

    /**
     * Leaves recordedBytesArray in place; since audioRecord becomes null, prepare must run again
     * before another recording.
     */
    override fun release() {
        job?.cancel()
        audioRecord?.release()
        audioRecord = null
        errorListener = null
    }

    private var audioRecord: AudioRecord? = null
    private var job: Job? = null

    /**
     * False when prepare has not run or release has cleared the recorder.
     */
    override val isRecordingInProgress: Boolean
        get() = audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING

    override val channels: Int
        get() = RecordingParams.getChannelCount()

    override val sampleRate: Int
        get() = RecordingParams.getAudioSampleRate()

    /**
     * Maps the negative read codes to their constant names for the error message.
     */
    private fun getReadableError(code: Int) = when (code) {
        AudioRecord.ERROR_BAD_VALUE -> "AudioRecord.ERROR_BAD_VALUE"
        AudioRecord.ERROR_DEAD_OBJECT -> "AudioRecord.ERROR_DEAD_OBJECT"
        AudioRecord.ERROR_INVALID_OPERATION -> "AudioRecord.ERROR_INVALID_OPERATION"
        AudioRecord.ERROR -> "AudioRecord.ERROR"
        else -> "Unknown error"
    }
}
