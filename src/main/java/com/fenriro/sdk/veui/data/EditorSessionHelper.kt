/*
 * Declares the editor's session storage contract, extending the last-session and session-parameter
 * providers. It holds the entry point and aspect settings and exposes the camera, movie and
 * slideshow directories. It also declares how media files, bitmaps keyed by ParcelUuid, and
 * snapshots of video ranges with transitions are saved and loaded. The media savers return a Uri
 * for the stored content, and most clear methods report success as a Boolean.
 */
package com.fenriro.sdk.veui.data

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid

import com.fenriro.sdk.core.data.LastSessionProvider
import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.domain.EntryPoint
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.veui.data.transitions.TransitionData

import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer

import kotlin.io.FileSystemException

interface EditorSessionHelper : LastSessionProvider, SessionParamsProvider {

    var entryPoint: EntryPoint?

    @Deprecated("Do not use in the first version of Captions")
    val captionsLocation: String

    var aspectSettings: AspectSettings?

    val cameraStorage: File
    val moviesStorage: File
    val slideshowStorage: File

    fun saveExternalFile(uri: Uri, targetDir: File, contentResolver: ContentResolver): Uri
    fun saveGif(id: String, buffer: ByteBuffer): Uri
    fun saveCoverPicture(bitmap: Bitmap): Uri

    /**
     * The returned Uri is nullable, so callers must handle a save that yields none;
     * getBlurMaskBitmap reads a bitmap back from a Uri.
     */
    fun saveBlurMaskBitmap(uuid: ParcelUuid, bitmap: Bitmap, overwrite: Boolean): Uri?
    fun getBlurMaskBitmap(uri: Uri): Bitmap

    fun saveTextBitmap(uuid: ParcelUuid, bitmap: Bitmap, overwrite: Boolean): Uri?
    fun getTextBitmap(uri: Uri): Bitmap
    @Deprecated("Do not use in the first version of Captions")
    fun saveCaptionsLocation(captionsLocation: String)

    fun clearMovies(): Boolean
    fun clearCameraRecords(): Boolean
    /**
     * Takes a File predicate and, unlike clearMovies or clearAll, returns no success flag.
     */
    fun clearFiles(verify: (File) -> Boolean)
    fun clearAll(): Boolean
    fun clearSlideshow(): Boolean
    fun clearEditorSession()

    /**
     * speed defaults to 1f, so callers at normal speed pass only the total duration in
     * milliseconds.
     */
    fun hasEnoughSpace(totalDurationMs: Long, speed: Float = 1f): Boolean

    /**
     * Declared to throw FileNotFoundException and FileSystemException, so callers, Java ones
     * included, should handle both.
     */
    @Throws(FileNotFoundException::class, FileSystemException::class)
    fun saveVideo(videoRange: VideoRecordRange): VideoRecordRange

    fun saveEditorSession(videoRanges: List<VideoRecordRange>)

    fun saveTrimmerSession(videoRanges: List<VideoRecordRange>, transitions: List<TransitionData>)

    /**
     * Stores the trimmer's transitions as timed effects of the session, in place of the ones
     * stored before; the other timed effects stay.
     */
    fun saveTransitionEffects(effects: List<TypedTimedEffect<*>>)

    fun generateTimestampFileName(): String
    fun generateHashcodeFileName(hashCodeProducer: Any): String

    fun buildEditorMusicEffect(
        trackData: TrackData,
        startOffsetMs: Long,
        startOffsetMsOnSource: Long,
        durationMs: Long,
        trackOffset: Long
    ): MusicEffect
}
