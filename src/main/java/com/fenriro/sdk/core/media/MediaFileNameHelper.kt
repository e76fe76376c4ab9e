/*
 * Builds file names for recordings, exports and publishing from a millisecond timestamp or a hash,
 * and orders video files or Uris by the timestamp read back from their names. A single formatter
 * both writes and parses these names. Names that do not parse sort as if made at the moment of
 * sorting.
 */
package com.fenriro.sdk.core.media

import android.net.Uri
import android.util.Log
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MediaFileNameHelper {
    /**
     * Lazy with NONE mode, so creation is not synchronized, and SimpleDateFormat keeps mutable
     * state; keep each helper on one thread.
     */
    private val dateFormatter: SimpleDateFormat by lazy(LazyThreadSafetyMode.NONE) {
        // The same pattern writes timestamp names and parses them back in extractDate; it holds
        // no '/' and tells clips of one minute apart.
        SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
    }
    
    /**
     * Generate name for file, based on the current timestamp.
     */
    fun generateTimestampName(): String = dateFormatter.format(Date())

    /**
     * Any object's hashCode is used, so equal sources give equal names and a negative hash gives a
     * name such as "-42.mp4".
     */
    fun generateHashName(hashSource: Any): String = hashSource.hashCode().toString() + ".$DEFAULT_VIDEO_FORMAT"

    /**
     * Only files whose extension is exactly "mp4" are kept; the comparison is case-sensitive, so
     * "MP4" files are dropped.
     */
    fun sortInHistoricalOrder(videoFiles: Array<File>) = videoFiles.filter {
        it.extension == DEFAULT_VIDEO_FORMAT
    }.sortedBy(::extractDate)

    fun filterMp4Files(videoFiles: Array<File>) = videoFiles.filter {
        it.extension == DEFAULT_VIDEO_FORMAT
    }

    /**
     * for sound recorder
     */
    fun generateVoiceRecordName() =
        "${VOICE_RECORD_PREFIX}_${generateTimestampName()}.wav"

    /**
     * for soundtrack export
     */
    fun generateExportSoundtrackFileName() =
        "export_${generateTimestampName()}.$DEFAULT_SOUND_FORMAT"

    fun generatePublishName() = "fenriro_video_${generateTimestampName()}"

    fun generateExportName() = "export_${generateTimestampName()}"

    /**
     * Goes through Uri.fromFile so Files and Uris share one parsing path.
     */
    private fun extractDate(videoFile: File): Date {
        val uri = Uri.fromFile(videoFile)
        return extractDate(uri)
    }

    private fun extractDate(videoUri: Uri): Date {
        // Strips the extension taken from the end of the whole Uri string, for example "clip.mp4"
        // becomes "clip".
        val fileName = videoUri.lastPathSegment
            ?.substringBeforeLast(".${videoUri.toString().substringAfterLast('.', "")}")
        return try {
            // A missing last segment gives the current time, so such entries sort after all past
            // timestamps.
            fileName?.let { dateFormatter.parse(it) } ?: Date()
        } catch (e: ParseException) {
            Log.e(TAG, "Cannot extract date from $fileName")
            Date()
        } catch (e: NumberFormatException) {
            Log.e(TAG, "Cannot extract date from $fileName")
            Date()
        }
    }

    fun sortInHistoricalOrder(videoFiles: Array<Uri>) = videoFiles.sortedBy(::extractDate)

    companion object {
        private const val TAG = "MediaFileNameHelper"

        const val DEFAULT_VIDEO_FORMAT = "mp4"

        const val DEFAULT_IMAGE_FORMAT = "png"

        const val VOICE_RECORD_PREFIX = "voice_record"
        const val DEFAULT_SOUND_FORMAT = "m4a"

        // Swaps the video format text for the image format in the Uri string, then keeps only its
        // path; a null path yields File("").
        fun convertVideoUriToImageFile(videoUri: Uri, imageFormat: String): File {
            return File(
                videoUri.toString()
                    .replace(DEFAULT_VIDEO_FORMAT, imageFormat)
                    .let { Uri.parse(it).path } ?: ""
            )
        }
    }
}
