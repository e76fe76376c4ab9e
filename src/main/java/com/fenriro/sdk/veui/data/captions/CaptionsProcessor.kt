/*
 * Builds one m4a audio track from a list of video record ranges, uploads it through the loader and
 * turns the transcription response into parsed caption results. prepareAudioFile must run first,
 * because it fills videoRanges and audioFile, and upload reads them. transcribe takes the location
 * string that upload returns. With exactly one range, the audio is cut straight from its source.
 * Otherwise each range yields its own temporary track, with real audio or silence, and these
 * tracks are combined into one file and then deleted.
 */
package com.fenriro.sdk.veui.data.captions

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.fenriro.sdk.core.ext.getFilePath
import com.fenriro.sdk.core.ext.getTitle
import com.fenriro.sdk.core.ext.waitAccessOrNull
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.domain.isPipApplied
import com.fenriro.sdk.ve.domain.isSlideshow
import com.fenriro.sdk.ve.processing.FFmpegAudioProcessor
import com.fenriro.sdk.veui.captions.CaptionsLanguage
import java.io.File
import java.util.UUID

class CaptionsProcessor(
    private val context: Context,
    private val audioProcessor: FFmpegAudioProcessor,
    private val loader: CaptionsLoader,
    private val parser: CaptionResultsParser
) {

    class NoAudioException : IllegalStateException()

    companion object {
        private const val MAX_FILE_ACCESS_TIMEOUT = 5_000L
        /**
         * Serves both as the limit on distinct sourceUri values in validation and as the range
         * count that selects the single-source path in prepareAudioFile.
         */
        private const val MAX_UNIQUE_VIDEO_SOURCES = 1
        const val LOG_TAG = "CaptionsProcessor"
        const val CAPTION_FILE_PREFIX = "caption_"

        /**
         * Fixed parser settings passed unchanged to every parse call in transcribe.
         */
        private val PARAMS = CaptionResultsParser.Params(3000L, 1000L, 32)
    }

    /**
     * Shared by every extract, silence and combine call, so all temporary tracks and the combined
     * file use the same settings.
     */
    private val audioParams = FFmpegAudioProcessor.Params(64)
    /**
     * Holds the ranges the current audioFile was built from, and is compared by list equality
     * against the next request.
     */
    private val videoRanges = mutableListOf<VideoRecordRange>()
    private var audioFile: File? = null

    fun getCaptionsProcessingValidationType(
        list: List<VideoRecordRange>
    ): CaptionProcessingValidationType {
        // NOT_AVAILABLE wins over NO_SPEECH. For example, ranges from two different sourceUri
        // values give NOT_AVAILABLE even if PiP is applied. An empty list passes the distinct
        // check (0 is not above 1) and then throws from first().
        return when {
            list.distinctBy { it.sourceUri }.size > MAX_UNIQUE_VIDEO_SOURCES ||
                list.first().type.isSlideshow() -> CaptionProcessingValidationType.NOT_AVAILABLE

            list.isPipApplied() -> CaptionProcessingValidationType.NO_SPEECH

            else -> CaptionProcessingValidationType.AVAILABLE
        }
    }

    suspend fun prepareAudioFile(
        storage: File,
        newVideoRanges: List<VideoRecordRange>
    ): Boolean {
        val start = SystemClock.elapsedRealtime()
        // The newest caption_*.m4a in storage becomes the candidate, so a file left by an earlier
        // run can be reused.
        audioFile = findLastCreated(storage)
        Log.d(LOG_TAG, "Prepare audio. Previous = ${audioFile?.absolutePath}")
        // Reuse needs both the file on disk and ranges equal to the last prepared ones.
        if (audioFile?.exists() == true && videoRanges == newVideoRanges) {
            Log.d(LOG_TAG, "Audio exists")
            return true
        }

        videoRanges.clear()
        videoRanges.addAll(newVideoRanges)
        // Cleared before rebuilding, so if a build throws, upload sees null instead of a stale
        // file.
        audioFile = null
        // Any count other than one takes the combine path. Zero ranges produce no temporary
        // tracks, return null and make this method return false. Three ranges are extracted
        // separately and then combined.
        audioFile = if (videoRanges.size != MAX_UNIQUE_VIDEO_SOURCES) {
            prepareAudioMultipleSources(storage)
        } else {
            // Only this path throws when no audio results; the multi-source path reports failure
            // by returning false.
            prepareAudioSingleSource(storage) ?: throw NoAudioException()
        }
        Log.d(
            LOG_TAG,
            "Prepared audio file = ${audioFile?.absolutePath}, " +
                "time = ${SystemClock.elapsedRealtime() - start}"
        )
        return audioFile != null
    }

    suspend fun upload(language: CaptionsLanguage): String? {
        val file = audioFile
        if (file == null) {
            Log.w(LOG_TAG, "Cannot upload: file does not exist!")
            return null
        }
        // The file's own name, caption_<uuid>.m4a, is passed along as the upload name.
        return loader.upload(file, language, file.name)
    }

    suspend fun transcribe(location: String): TranscribeResult {
        // Only Success is parsed; the other loader outcomes map one-to-one onto TranscribeResult
        // cases.
        return when (val transcribed = loader.transcribe(location)) {
            is LoadCaptionsResult.Success -> {
                TranscribeResult.Success(resultList = parser.parse(transcribed.response, PARAMS))
            }

            LoadCaptionsResult.NotFound -> TranscribeResult.NotFound
            LoadCaptionsResult.NoContent -> TranscribeResult.NoContent
            is LoadCaptionsResult.Failure -> {
                Log.w(LOG_TAG, "Error while loading captions!", transcribed.error)
                TranscribeResult.Failure(transcribed.error)
            }
        }.also {
            Log.d(LOG_TAG, "Transcribed results = $it")
        }
    }

    private suspend fun prepareAudioSingleSource(storage: File): File? {
        // The caption_ prefix and m4a suffix let findLastCreated find this file on a later call.
        val target = File(storage, generateCaptionUploadFileName())
        val videoRange = videoRanges.first()
        val path = videoRange.sourceUri.getFilePath(context)
        if (path == null) {
            Log.w(LOG_TAG, "Cannot extract audio : video file path is not resolved")
            return null
        }

        val videoSource = File(path)
        Log.d(
            LOG_TAG,
            "Video source file = ${videoSource.absolutePath}, " +
                "exists = ${videoSource.exists()}, len = ${videoSource.length()}"
        )
        val task =
            audioProcessor.extract(target, videoSource.absolutePath, videoRange.toFFmpegRange(), audioParams)
        return if (!task) {
            Log.w(LOG_TAG, "Cannot extract audio from video = $path")
            null
        } else {
            // A successful extract can still leave no readable file within 5000 ms, and that case
            // is reported as a video with no audio.
            target.waitAccessOrNull(MAX_FILE_ACCESS_TIMEOUT).also { result ->
                if (result == null) {
                    Log.w(LOG_TAG, "Cannot extract audio from video = $path: video has no audio")
                }
            }
        }
    }

    private suspend fun prepareAudioMultipleSources(moviesStorage: File): File? {
        val filePaths = videoRanges.map { it.sourceUri }
        Log.d(LOG_TAG, "Prepare audio file by sources = $filePaths")
        // Each range gets its own temporary audio track; ranges without a resolvable file get silence
        val temporaryFiles = videoRanges.mapNotNull { videoRange: VideoRecordRange ->
            val audioName = "${videoRange.sourceUri.getTitle(context)}_${UUID.randomUUID()}"
            // Temporary names lack the caption_ prefix, so findLastCreated never picks them up.
            val temporaryFile = File(moviesStorage, "$audioName.m4a")
            val videoFile = videoRange.sourceUri.getFilePath(context)

            if (videoFile == null) {
                Log.d(LOG_TAG, "Create silent audio from = ${videoRange.sourceUri}")
                if (audioProcessor.createSilentAudio(temporaryFile, videoRange.toFFmpegRange(), audioParams)) {
                    temporaryFile.waitAccessOrNull(MAX_FILE_ACCESS_TIMEOUT)?.absolutePath
                } else {
                    Log.w(LOG_TAG, "Cannot create silent audio file for = ${videoRange.sourceUri}")
                    null
                }
            } else {
                val result = audioProcessor.extract(
                    temporaryFile,
                    videoFile,
                    videoRange.toFFmpegRange(),
                    audioParams
                )
                // A range whose audio can't be extracted gets silence over it instead.
                if (!result && !audioProcessor.createSilentAudio(temporaryFile, videoRange.toFFmpegRange(), audioParams)) {
                    Log.w(LOG_TAG, "Cannot extract audio or create silence for video = $videoFile")
                    null
                } else {
                    // Even after a successful extract or silence call, a file that is not
                    // accessible within the timeout gets overwritten with silence and is waited on
                    // once more.
                    val isExtracted =
                        temporaryFile.waitAccessOrNull(MAX_FILE_ACCESS_TIMEOUT) != null
                    if (!isExtracted) {
                        Log.w(LOG_TAG, "Could not extract audio : create silent audio")
                        audioProcessor.createSilentAudio(
                            temporaryFile,
                            videoRange.toFFmpegRange(),
                            audioParams
                        )
                    }
                    // A null here drops the range through mapNotNull, so the combined track leaves
                    // that range out and comes out shorter.
                    temporaryFile.waitAccessOrNull(MAX_FILE_ACCESS_TIMEOUT)?.absolutePath
                }
            }
        }

        // This is empty only when every range failed or there were no ranges at all.
        if (temporaryFiles.isEmpty()) {
            Log.w(LOG_TAG, "Cannot generate audio file from ${videoRanges.size} videos")
            return null
        }

        val temporaryAudioFile = File(moviesStorage, generateCaptionUploadFileName())
        val task = audioProcessor.combine(temporaryAudioFile, temporaryFiles, audioParams)

        val combinedFile = if (!task) {
            Log.w(LOG_TAG, "Cannot generate caption audio file!")
            null
        } else {
            temporaryAudioFile.waitAccessOrNull(MAX_FILE_ACCESS_TIMEOUT)
        }

        // Temporary tracks are deleted whether combine succeeded or not, and only after the wait
        // on the combined file.
        temporaryFiles.forEach {
            Log.d(LOG_TAG, "Delete temporary audio file = $it")
            File(it).delete()
        }
        return combinedFile
    }

    private fun generateCaptionUploadFileName(): String {
        return "${CAPTION_FILE_PREFIX}${UUID.randomUUID()}.m4a"
    }

    private fun VideoRecordRange.toFFmpegRange(): FFmpegAudioProcessor.Range {
        // For example, playFromMs 1500 and playToMs 4000 give the start "1500ms" and the duration
        // "2500ms".
        val duration = this.playToMs - this.playFromMs
        return FFmpegAudioProcessor.Range("${this.playFromMs}ms", "${duration}ms")
    }

    /**
     * Returns the most recently modified match. Returns null when storage can't be listed or holds no
     * caption file.
     */
    private fun findLastCreated(storage: File): File? {
        // listFiles returns null when storage is not a listable directory.
        val targets = storage.listFiles() ?: return null
        var last: File? = null
        for (f in targets) {
            // The match is made on the full path string, not only the file name.
            if (!f.toString().contains(CAPTION_FILE_PREFIX) || !f.toString().endsWith("m4a")) {
                continue
            }
            // The strict comparison keeps the first file found when modification times are equal.
            if (last == null || f.lastModified() > last.lastModified()) {
                last = f
            }
        }

        return last
    }

    /**
     * The singleton cases override toString so the log line in transcribe prints readable names.
     */
    sealed class TranscribeResult {
        data class Success(
            val resultList: List<CaptionResultsParser.Result>
        ) : TranscribeResult()

        object NotFound : TranscribeResult() {
            override fun toString(): String {
                return "TranscribeResult.NotFound"
            }
        }

        object NoContent : TranscribeResult() {
            override fun toString(): String {
                return "TranscribeResult.NoContent"
            }
        }

        data class Failure(
            val throwable: Throwable
        ) : TranscribeResult()
    }
}
