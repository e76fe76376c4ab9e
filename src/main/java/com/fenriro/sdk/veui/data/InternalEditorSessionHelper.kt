/*
 * Manages the on-disk state of a video editor session: a JSON params file named session.txt inside
 * the movies folder, plus the movies, camera, slideshow and session folders supplied by the
 * storage provider. Most reads and writes go through getSessionParamsFile, which creates the
 * movies folder and an empty params file on demand, so even reading a setting can create files.
 * Clearing methods delete a folder or the params file and then write back the values they are
 * meant to keep, such as the camera music track, aspect settings and entry point. Other methods
 * copy media into the movies folder, write bitmaps and GIFs through ObjectToFileManager, estimate
 * whether free space covers a recording, and build a looped music effect when a track is shorter
 * than the video.
 */
package com.fenriro.sdk.veui.data

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import android.os.StatFs
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.net.toFile
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.MusicPlaybackParams
import com.fenriro.sdk.core.data.Session
import com.fenriro.sdk.core.data.SessionInitializationException
import com.fenriro.sdk.core.data.SessionType
import com.fenriro.sdk.core.data.StorageProviderFactory
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.UriHelper
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.domain.MusicDataExtractor
import com.fenriro.sdk.core.domain.SerializableCameraTrackParams
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.ext.getMimeTypeByMetadataRetriever
import com.fenriro.sdk.core.media.MediaFileNameHelper
import com.fenriro.sdk.core.media.RecordingParams
import com.fenriro.sdk.core.ui.Speed
import com.fenriro.sdk.core.ui.ext.deleteDir
import com.fenriro.sdk.core.ui.ext.editorDebugMessage
import com.fenriro.sdk.ve.data.ObjectToFileManager
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.domain.EntryPoint
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.veui.data.transitions.TransitionData
import com.fenriro.sdk.veui.domain.RepeatedAudioMaker
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.SerializableVideoParams
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.io.copyTo
import kotlin.io.use
import kotlin.text.contains
import kotlin.math.floor

/**
 * Implements EditorSessionHelper over the injected storage provider and the session JSON
 * serializer; the audio track holder is Lazy and is only resolved when a saved session is rebuilt
 * into a Session.
 */
class InternalEditorSessionHelper(
    private val storageProviderFactory: StorageProviderFactory,
    private val mediaFileNameHelper: MediaFileNameHelper,
    private val objectToFileManager: ObjectToFileManager,
    private val imageLoader: ImageLoader,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val audioTrackHolder: Lazy<AudioTrackHolder>,
    private val uriHelper: UriHelper,
    private val context: Context,
    private val musicDataExtractor: MusicDataExtractor,
    private val musicPlaybackParams: MusicPlaybackParams,
    private val repeatedAudioMaker: RepeatedAudioMaker,
    private val draftManager: DraftManager,
    private val aspectRatioProvider: AspectRatioProvider,
) : EditorSessionHelper {

    /**
     * Deletes the whole session folder, then the params file. Because clearSessionParams goes
     * through getSessionParamsFile, it may recreate the movies folder and an empty params file
     * just before deleting that file. The returned value reflects only the folder deletion.
     */
    override fun clearAll(): Boolean {
        Log.d(TAG, "Clear video editor session")
        val deleted = storageProviderFactory.getStorageProvider().sessionDir.deleteDir()
        logFileStructure()
        clearSessionParams()
        return deleted
    }

    /**
     * The camera music track lives in the params file inside the movies folder, so it is read
     * before the folder is deleted and written back afterwards; that write recreates the folder
     * through getSessionParamsFile.
     */
    override fun clearMovies(): Boolean {
        val serializableCameraTrackParams = getMusicTrack()
        val isDeleted = storageProviderFactory.getStorageProvider().moviesDir.deleteDir()
        clearSessionParams()
        setMusicTrack(serializableCameraTrackParams)
        return isDeleted
    }

    /**
     * Deletes only the camera folder and returns whether that succeeded; the params file is left
     * untouched.
     */
    override fun clearCameraRecords(): Boolean {
        val cameraCacheDir = cameraStorage
        return cameraCacheDir.deleteDir()
    }

    override fun clearSlideshow(): Boolean {
        return slideshowStorage.deleteDir()
    }

    /**
     * Resets editor state while keeping the music track, aspect settings, entry point, trimmer
     * session and camera recordings. All of them are read first, the params file is deleted, and
     * each is written back. A null trimmer session or music track and an empty recordings list are
     * skipped, but aspect and entry point are written back even when null.
     */
    override fun clearEditorSession() {
        val cameraTrackParams = getMusicTrack()
        val aspectSettings = this.aspectSettings
        val entryPoint = this.entryPoint
        val sessionFile = getSessionParamsFile()
        val trimmerSession = SessionJsonSerializer.deserializeTrimmerSession(sessionFile)
        val cameraRecordings = SessionJsonSerializer.deserializeCameraRecordings(sessionFile)
        // Must come after every read above, because deleting the file drops all stored values.
        clearSessionParams()
        trimmerSession?.let {
            SessionJsonSerializer.serializeTrimmerSession(sessionFile, it)
        }
        if (cameraRecordings.isNotEmpty()) {
            SessionJsonSerializer.serializeCameraRecordings(sessionFile, cameraRecordings)
        }
        cameraTrackParams?.let { setMusicTrack(it) }
        this.aspectSettings = aspectSettings
        this.entryPoint = entryPoint
    }

    /**
     * Returns whether the params file was deleted; resolving the file first can create the movies
     * folder.
     */
    private fun clearSessionParams(): Boolean {
        return getSessionParamsFile().delete()
    }

    /**
     * Every session read or write resolves its file here. If the movies folder is missing but the
     * root storage holds a plain file whose name is contained in "session.txt", the session is
     * treated as broken and SessionInitializationException is thrown; otherwise the folder is
     * created. The params file is then created empty if absent.
     */
    override fun getSessionParamsFile(): File {
        val isDeleted = !moviesStorage.exists()
        if (isDeleted) {
            // A matching session file in the root storage while the movies dir is missing
            val hasSessionFile = storageProviderFactory.getStorageProvider().rootStorageDir.listFiles()?.any { file ->
                !file.isDirectory && file.name in "session.txt"
            } ?: false
            if (hasSessionFile) {
                throw SessionInitializationException("Cannot initialize session. Folder is not created.")
            }
            moviesStorage.mkdirs()
        }
        val paramsFile = File(moviesStorage, "session.txt")
        if (!paramsFile.exists()) {
            paramsFile.createNewFile()
        }
        return paramsFile
    }

    /**
     * Looked up through the factory on every access rather than stored in a field.
     */
    override val moviesStorage: File get() = storageProviderFactory.getStorageProvider().moviesDir

    override val cameraStorage: File get() = storageProviderFactory.getStorageProvider().cameraDir

    override fun getSessionFile(): File {
        return getSessionParamsFile()
    }

    override val slideshowStorage: File get() = storageProviderFactory.getStorageProvider().slideshowDir

    /**
     * Copies the recorded file into the movies folder under a new timestamped .mp4 name and
     * returns the range pointing at the copy; the source file stays where it was.
     */
    override fun saveVideo(videoRange: VideoRecordRange): VideoRecordRange {
        Log.d(TAG, "Save video = $videoRange")
        val storedVideoUri = copyVideoRangeToMovies(videoRange)
        logFileStructure()
        return videoRange.copy(sourceUri = storedVideoUri)
    }

    /**
     * Both source and destination URIs must use the file scheme, because androidx toFile throws
     * IllegalArgumentException otherwise. copyTo with overwrite true replaces an existing file of
     * the same name.
     */
    private fun copyVideoRangeToMovies(videoRange: VideoRecordRange): Uri {
        val fileName = generateTimestampFileName()
        val destUri = uriHelper.toUri(moviesStorage).buildUpon().appendPath(fileName).build()
        videoRange.sourceUri.toFile().copyTo(destUri.toFile(), true)
        return destUri
    }

    /**
     * Stores each range's source URI, trim window, duration, rotation, type and pip flag as the
     * editor session, with an empty transition list. Speed is not stored, so getLastEditorSession
     * restores every range at Speed.X1.
     */
    override fun saveEditorSession(videoRanges: List<VideoRecordRange>) {
        val videoSources = videoRanges.map { videoRange ->
            SerializableVideoParams.SerializableVideoSourceParams(
                                                                  sourceUri = videoRange.sourceUri,
                                                                  fromPositionMs = videoRange.playFromMs,
                                                                  toPositionMs = videoRange.playToMs,
                                                                  durationMs = videoRange.durationMs,
                                                                  rotation = videoRange.rotation,
                                                                  type = videoRange.type,
                                                                  pipApplied = videoRange.pipApplied,
            )
        }
        SessionJsonSerializer.serializeEditorSession(getSessionParamsFile(), SerializableVideoParams(videoSources, emptyList()))
    }

    override fun saveCaptionsLocation(captionsLocation: String) {
        SessionJsonSerializer.serializeCaptionsLocation(getSessionParamsFile(), captionsLocation)
    }

    /**
     * Reads the stored captions location, falling back to an empty string when none is saved.
     */
    @Deprecated("Do not use in the first version of Captions")
    override val captionsLocation: String
        get() = SessionJsonSerializer.deserializeCaptionsLocation(getSessionParamsFile()) ?: ""


    /**
     * Appends .mp4 to the helper's timestamp name, so every video copied by saveVideo carries that
     * extension.
     */
    override fun generateTimestampFileName(): String {
        return mediaFileNameHelper.generateTimestampName() + ".mp4"
    }

    override fun generateHashcodeFileName(hashCodeProducer: Any): String {
        return mediaFileNameHelper.generateHashName(hashCodeProducer)
    }

    /**
     * Read from and written to the params file on every access, with no cached copy; setting null
     * passes null to the serializer.
     */
    override var aspectSettings: AspectSettings?
        get() {
        val sessionFile = getSessionParamsFile()
        return SessionJsonSerializer.deserializeAspect(sessionFile)
    }
        set(aspect) {
        val sessionFile = getSessionParamsFile()
        SessionJsonSerializer.serialize(sessionFile, aspect)
    }

    /**
     * Saves trimmer sources in the same shape as the editor session, plus each transition
     * identified only by the simple class name of its effect provider class, kept in list order.
     */
    override fun saveTrimmerSession(videoRanges: List<VideoRecordRange>, transitions: List<TransitionData>) {
        val videoSources = videoRanges.map { videoRange ->
            SerializableVideoParams.SerializableVideoSourceParams(
                                                                  sourceUri = videoRange.sourceUri,
                                                                  fromPositionMs = videoRange.playFromMs,
                                                                  toPositionMs = videoRange.playToMs,
                                                                  durationMs = videoRange.durationMs,
                                                                  rotation = videoRange.rotation,
                                                                  type = videoRange.type,
                                                                  pipApplied = videoRange.pipApplied,
            )
        }
        val transitionNames = transitions.map { it.effectProvider.clazz.simpleName }
        SessionJsonSerializer.serializeTrimmerSession(
            getSessionParamsFile(),
            SerializableVideoParams(videoSources, transitionNames)
        )
    }

    /**
     * Replaces stored transition effects while keeping the other timed effects: stored entries of
     * transition draw type are dropped and the prepared new effects are appended. For example,
     * stored [text, transition A] plus new [transition B] becomes [text, transition B]. Stored
     * entries that are not SerializableTimedEffectParams are also dropped by the type filter.
     */
    override fun saveTransitionEffects(effects: List<TypedTimedEffect<*>>) {
        val sessionFile = getSessionParamsFile()
        val keptEffects = SessionJsonSerializer.deserializeTypedEffects(sessionFile)
            .filterIsInstance<SerializableTimedEffectParams>()
            .filter { it.type != TRANSITION_DRAW_TYPE }
        SessionJsonSerializer.serializeTimedEffects(
            sessionFile,
            keptEffects + SessionJsonSerializerHelper.prepareTimedEffectForSerialization(effects)
        )
    }

    override fun clearTrimmerSession() {
        SessionJsonSerializer.clearTrimmerSession(getSessionParamsFile())
    }

    /**
     * Estimates the longest recording that fits in the movies folder's free space: free bytes
     * times 8 give bits, divided by the bitrate for the editor video size at this speed, halved
     * and floored, then compared in milliseconds. For example, 1,000,000,000 free bytes and a
     * bitrate of 8,000,000 give 8e9 / 8e6 = 1000, halved to 500 seconds, so totals up to 500000 ms
     * pass.
     */
    override fun hasEnoughSpace(totalDurationMs: Long, speed: Float): Boolean {
        val maxDurationSeconds = run {
            val fileSystem = StatFs(moviesStorage.path)
            val bitsAvailable = fileSystem.availableBytes * 8f
            val requiredResolution = mediaResolutionProvider.provideOptimalEditorVideoSize()
            val videoResolution = mediaSizeResolver.resolveSize(requiredResolution, aspectRatioProvider.provide())
            val commonBitRate = RecordingParams.getCommonBitRate(videoResolution.width, videoResolution.height, speed)
            floor(bitsAvailable / commonBitRate * AVAILABLE_DURATION_MULTIPLIER).toLong()
        }
        return totalDurationMs <= TimeUnit.MILLISECONDS.convert(maxDurationSeconds, TimeUnit.SECONDS)
    }

    /**
     * Writes the text bitmap as WEBP at quality 100 under the UUID's string form; the last
     * argument passes the inverse of overwrite.
     */
    override fun saveTextBitmap(uuid: ParcelUuid, bitmap: Bitmap, overwrite: Boolean): Uri {
        return objectToFileManager.writeBitmapToFile(
            uuid.toString(),
            bitmap,
            Bitmap.CompressFormat.WEBP,
            100,
            !overwrite
        )
    }

    /**
     * The bitmap is first copied to an immutable ARGB_8888 bitmap and then written as PNG;
     * getBlurMaskBitmap reverses this by loading the file and copying it to ALPHA_8.
     */
    override fun saveBlurMaskBitmap(uuid: ParcelUuid, bitmap: Bitmap, overwrite: Boolean): Uri {
        val resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        return objectToFileManager.writeBitmapToFile(
                                                     uuid.toString(),
                                                     resultBitmap,
                                                     Bitmap.CompressFormat.PNG,
                                                     100,
                                                     !overwrite
        )
    }

    /**
     * Only top-level entries of the movies folder are offered to verify; File.delete does not
     * remove a non-empty folder, and each deletion result is ignored. Nothing happens when
     * listFiles returns null, as it does when the folder is missing.
     */
    override fun clearFiles(verify: (File) -> Boolean) {
        val filesToDelete = moviesStorage.listFiles()
        filesToDelete?.forEach { file ->
            if (verify(file)) {
                file.delete()
            }
        }
    }

    override fun getTextBitmap(uri: Uri): Bitmap {
        return imageLoader.getImageBitmap(uri, true)
    }

    /**
     * The loaded image is copied into a mutable ALPHA_8 bitmap, keeping only the alpha channel of
     * the mask.
     */
    override fun getBlurMaskBitmap(uri: Uri): Bitmap {
        return imageLoader.getImageBitmap(uri, true).copy(Bitmap.Config.ALPHA_8, true)
    }

    override fun saveGif(id: String, buffer: ByteBuffer): Uri {
        return objectToFileManager.writeGif(id, buffer)
    }

    /**
     * Every cover uses the same fixed name, and the last argument is always false, unlike the text
     * and blur paths where it follows overwrite.
     */
    override fun saveCoverPicture(bitmap: Bitmap): Uri {
        return objectToFileManager.writeBitmapToFile(
                                                     COVER_BITMAP_FILE,
                                                     bitmap,
                                                     Bitmap.CompressFormat.PNG,
                                                     100,
                                                     false
        )
    }

    /**
     * Copies a URI's content into targetDir under a timestamp name. The extension comes from the
     * MIME type for content URIs and from the URI text otherwise; a null or empty extension yields
     * a name with no dot. If the resolver returns a null stream nothing is written, yet the file
     * URI is still returned.
     */
    override fun saveExternalFile(uri: Uri, targetDir: File, contentResolver: ContentResolver): Uri {
        val extension = getExtension(uri, contentResolver)
        val ext = if (extension.isNullOrEmpty()) {
            ""
        } else {
            ".$extension"
        }
        val file = File(targetDir, mediaFileNameHelper.generateTimestampName() + ext)
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(file).use { output ->
                input.copyTo(output)
            }
        }
        return Uri.fromFile(file)
    }

    /**
     * Builds a camera-track music effect for a clip of durationMs. When looping is enabled and the
     * track is too short, a looped WAV copy is written to the session folder and used instead; an
     * empty MIME lookup or a null result from the repeat maker falls back to the original track.
     */
    override fun buildEditorMusicEffect(
        trackData: TrackData,
        startOffsetMs: Long,
        startOffsetMsOnSource: Long,
        durationMs: Long,
        trackOffset: Long
    ): MusicEffect {
        val sourceDurationMs = musicDataExtractor.extractDurationMs(trackData.localUri)
        // Kotlin binds % before +, so this is durationMs plus the remainder of trackOffset within
        // one source length, divided by the source length. For example, durationMs 25000,
        // trackOffset 12000 and a 10000 ms source give (25000 + 2000) / 10000 = 2.7 repeats.
        val repeatsCount = (durationMs + trackOffset % sourceDurationMs) / sourceDurationMs.toDouble()

        // Process music if it is shorter than video and music playback looping is enabled
        val outputAudioUri =
            if (musicPlaybackParams.shouldLoopPlayback && repeatsCount > 1) {
                val mimeType = trackData.localUri.getMimeTypeByMetadataRetriever(context)
                if (mimeType.isNullOrEmpty()) {
                    // Invalid source, return that one
                    trackData.localUri
                } else {
                    // The looped file goes into the draft manager's session folder with a
                    // timestamp name and the wav extension.
                    val repeatedTrackFile = File(
                        draftManager.getStorageProvider().sessionDir,
                        "${mediaFileNameHelper.generateTimestampName()}.$REPEATED_AUDIO_EXTENSION"
                    )
                    val repeatedFile = repeatedAudioMaker.make(trackData.localUri.toFile(), repeatedTrackFile, repeatsCount)
                    if (repeatedFile == null) {
                        // Something went wrong, return original
                        trackData.localUri
                    } else {
                        Uri.fromFile(repeatedFile)
                    }
                }
            } else {
                trackData.localUri
            }

        val durationMsInclude = durationMs
        // When the original track is used its already measured duration is reused; otherwise the
        // looped file is measured again.
        val durationMsExclude =
            if (outputAudioUri == trackData.localUri) sourceDurationMs else musicDataExtractor.extractDurationMs(outputAudioUri)

        // Both duration slots get the shorter of clip and audio length; for example, a 25000 ms
        // clip over an unlooped 10000 ms track gets 10000. The original local URI is passed last,
        // alongside the possibly looped URI.
        return EditorMusicEffect(
                                 ParcelUuid(trackData.id),
                                 outputAudioUri,
                                 minOf(durationMsInclude, durationMsExclude),
                                 startOffsetMsOnSource,
                                 startOffsetMs,
                                 1.0f,
                                 0,
                                 outputAudioUri,
                                 minOf(durationMsInclude, durationMsExclude),
                                 null,
                                 FadeEffect.EMPTY,
                                 trackData.title,
                                 durationMsExclude,
                                 null,
                                 MusicEffectType.CAMERA_TRACK,
                                 trackData.artist,
                                 trackData.localUri,
        )
    }

    /**
     * Stored as its toString text and parsed back with EntryPoint.fromString; setting null stores
     * the string null.
     */
    override var entryPoint: EntryPoint?
        get() {
        return EntryPoint.fromString(SessionJsonSerializer.deserializeEntryPoint(getSessionParamsFile()))
    }
        set(entryPoint) {
        SessionJsonSerializer.serializeEntryPoint(getSessionParamsFile(), entryPoint.toString())
    }

    /**
     * getFileExtensionFromUrl works on the URI string, so non-content URIs get their extension
     * from the path text.
     */
    private fun getExtension(source: Uri, contentResolver: ContentResolver): String? {
        return if (source.scheme == ContentResolver.SCHEME_CONTENT) {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(source))
        } else {
            MimeTypeMap.getFileExtensionFromUrl(source.toString())
        }
    }

    /**
     * The camera music track is kept in the params file alongside the other session values, so
     * deleting that file loses it unless it is written back.
     */
    private fun getMusicTrack(): SerializableCameraTrackParams? {
        return SessionJsonSerializer.deserializeCameraTrack(getSessionParamsFile())
    }

    private fun setMusicTrack(trackData: SerializableCameraTrackParams?) {
        SessionJsonSerializer.serialize(getSessionParamsFile(), trackData)
    }

    /**
     * Logs the session folder's debug description; called after clearAll and saveVideo so the log
     * shows the resulting layout.
     */
    private fun logFileStructure() {
        Log.d(TAG, "Editor session file structure\n " + storageProviderFactory.getStorageProvider().sessionDir.editorDebugMessage())
    }

    /**
     * Rebuilds the saved editor session, restoring every range at Speed.X1 and attaching the
     * current audio track from the lazily resolved holder. Returns null without clearing when
     * nothing was saved; when a saved session has no sources, clearEditorSession runs, which keeps
     * the trimmer session, music track, aspect and entry point.
     */
    override fun getLastEditorSession(): Session? {
        val editorSession =
            SessionJsonSerializer.deserializeEditorSession(getSessionParamsFile()) ?: return null
        val videoSources =
            editorSession.sources.map { source ->
                VideoRecordRange(durationMs = source.durationMs,
                                 speed = Speed.X1.value,
                                 sourceUri = source.sourceUri,
                                 playFromMs = source.fromPositionMs,
                                 playToMs = source.toPositionMs,
                                 rotation = source.rotation,
                                 type = source.type,
                                 pipApplied = source.pipApplied)
            }

        val session =
            if (videoSources.isEmpty()) {
                null
            } else {
                Session(SessionType.EDITOR,
                        videoSources,
                        audioTrackHolder.value.audioTrack)
            }

        if (session == null) {
            clearEditorSession()
        }

        return session
    }

    /**
     * Same rebuild for the trimmer session, typed TRIMMER; a saved trimmer session with no sources
     * is removed through clearTrimmerSession before null is returned.
     */
    override fun getLastTrimmerSession(): Session? {
        val editorSession =
            SessionJsonSerializer.deserializeTrimmerSession(getSessionParamsFile()) ?: return null
        val videoSources =
            editorSession.sources.map { source ->
                VideoRecordRange(durationMs = source.durationMs,
                                 speed = Speed.X1.value,
                                 sourceUri = source.sourceUri,
                                 playFromMs = source.fromPositionMs,
                                 playToMs = source.toPositionMs,
                                 rotation = source.rotation,
                                 type = source.type,
                                 pipApplied = source.pipApplied)
            }

        val session =
            if (videoSources.isEmpty()) {
                null
            } else {
                Session(SessionType.TRIMMER,
                        videoSources,
                        audioTrackHolder.value.audioTrack)
            }

        if (session == null) {
            clearTrimmerSession()
        }

        return session
    }

    companion object {
        /**
         * Fraction of the free-space estimate counted as usable in hasEnoughSpace; 0.5 halves the
         * estimated duration.
         */
        private const val AVAILABLE_DURATION_MULTIPLIER = 0.5f
        /**
         * Fixed file name passed for every cover picture, so each save targets the same name.
         */
        private const val COVER_BITMAP_FILE = "cover_picture_bitmap"
        /**
         * Extension given to looped music files written by buildEditorMusicEffect.
         */
        private const val REPEATED_AUDIO_EXTENSION = "wav"
        /** The draw type of transition effects. */
        private const val TRANSITION_DRAW_TYPE = 8

        /**
         * Taken from the interface's simple name, not this class's, so log lines appear under
         * EditorSessionHelper.
         */
        private val TAG = EditorSessionHelper::class.java.simpleName
    }
}
