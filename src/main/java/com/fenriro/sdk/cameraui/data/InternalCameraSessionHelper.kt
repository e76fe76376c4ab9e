/*
 * Manages camera recordings on disk and their session metadata. Camera sessions are rebuilt from
 * the mp4 files in the camera directory: empty files are dropped, the rest are put in historical
 * order, and each is matched to persisted recording metadata. Saving and metadata removal are
 * delegated to sessionSerializer, while this class deletes the media files itself. hasEnoughSpace
 * estimates how much recording time fits in the free storage, based on the bitrate for the optimal
 * preview size.
 */
package com.fenriro.sdk.cameraui.data

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.util.Log
import android.util.Size
import androidx.core.net.toFile
import com.fenriro.sdk.cameraui.ext.buildCameraVideoRecord
import com.fenriro.sdk.cameraui.ext.checkFileEmpty
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.VideoResolution
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.LastSessionProvider
import com.fenriro.sdk.core.data.Session
import com.fenriro.sdk.core.data.SessionSerializer
import com.fenriro.sdk.core.data.SessionType
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.CoreSessionJsonSerializer
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.ext.convertToJsonObject
import com.fenriro.sdk.core.ext.isFileUrl
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.core.media.MediaFileNameHelper
import com.fenriro.sdk.core.media.RecordingParams
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.core.ui.ext.deleteDir
import com.fenriro.sdk.core.ui.ext.deleteIf
import java.io.File
import java.util.Stack
import java.util.concurrent.TimeUnit
import kotlin.math.floor

class InternalCameraSessionHelper(
    private val draftManager: DraftManager,
    private val mediaFileNameHelper: MediaFileNameHelper,
    private val lastSessionProvider: LastSessionProvider,
    private val audioTrackHolder: AudioTrackHolder,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val sessionSerializer: SessionSerializer,
    private val context: Context,
    private val videoDurationExtractor: DurationExtractor,
    private val aspectRatioProvider: AspectRatioProvider
) : CameraSessionHelper {

    /**
     * Recording metadata is cleared before the directory is removed. The returned value reflects
     * only whether the directory deletion succeeded.
     */
    override fun clearAllRecordings(): Boolean {
        Log.d(TAG, "Clear all recordings")
        sessionSerializer.clearRecordings()
        return draftManager.getStorageProvider().getCameraDir().deleteDir()
    }

    /**
     * This is a getter, so the directory is resolved through the storage provider on every access
     * rather than cached.
     */
    override val cameraRecordingsStorage: File get() = draftManager.getStorageProvider().getCameraDir()

    /**
     * A new stack is built on each read. The camera session is always at the bottom, followed by
     * the trimmer and editor sessions when they exist, so peek or pop returns the latest stage.
     */
    override val lastSession: Stack<Session> get() {
        val sessions = Stack<Session>()
        sessions.push(getLastCameraSession())
        lastSessionProvider.getLastTrimmerSession()?.let(sessions::push)
        lastSessionProvider.getLastEditorSession()?.let(sessions::push)
        return sessions
    }

    /**
     * Rescans the camera directory on every read.
     */
    override val currentSession: Session get() = getLastCameraSession()

    override fun saveRecording(
        uri: Uri,
        effects: List<String>,
        pipApplied: Boolean,
        type: VideoSourceType
    ) = sessionSerializer.saveRecording(uri, effects, pipApplied, type)


    override fun saveMaxCameraVideoDuration(maxCameraVideoDuration: Long) {
        sessionSerializer.saveMaxCameraVideoDuration(maxCameraVideoDuration)
    }

    override fun getMaxCameraVideoDuration(): Long? = sessionSerializer.getMaxCameraVideoDuration()

    /**
     * Only file URIs are removed from disk; other URIs just lose their metadata. A failed delete
     * is logged rather than thrown, and the metadata is removed in either case.
     */
    override fun deleteRecording(videoDetails: VideoDetails) {
        if (videoDetails.sourceUri.isFileUrl() && !videoDetails.sourceUri.toFile().delete()) {
            Log.w(TAG, "File is not deleted")
        }
        sessionSerializer.removeRecording(videoDetails.sourceUri)
        // takeIf keeps the image URI only when deleting it failed, so the warning is logged only
        // in that case.
        videoDetails.imageSourceUri?.takeIf {
            it.isFileUrl() && !it.toFile().delete()
        }?.let {
            Log.w(TAG, "File is not deleted")
        }
    }

    private fun getLastCameraSession(): Session {
        val jsonArr = lastSessionProvider.getSessionFile().convertToJsonObject()
        val persistedCameraSessionItems = CoreSessionJsonSerializer.CameraRecordings.deserializeList(jsonArr)
        // If the directory is missing, listFiles returns null and orEmpty turns that into an empty
        // session. The filter matches by path suffix, and entries flagged by checkFileEmpty are
        // dropped before sorting.
        val videoUris = cameraRecordingsStorage.listFiles()
            ?.filter { file -> file.path.endsWith("mp4") }
            .orEmpty().toTypedArray()
            .deleteIf(checkFileEmpty)
            .map(Uri::fromFile)
            .toTypedArray()
            .let(mediaFileNameHelper::sortInHistoricalOrder)
            .map { uri ->
                val persisted = persistedCameraSessionItems.firstOrNull { recording -> uri.lastPathSegment == recording.uri }
                // Files are matched to metadata by file name. A file with no persisted entry
                // defaults to the CAMERA type, and records that come back null are filtered out
                // below.
                uri.buildCameraVideoRecord(context, videoDurationExtractor, persisted?.type ?: VideoSourceType.CAMERA)
            }
            .filterNotNull()
            .toList()

        return Session(SessionType.CAMERA, videoUris, audioTrackHolder.audioTrack)
    }

    /**
     * Example: with 1,000,000,000 free bytes there are 8e9 bits. At a bitrate of 10,000,000 per
     * second that gives 800 s, halved to 400 s, or 400,000 ms, so a total of 300,000 ms returns
     * true.
     */
    override fun hasEnoughSpace(totalDurationMs: Long, speed: Float): Boolean {
        val freeSpace: Long = StatFs(cameraRecordingsStorage.path).availableBytes
        val freeSpaceBits: Float = freeSpace * UByte.SIZE_BITS.toFloat()
        val res: VideoResolution.Exact = mediaResolutionProvider.provideOptimalCameraPreviewSize()
        val size: Size = mediaSizeResolver.resolveSize(res, aspectRatioProvider.provide())
        val bitRate: Int = RecordingParams.getCommonBitRate(size.width, size.height, speed)
        // The result is floored to whole seconds before being converted to milliseconds for the
        // comparison.
        val freeDuration = floor(freeSpaceBits / bitRate * AVAILABLE_DURATION_MULTIPLIER)
            .toFloat()
            .toLong()
        return totalDurationMs <= TimeUnit.MILLISECONDS.convert(freeDuration, TimeUnit.SECONDS)
    }

    companion object {
        /**
         * Only half of the computed free recording time is counted as available.
         */
        private const val AVAILABLE_DURATION_MULTIPLIER = 0.5F
        private const val TAG = "CameraSessionHelper"
    }
}
