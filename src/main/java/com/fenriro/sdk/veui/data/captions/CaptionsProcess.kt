/*
 * Runs captions generation for an editor session. It prepares audio from the selected video
 * ranges, uploads it once per language and caches the returned location, then transcribes that
 * location into timed caption entries. Upload and transcribe progress live in two state flows.
 * statusFlow combines them into a CaptionsProcessStatus stream, and its lambda also has side
 * effects: it starts transcription, restarts on NotFound and stops the animated progress. upload
 * must be called before stop or transcribe can work, because it sets the scope, language and
 * ranges.
 */
package com.fenriro.sdk.veui.data.captions

import android.os.SystemClock
import android.util.Log
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.captions.CaptionsData
import com.fenriro.sdk.veui.captions.CaptionsLanguage
import com.fenriro.sdk.veui.captions.CaptionsProcessStatus
import com.fenriro.sdk.veui.data.EditorSessionHelper
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

class CaptionsProcess(
    private val sessionHelper: EditorSessionHelper,
    val captionsProcessor: CaptionsProcessor,
    private val progressIncrementDelay: Long = DEFAULT_PROGRESS_INCREMENT_DELAY_MS,
    private val restartTranscribeDelay: Long = DEFAULT_RESTART_DELAY_MS
) {
    private companion object {
        private const val LOG_TAG = "CaptionsProcessor"

        /**
         * Real delays: the progress step unit and the pause before re-requesting a transcription
         * that returned no content.
         */
        private const val DEFAULT_PROGRESS_INCREMENT_DELAY_MS = 200L
        private const val DEFAULT_RESTART_DELAY_MS = 3000L
        /**
         * These two are not waited on here; they are passed as the timeout value inside
         * CaptionsProcessStatus.InProgress.
         */
        private const val RESTART_TRANSCRIBE_NO_CONTENT_DELAY_MS = 1000
        private const val RESTART_TRANSCRIBE_NOT_FOUND_DELAY_MS = 2000
    }

    sealed class UploadState {
        object Default : UploadState() {
            override fun toString(): String = "UploadState.Default"
        }
        object Canceled : UploadState() {
            override fun toString(): String = "UploadState.Canceled"
        }
        object InProgress : UploadState() {
            override fun toString(): String = "UploadState.InProgress"
        }
        object Failure : UploadState() {
            override fun toString(): String = "UploadState.Failure"
        }
        /**
         * Only this state lets statusFlow look at the transcribe state; location is the value
         * returned by captionsProcessor.upload.
         */
        data class Success(val location: String) : UploadState() {
            override fun toString(): String = "UploadState.Success($location)"
        }
    }

    sealed class TranscribeState {
        object Default : TranscribeState() {
            override fun toString(): String = "TranscribeState.Default"
        }
        object NotFound : TranscribeState() {
            override fun toString(): String = "TranscribeState.NotFound"
        }
        /**
         * [noContent] is true when the previous request returned no content and transcribing is requested again
         */
        data class Requested(val noContent: Boolean = false) : TranscribeState() {
            override fun toString(): String = "TranscribeState.Requested"
        }
        object InProgress : TranscribeState() {
            override fun toString(): String = "TranscribeState.InProgress"
        }
        object Failure : TranscribeState() {
            override fun toString(): String = "TranscribeState.Failure"
        }
        /**
         * An empty resultList is reported as NoSpeechRecognized, not as Success.
         */
        data class Success(val resultList: List<CaptionResultsParser.Result>) : TranscribeState() {
            override fun toString(): String = "TranscribeState.Success"
        }
    }

    /**
     * Null means no animation, which isAnimatedProgressCancelled treats as cancelled, so NoContent
     * retries stop.
     */
    private var animatedProgressJob: Job? = null
    val animatedProgressFlow = MutableStateFlow(0)

    /**
     * Reset on each upload and incremented per transcribe call; it is only read in log output.
     */
    private var counterTranscribeRequests = 0

    private val uploadFlow = MutableStateFlow<UploadState>(UploadState.Default)
    private val transcribeFlow = MutableStateFlow<TranscribeState>(TranscribeState.Default)

    /**
     * Upload state takes priority: every state except Success maps straight to a status. The
     * transcribe state only matters after the upload succeeded. Statuses are computed, and side
     * effects run, only while this flow is collected.
     */
    val statusFlow = combine(uploadFlow, transcribeFlow) { uploadState, transcribeState ->
        Log.d(LOG_TAG, """---> States received 
                    upload = $uploadState,
                    transcribe = $transcribeState
        """.trimMargin())
        val result: CaptionsProcessStatus? = when (uploadState) {
            is UploadState.Default -> CaptionsProcessStatus.Default
            is UploadState.Failure -> {
                // A failed upload forgets the cached location, so the next upload for this
                // language goes to the server again.
                removeCachedLocation()
                stopProgress()
                CaptionsProcessStatus.NoSpeechRecognized
            }
            is UploadState.InProgress -> CaptionsProcessStatus.InProgress()
            is UploadState.Canceled -> CaptionsProcessStatus.Canceled
            is UploadState.Success -> null
        }

        if (result != null) {
            Log.d(LOG_TAG, "Send state --> $result")
            return@combine result
        }

        // Here uploadState is always Success, because every other case returned above.
        when (uploadState) {
            is UploadState.Success -> when (transcribeState) {
                is TranscribeState.Requested -> {
                    // handleTranscribeAsync is called directly, so this lambda stays suspended
                    // until that transcription call returns.
                    handleTranscribeAsync(uploadState.location)
                    val timeoutValue =
                        if (transcribeState.noContent) RESTART_TRANSCRIBE_NO_CONTENT_DELAY_MS else null
                    CaptionsProcessStatus.InProgress(timeoutValue)
                }
                is TranscribeState.Failure -> {
                    removeCachedLocation()
                    stopProgress()
                    CaptionsProcessStatus.NoSpeechRecognized
                }
                is TranscribeState.Success -> {
                    stopProgress()
                    Log.d(
                        LOG_TAG, """Captions processing finished:
                        | total time = ${SystemClock.elapsedRealtime() - totalTimeMs} ms""".trimMargin()
                    )

                    if (transcribeState.resultList.isEmpty()) {
                        CaptionsProcessStatus.NoSpeechRecognized
                    } else {
                        CaptionsProcessStatus.Success(
                            transcribeState.resultList.map {
                                // Each entry gets a fresh random UUID every time this branch runs.
                                CaptionsData(UUID.randomUUID(), it.startMs, it.endMs, it.text)
                            }
                        )
                    }
                }
                is TranscribeState.NotFound -> {
                    // Transcribe could not find a result for location -> restart it.
                    restart()
                    CaptionsProcessStatus.InProgress(RESTART_TRANSCRIBE_NOT_FOUND_DELAY_MS)
                }
                else -> CaptionsProcessStatus.InProgress()
            }
            else -> null
        }?.also {
            Log.d(LOG_TAG, "Send state1 --> $it")
        }
    }.distinctUntilChanged()

    // Cache uploaded files by language
    private val locationsCache = mutableMapOf<CaptionsLanguage, String>()

    /**
     * Set by upload; stop and restart read these, so calling either before upload throws an
     * uninitialized-property exception.
     */
    private lateinit var prepareCoroutineScope: CoroutineScope
    private lateinit var selectedLanguage: CaptionsLanguage
    private lateinit var selectedVideoRanges: List<VideoRecordRange>
    private var uploadJob: Job? = null
    /**
     * Start time for the total-time log; -1 after stop.
     */
    private var totalTimeMs = -1L

    val isCanceled: Boolean
        get() = uploadFlow.value is UploadState.Canceled

    internal val isAnimatedProgressCancelled: Boolean
        get() = animatedProgressJob?.isCancelled ?: true

    fun upload(
        coroutineScope: CoroutineScope,
        language: CaptionsLanguage,
        videoRanges: List<VideoRecordRange>
    ) {
        Log.d(LOG_TAG, "Upload audio by language = $language")
        totalTimeMs = SystemClock.elapsedRealtime()
        prepareCoroutineScope = coroutineScope

        // New ranges invalidate the cached locations for every language and any earlier
        // transcription. A change of language only resets the transcription and keeps the cache,
        // which is keyed by language.
        if (this::selectedVideoRanges.isInitialized && selectedVideoRanges != videoRanges) {
            transcribeFlow.tryEmit(TranscribeState.Default)
            locationsCache.clear()
        }
        selectedVideoRanges = videoRanges

        if (this::selectedLanguage.isInitialized && selectedLanguage != language) {
            transcribeFlow.tryEmit(TranscribeState.Default)
        }
        selectedLanguage = language
        uploadFlow.tryEmit(UploadState.InProgress)

        counterTranscribeRequests = 0

        // Start upload audio file and get response with location where it's stored
        uploadJob = coroutineScope.launch {
            handleUploadAsync()
        }
    }

    /**
     * A completed run is reset to Default so it can start again. A run still in upload or
     * transcription is marked Canceled, which statusFlow reports as Canceled.
     */
    fun stop() {
        totalTimeMs = -1L

        when (val value = transcribeFlow.value) {
            is TranscribeState.Success -> {
                // reset flow to restart processing
                Log.d(LOG_TAG, "Stop processing: processing was completed -> reset")
                uploadFlow.tryEmit(UploadState.Default)
            }
            is TranscribeState.Default -> {
                Log.d(LOG_TAG, "Stop processing: not started")
            }
            else -> {
                Log.d(LOG_TAG, "Stop processing: cancel")
                // cancel upload and processing
                uploadFlow.tryEmit(UploadState.Canceled)
            }
        }
        transcribeFlow.tryEmit(TranscribeState.Default)
        // Cancels only the upload coroutine. A transcription running inside the statusFlow
        // collector is not reached by this cancel.
        uploadJob?.cancel()
        prepareCoroutineScope.launch {
            stopProgress()
        }
    }

    fun transcribe(coroutineScope: CoroutineScope) {
        Log.d(LOG_TAG, "Request transcribe")

        // Cancels any earlier animation first, so only one job writes animatedProgressFlow.
        animatedProgressJob?.cancel()
        animatedProgressJob = coroutineScope.launch {
            startProgressAsync()
        }

        transcribeFlow.tryEmit(TranscribeState.Requested())
    }

    private suspend fun startProgressAsync() = withContext(Dispatchers.IO) {
        // The animation counts 1 to 99 and never emits 100. With the default 200 ms unit, steps
        // 1–49 take 200 ms each (9.8 s), 50–79 take 400 ms (12 s), 80–89 take 1 s (10 s) and 90–99
        // take 2 s (20 s), about 51.8 s in all.
        for (i in 1 until 100) {
            Log.d(LOG_TAG, "Animated progress = $i")
            delay(
                when {
                    i < 50 -> 1L
                    i < 80 -> 2L
                    i < 90 -> 5L
                    else -> 10L
                } * progressIncrementDelay
            )
            if (isActive) {
                animatedProgressFlow.emit(i)
            }
        }
    }

    private suspend fun stopProgress() {
        Log.d(LOG_TAG, "Stop animated progress")
        animatedProgressJob?.cancel()
        animatedProgressJob = null
    }

    private suspend fun handleUploadAsync() {
        Log.d(LOG_TAG, "Handle upload captions by language = $selectedLanguage")
        withContext(Dispatchers.IO) {
            // A NoAudioException is treated the same as prepareAudioFile returning false, so both
            // end in UploadState.Failure.
            val isPreparedSuccessfully = try {
                // Prepare audio file to upload
                captionsProcessor.prepareAudioFile(
                    sessionHelper.moviesStorage,
                    selectedVideoRanges
                )
            } catch (e: CaptionsProcessor.NoAudioException) {
                Log.w(LOG_TAG, "Cannot prepare audio: video has no audio")
                false
            }
            if (!isPreparedSuccessfully) {
                Log.w(LOG_TAG, "Cannot upload captions: audio file is not prepared")
                uploadFlow.emit(UploadState.Failure)
                return@withContext
            }

            Log.d(LOG_TAG, "Start uploading audio file")
            uploadFlow.emit(UploadState.InProgress)

            // use cached location for selected language
            var existLocation: String? = locationsCache[selectedLanguage]
            // A blank cached value counts as missing and triggers a fresh upload.
            if (existLocation.isNullOrBlank()) {
                existLocation = captionsProcessor.upload(selectedLanguage)
                Log.d(LOG_TAG, "Audio file is uploaded. Received location = $existLocation")
            } else {
                Log.d(LOG_TAG, "Use cached location = $existLocation")
            }

            // A null location from the processor becomes Failure; a non-null one is cached for
            // this language and reported.
            existLocation?.let {
                locationsCache[selectedLanguage] = it
                uploadFlow.emit(UploadState.Success(it))
            } ?: uploadFlow.emit(UploadState.Failure)
        }
    }

    private fun removeCachedLocation() {
        if (this::selectedLanguage.isInitialized) {
            locationsCache.remove(selectedLanguage)
        }
    }

    /**
     * Returns null when this language has no cached location, for example after a failure or
     * restart removed it or after new ranges cleared the cache.
     */
    internal fun getLocation(language: CaptionsLanguage): String? {
        return locationsCache[language]
    }

    private suspend fun handleTranscribeAsync(location: String) = withContext(Dispatchers.IO) {
        counterTranscribeRequests++

        Log.d(LOG_TAG, "Transcribe by location = $location")
        transcribeFlow.emit(TranscribeState.InProgress)
        // Every result is turned into a transcribe state, and statusFlow reacts to that state.
        // NoContent loops back as Requested(true), which triggers another call with the same
        // location.
        when (val result = captionsProcessor.transcribe(location)) {
            is CaptionsProcessor.TranscribeResult.Success -> {
                transcribeFlow.emit(TranscribeState.Success(result.resultList))
            }
            is CaptionsProcessor.TranscribeResult.Failure -> {
                transcribeFlow.emit(TranscribeState.Failure)
            }
            is CaptionsProcessor.TranscribeResult.NotFound -> {
                Log.w(LOG_TAG, "Server could not find transcribed result by location. Restart!")
                transcribeFlow.emit(TranscribeState.NotFound)
            }
            is CaptionsProcessor.TranscribeResult.NoContent -> {
                Log.d(
                    LOG_TAG,
                    "No transcribed results by location = $location, attempt = $counterTranscribeRequests!"
                )
                // After the pause, a retry is requested only while the progress animation is still
                // running. Once stopProgress has cleared the job, the retries end.
                delay(restartTranscribeDelay)
                if (!isAnimatedProgressCancelled) {
                    // restart transcribe work by location
                    transcribeFlow.emit(TranscribeState.Requested(true))
                }
            }
        }
    }

    /**
     * Drops the cached location so upload sends the audio again. Requested is set first, so when
     * the new upload succeeds, statusFlow starts transcription with the new location. The language
     * and ranges are unchanged, so upload does not reset the transcribe state.
     */
    private fun restart() {
        Log.d(LOG_TAG, "Restart caption processing")
        removeCachedLocation()

        uploadFlow.tryEmit(UploadState.InProgress)
        transcribeFlow.tryEmit(TranscribeState.Requested())

        upload(prepareCoroutineScope, selectedLanguage, selectedVideoRanges)
    }
}
