/*
 * Rebuilds an editing session from an exported draft: it reads a meta JSON document and the media
 * files it names through the injected readFile function, and writes the result into the session
 * params file. deserialize reads the meta, writes the entry point, then handles the optional
 * camera, trimmer and editor sections in that order. Each referenced media file is copied into a
 * storage directory, checked by a validator, and deleted and dropped when it fails the check.
 * Copies are cached by source name for the whole run. The first valid video record's aspect ratio
 * is remembered for the trimmer's original-aspect fallback.
 */
package com.fenriro.sdk.ve.flow.session.serializer

import android.content.Context
import android.net.Uri
import android.os.ParcelUuid
import android.util.Log
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.core.net.toUri
import com.fenriro.sdk.arcloud.data.source.ArEffectsRepository
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.arcloud.data.source.model.EffectsLoadingResult
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.data.FileMetadataRetriever
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.MediaSessionStorageProvider
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.data.SessionType
import com.fenriro.sdk.core.data.TrackDataValidationResult
import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.SerializableCameraTrackParams
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.core.ui.ext.getBooleanOrNull
import com.fenriro.sdk.core.ui.ext.getFloat
import com.fenriro.sdk.core.ui.ext.getLongOrNull
import com.fenriro.sdk.core.ui.ext.getStringOrNull
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.effects.ve.mask.MaskDrawable
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.EditorEffects
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableColorParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.SerializableVideoParams
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds per-run state in filesCache and firstVideoAspectRatio, so one instance is meant for one
 * draft; a second deserialize call on the same instance reuses the earlier copies and ratio.
 */
class SessionDeserializer(
    private val context: Context,
    private val editorSessionHelper: EditorSessionHelper,
    private val storageProvider: MediaSessionStorageProvider,
    private val editorEffects: EditorEffects,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val colorProvider: TextOnVideoColorProvider,
    private val arEffectsRepository: ArEffectsRepository,
    private val trackValidator: TrackDataValidator,
    private val videoValidator: MediaDataGalleryValidator,
    private val readFile: (name: String, callback: (InputStream) -> Unit) -> Unit
) {

    /**
     * Maps a source file name from the draft to the Uri of its local copy. This lets every entry
     * that names the same file share one copy. The key is the name alone, so a name first copied
     * into one directory returns that Uri even when a later call asks for another directory.
     */
    private val filesCache = mutableMapOf<String, Uri>()

    /**
     * The section order matters: camera records also pass through deserializeVideoRecord, so a
     * valid camera record can set firstVideoAspectRatio before the trimmer section reads it. Any
     * section whose key is absent is skipped.
     */
    suspend fun deserialize() {
        //Read session meta json
        val json = readMetaJson()
        //Write entry point to session params file
        val sessionFile = editorSessionHelper.sessionParamsFile
        // optString yields an empty string when the key is missing, so the entry point is always
        // written, possibly empty.
        val entryPoint = json.optString("entryPoint").uppercase()
        SessionJsonSerializer.serializeEntryPoint(
            sessionFile,
            entryPoint
        )
        //Read camera meta json
        json.optJSONObject(SessionType.CAMERA.name.lowercase())
            ?.let { cameraJson ->
                deserializeCamera(cameraJson)
            }
        //Read trimmer meta json
        json.optJSONObject(SessionType.TRIMMER.name.lowercase())
            ?.let { trimmerJson ->
                deserializeTrimmer(trimmerJson)
            }
        //Read editor meta json
        json.optJSONObject(SessionType.EDITOR.name.lowercase())
            ?.let { editorJson ->
                deserializeEditor(editorJson)
            }
    }

    /**
     * Builds the result inside the readFile callback. If readFile never invokes the callback, json
     * stays null and an IOException is thrown. Malformed content fails earlier with a
     * JSONException from the JSONObject constructor.
     */
    private fun readMetaJson(): JSONObject {
        var json: JSONObject? = null
        readFile("exported_draft_meta.json") { inputStream ->
            val rawJson = inputStream.readBytes()
            json = JSONObject(String(rawJson))
        }
        return json ?: throw IOException("Cant read meta")
    }

    /**
     * The records are deserialized so their files are copied, validated and counted toward
     * firstVideoAspectRatio. Only the track is written to the session file, and it is written even
     * when it is null.
     */
    private fun deserializeCamera(json: JSONObject) {
        val sessionFile = editorSessionHelper.sessionParamsFile
        //Prepare records from session json
        val recordsJson = json.getJSONArray("records")
        val records = mutableListOf<VideoRecordRange?>()
        for (i in 0 until recordsJson.length()) {
            records.add(deserializeVideoRecord(recordsJson.getJSONObject(i)))
        }
        //Prepare track
        val track = json.optJSONObject("track")?.run {
            deserializeCameraTrack(this)
        }
        //Write
        SessionJsonSerializer.serialize(sessionFile, track)
    }

    /**
     * Returns null after deleting the copy when the validator does not answer ACCEPTABLE. A
     * minimum duration of 0 leaves the acceptance decision to the validator's other checks.
     */
    private fun deserializeCameraTrack(json: JSONObject): SerializableCameraTrackParams? {
        //Copy track audio
        val trackAudioUri = copyFile(json.getString("sourceUri"), storageProvider.audioDir)
        //Validate track
        val trackValidationResult = trackValidator.validateByUri(
            trackUri = trackAudioUri,
            minTrackDurationMs = 0
        )
        if (trackValidationResult != TrackDataValidationResult.ACCEPTABLE) {
            trackAudioUri.toFile().delete()
            return null
        }
        //Return track params
        return SerializableCameraTrackParams(
            id = UUID.randomUUID(),
            localUri = trackAudioUri,
            title = json.getString("title"),
            artist = json.getStringOrNull("artist"),
            fromMs = json.getLong("startOnSourceMs"),
            toMs = json.getLong("startOnSourceMs") + json.getLong("effectDurationMs")
        )
    }

    /**
     * Writes the trimmer videos and transitions, then writes the aspect settings. Records that
     * fail validation are left out, so the written video list can be shorter than the JSON array.
     */
    private fun deserializeTrimmer(json: JSONObject) {
        val sessionFile = editorSessionHelper.sessionParamsFile
        //Prepare records from session json
        val recordsJson = json.getJSONArray("records")
        val records = mutableListOf<SerializableVideoParams.SerializableVideoSourceParams?>()
        for (i in 0 until recordsJson.length()) {
            records.add(
                deserializeVideoRecord(recordsJson.getJSONObject(i))?.run {
                    this.toSerializableData()
                }
            )
        }
        val videos = records.filterNotNull()
        //Prepare transitions from session json
        val transitionsJson = json.getJSONArray("transitions")
        val transitions = mutableListOf<String>()
        // Each transition id is turned into an effect class simple name. An unknown id contributes
        // an empty string rather than being skipped, so each transition stays at its position in
        // the list.
        for (i in 0 until transitionsJson.length()) {
            val id = transitionsJson.getLong(i)
            val effectClass = VideoEffectsHelper.getClassByEffectId(id)?.simpleName ?: ""
            transitions.add(effectClass)
        }
        //Write
        SessionJsonSerializer.serializeTrimmerSession(
            dest = sessionFile,
            trimmerParams = SerializableVideoParams(videos, transitions)
        )
        // A nonzero aspect is mapped through detectAspectSettings. A zero aspect falls back to
        // Original, built from the first valid video's ratio, which itself stays 0.0 when no
        // metadata could be read.
        if (json.getDouble("aspect") != 0.0) {
            SessionJsonSerializer.serialize(
                sessionFile,
                EditorAspectSettings.detectAspectSettings(json.getDouble("aspect"))
            )
        } else {
            SessionJsonSerializer.serialize(
                sessionFile,
                EditorAspectSettings.Original(AspectRatio(firstVideoAspectRatio))
            )
        }
    }

    /**
     * Writes the videos first, with no transitions, then writes a single effects block. That block
     * combines color, volume, music, text, sticker and visual effects.
     */
    private suspend fun deserializeEditor(json: JSONObject) {
        val sessionFile = editorSessionHelper.sessionParamsFile
        //Prepare records from session json
        val recordsJson = json.getJSONArray("records")
        val records = mutableListOf<SerializableVideoParams.SerializableVideoSourceParams?>()
        for (i in 0 until recordsJson.length()) {
            records.add(
                deserializeVideoRecord(recordsJson.getJSONObject(i))?.run {
                    this.toSerializableData()
                }
            )
        }
        val videos = records.filterNotNull()
        //Write videos
        SessionJsonSerializer.serializeEditorSession(
            sessionFile,
            SerializableVideoParams(videos, emptyList())
        )
        //Prepare music effects from session json
        val musicEffectsJson = json.getJSONArray("musicEffects")
        val musicEffects = mutableListOf<SerializableMusicEffectParams?>()
        for (i in 0 until musicEffectsJson.length()) {
            musicEffects.add(deserializeMusicEffect(musicEffectsJson.getJSONObject(i)))
        }
        // Music entries that failed copying or validation came back as null and are dropped here.
        val filledMusicEffects = musicEffects.filterNotNull()
        //Prepare text effects from session json
        val textEffectsJson = json.getJSONArray("textEffects")
        val textEffects = mutableListOf<SerializableObjectEffectParams.Text>()
        // Text and sticker effects each keep their own counter starting at 0, so the third text
        // effect gets timelineIndex 2 regardless of how many stickers exist.
        var textEffectTimelineIndex = 0
        for (i in 0 until textEffectsJson.length()) {
            textEffects.add(
                deserializeTextEffect(
                    textEffectsJson.getJSONObject(i),
                    textEffectTimelineIndex++
                )
            )
        }
        //Prepare sticker effects from session json
        val stickerEffectsJson = json.getJSONArray("stickerEffects")
        val stickerEffects = mutableListOf<SerializableObjectEffectParams.Sticker>()
        var stickerEffectTimelineIndex = 0
        for (i in 0 until stickerEffectsJson.length()) {
            stickerEffects.add(
                deserializeStickerEffect(
                    stickerEffectsJson.getJSONObject(i),
                    stickerEffectTimelineIndex++
                )
            )
        }
        //Prepare video effects from session json
        val arEffects = (arEffectsRepository.getEffects()
                as? EffectsLoadingResult.Success)?.data ?: emptyList()
        // Visual effects are only restored when the AR effect list loaded and is non-empty. A
        // JSONException in any entry discards all visual effects, not just that entry. An
        // IOException from a missing or undownloadable mask is not caught here and leaves
        // deserialize.
        val visualEffects = if (arEffects.isNotEmpty()) {
            try {
                val array = json.getJSONArray("visualEffects")
                val mutableList = mutableListOf<SerializableTimedEffectParams>()
                for (i in 0 until array.length()) {
                    val jsonObject = array.getJSONObject(i)
                    val deserializedEffect = deserializeTimedEffect(jsonObject, arEffects)
                    mutableList.add(deserializedEffect)
                }
                mutableList
            } catch (error: JSONException) {
                Log.w(TAG, "Can't parse effect JSON", error)
                emptyList()
            }
        } else {
            Log.w(TAG, "Can't load masks")
            emptyList()
        }
        //Write effects
        SessionJsonSerializer.serializeEditorEffects(sessionFile) {
            SessionJsonSerializer.SerializedEditorEffects(
                color = json.getStringOrNull("color")?.run { SerializableColorParams(this) },
                videoVolume = json.getFloat("volume"),
                musicEffects = filledMusicEffects,
                objectEffects = textEffects + stickerEffects,
                visualEffects = visualEffects
            )
        }
    }

    /**
     * Text is restored as a copied bitmap plus its appearance parameters. The stored "order" value
     * becomes the creation timestamp, which keeps the original ordering of effects.
     */
    private fun deserializeTextEffect(
        json: JSONObject,
        timelineIndex: Int
    ): SerializableObjectEffectParams.Text {
        return SerializableObjectEffectParams.Text(
            uuid = ParcelUuid(UUID.randomUUID()),
            coordinatesParams = deserializeEffectCoordinates(json.getJSONObject("coordinates")),
            startOnTimelineMs = json.getLong("startOnTimelineMs"),
            effectDurationMs = json.getLong("durationMs"),
            timelineIndex = timelineIndex,
            creationTimestampMs = json.getLong("order"),
            bitmapUri = copyFile(json.getString("sourceUri"), storageProvider.moviesDir),
            appearanceParams = deserializeTextParams(json.getJSONObject("appearanceParams"))
        )
    }

    /**
     * Saved colors are plain ints, so each is matched back to the first text color resource that
     * resolves to the same value in this context.
     */
    private fun deserializeTextParams(json: JSONObject): TextOnVideoAppearanceParams {
        val foregroundColorInt = json.getInt("foregroundColor")
        val backgroundColorInt = json.getInt("backgroundColor")
        val foregroundColorRes = colorProvider.textColorResourcesList.firstOrNull { res ->
            ContextCompat.getColor(context, res) == foregroundColorInt
        } ?: colorProvider.defaultForegroundColorResource
        // An unmatched background falls back to a resource chosen by colorProvider from the
        // resolved foreground resource.
        val backgroundColorRes = colorProvider.textColorResourcesList.firstOrNull { res ->
            ContextCompat.getColor(context, res) == backgroundColorInt
        } ?: colorProvider.findColorResource(foregroundColorRes, true)
        return TextOnVideoAppearanceParams(
            text = json.getString("text"),
            alignmentType = json.getInt("alignmentType"),
            foregroundColorRes = foregroundColorRes,
            backgroundColorRes = backgroundColorRes,
            typefaceIndex = json.getStringOrNull("typefaceIndex")?.toIntOrNull() ?: 0,
            isTextFillBackground = json.getBoolean("isTextFillBackground"),
            textFontName = json.getStringOrNull("textFontName") ?: "",
            isCaptionEffect = json.getBooleanOrNull("isCaptionEffect") ?: false
        )
    }

    /**
     * Stickers are always restored as local hi-res files with an empty title and URL, so they do
     * not depend on any remote source.
     */
    private fun deserializeStickerEffect(
        json: JSONObject,
        timelineIndex: Int
    ): SerializableObjectEffectParams.Sticker {
        return SerializableObjectEffectParams.Sticker(
            uuid = ParcelUuid(UUID.randomUUID()),
            uri = copyFile(json.getString("sourceUri"), storageProvider.moviesDir),
            title = "",
            isHiRes = true,
            hiResUrl = "",
            startOnTimelineMs = json.getLong("startOnTimelineMs"),
            effectDurationMs = json.getLong("durationMs"),
            coordinatesParams = deserializeEffectCoordinates(json.getJSONObject("coordinates")),
            timelineIndex = timelineIndex,
            creationTimestampMs = json.getLong("order")
        )
    }

    /**
     * Id 100 marks an effect that is not a system effect. It is resolved by a case-insensitive
     * name match on "info" against the loaded AR effects. Any other id is mapped to a drawable
     * class through VideoEffectsHelper and carries no extra info.
     */
    private suspend fun deserializeTimedEffect(
        json: JSONObject,
        arEffects: List<ArEffect>
    ): SerializableTimedEffectParams {
        val notSystemEffectId = 100L
        val id = json.getLong("id")
        val maskUri: String
        val maskSourceType: String
        if (id == notSystemEffectId) {
            val effectName = json.getString("info").lowercase()
            val effect = arEffects.firstOrNull { it.name.lowercase() == effectName }
            if (effect != null) {
                // Network-hosted effects are fetched through the repository so that additionalInfo
                // holds the fetched effect's uri. A failed fetch throws instead of storing the
                // remote address.
                val effectUri = if (URLUtil.isNetworkUrl(effect.uri)) {
                    val effectFile = (arEffectsRepository.getEffectData(effect)
                            as? EffectsLoadingResult.Success<ArEffect>)?.data
                    effectFile?.uri ?: throw IOException("Cant download mask")
                } else {
                    effect.uri
                }
                maskUri = effectUri
                maskSourceType = MaskDrawable::class.java.simpleName
            } else {
                throw IOException("Cant find mask")
            }
        } else {
            maskUri = ""
            maskSourceType = VideoEffectsHelper.getClassByEffectId(id)?.simpleName ?: ""
        }
        return SerializableTimedEffectParams(
            drawableClassName = maskSourceType,
            startOnTimelineMs = json.getLong("startOnTimelineMs"),
            effectDurationMs = json.getLong("durationMs"),
            type = if (id == notSystemEffectId) 4 else {
                when {
                    id in 200..299 -> 3
                    id in 300..499 -> 8
                    else -> 1
                }
            },
            additionalInfo = maskUri
        )
    }

    /**
     * The saved coordinates are fractions of the frame, scaled here to the editor video size for
     * the current aspect. For example, a width of 1080 with x1 0.25 and x2 0.75 gives x 270 and
     * width 540. The session's aspect settings are preferred over the provider's default.
     */
    private fun deserializeEffectCoordinates(json: JSONObject): ObjectEffectCoordinatesParams {
        val videoDimensions = mediaResolutionProvider.provideOptimalEditorVideoSize()
        val aspect = editorSessionHelper.aspectSettings?.aspectRatio ?: aspectRatioProvider.provide()
        val videoSize = mediaSizeResolver.resolveSize(videoDimensions, aspect)

        return ObjectEffectCoordinatesParams(
            x = videoSize.width * json.getFloat("x1"),
            y = videoSize.height * json.getFloat("y1"),
            width = videoSize.width * (json.getFloat("x2") - json.getFloat("x1")),
            height = videoSize.height * (json.getFloat("y2") - json.getFloat("y1")),
            scale = json.getFloat("scale"),
            rotation = json.getFloat("rotation")
        )
    }

    private fun deserializeMusicEffect(json: JSONObject): SerializableMusicEffectParams? {
        // A missing equalizerId falls back to 0. When no equalizer provider's class name matches
        // the resolved class, the filter graph stays null.
        val sourceEffectId = json.getLongOrNull("equalizerId") ?: 0L
        val sourceClass = VideoEffectsHelper.getClassByEffectId(sourceEffectId)
        val equalizerEffectProvider = editorEffects.equalizer.firstOrNull { effectProvider ->
            effectProvider.clazz.simpleName == sourceClass?.simpleName
        }
        val equalizerEffect = equalizerEffectProvider?.provide()
        val equalizerEffectFilterGraph = equalizerEffect?.filterGraph
        //Copy track audio; a file already copied for an earlier entry is shared and kept
        val isMusicCopiedHere = !filesCache.containsKey(json.getString("sourceUri"))
        val musicAudioUri = copyFile(json.getString("sourceUri"), storageProvider.audioDir)
        //Validate track
        val musicValidationResult = trackValidator.validateByUri(
            trackUri = musicAudioUri,
            minTrackDurationMs = 0
        )
        // Both the music file and the playback file must validate. A failure on either deletes
        // the copies this effect made and drops the whole effect.
        if (musicValidationResult != TrackDataValidationResult.ACCEPTABLE) {
            musicAudioUri.toFile().delete()
            return null
        }
        //Copy playback audio
        val backgroundAudioUri = copyFile(json.getString("playUri"), storageProvider.audioDir)
        //Validate playback audio
        val backgroundValidationResult = trackValidator.validateByUri(
            trackUri = backgroundAudioUri,
            minTrackDurationMs = 0
        )
        if (backgroundValidationResult != TrackDataValidationResult.ACCEPTABLE) {
            backgroundAudioUri.toFile().delete()
            if (isMusicCopiedHere) {
                musicAudioUri.toFile().delete()
                // The cache entry is removed together with the deleted file. This makes a later
                // entry with the same sourceUri copy the file again instead of receiving a Uri to
                // a deleted file.
                filesCache.remove(json.getString("sourceUri"))
            }
            return null
        }
        //Return track params
        return SerializableMusicEffectParams(
            ParcelUuid(UUID.randomUUID()),
            musicAudioUri,
            backgroundAudioUri,
            equalizerEffectFilterGraph,
            json.getLong("durationMs"),
            json.getLong("startOnSourceMs"),
            json.getLong("startOnTimelineMs"),
            json.getFloat("volume"),
            json.getInt("timelineIndex"),
            json.getString("title"),
            json.getLong("sourceDurationMs"),
            MusicEffectType.valueOf(json.getString("type").uppercase()),
            json.getLong("durationMs"),
            musicAudioUri,
            json.getStringOrNull("artist"),
            FadeEffect.EMPTY
        )
    }

    /**
     * Returns null when the copied file is not a valid video, after deleting the copy. An
     * unrecognised "type" string makes enumValueOf throw instead.
     */
    private fun deserializeVideoRecord(json: JSONObject): VideoRecordRange? {
        val type = json.getString("type").uppercase().let { enumValueOf<VideoSourceType>(it) }
        // Each source type has its own storage directory. PIP shares the camera storage, and both
        // slideshow kinds share the slideshow storage.
        val fileStorage = when (type) {
            VideoSourceType.PIP,
            VideoSourceType.CAMERA -> editorSessionHelper.cameraStorage
            VideoSourceType.GALLERY -> editorSessionHelper.moviesStorage
            VideoSourceType.CAMERA_SLIDESHOW,
            VideoSourceType.SLIDESHOW -> editorSessionHelper.slideshowStorage
        }
        val uri = copyFile(json.getString("sourceUri"), fileStorage)
        //Validate record
        val validationResult = videoValidator.getValidationResult(uri)
        if (validationResult != MediaValidationResultType.VALID_FILE) {
            uri.toFile().delete()
            return null
        }
        // This runs only for records that passed validation, so invalid files never decide the
        // fallback aspect ratio.
        calculateFirstVideoAspectRatio(uri)
        return VideoRecordRange(
            durationMs = json.getLong("durationMs"),
            speed = json.optDouble("speed", 1.0).toFloat(),
            sourceUri = uri,
            playFromMs = json.getLong("fromMs"),
            playToMs = json.getLong("toMs"),
            rotation = Rotation.fromAngle(json.getInt("rotation")),
            type = type,
            pipApplied = json.optBoolean("isPIP", false)
        )
    }

    /**
     * 0.0 means not yet known. It is set once, from the first valid record whose metadata yields a
     * ratio.
     */
    private var firstVideoAspectRatio: Double = 0.0

    private fun calculateFirstVideoAspectRatio(sourceUri: Uri) {
        // When metadata is missing the value stays 0.0, so the next valid record gets another
        // chance to set it.
        if (firstVideoAspectRatio == 0.0) {
            firstVideoAspectRatio = FileMetadataRetriever.getForUri(sourceUri)?.aspectRatio ?: 0.0
        }
    }

    /**
     * Copies the playback fields of a record into the trimmer and editor form. Speed is not among
     * the copied fields.
     */
    private fun VideoDetails.toSerializableData(): SerializableVideoParams.SerializableVideoSourceParams {
        return SerializableVideoParams.SerializableVideoSourceParams(
            sourceUri,
            playFromMs,
            playToMs,
            durationMs,
            rotation,
            type,
            pipApplied
        )
    }

    /**
     * Copies a draft file once per name and returns the cached Uri on later calls. If the body
     * throws, nothing is cached.
     */
    private fun copyFile(name: String, destinationDir: File): Uri {
        return filesCache.getOrPut(name) {
            val destFile = File(destinationDir, name)
            val basePath = destinationDir.canonicalPath
            val destPath = destFile.canonicalPath
            // Canonical paths resolve "..", so a name such as "../x" that would land outside
            // destinationDir is rejected before any file is created.
            if (!destPath.startsWith(basePath + File.separator)) {
                throw IOException("Invalid file name")
            }
            // The destination stream is opened before readFile runs and closed by use after it
            // returns. For that reason the copy must happen inside the callback, not later.
            destFile.outputStream().use { fileOut ->
                readFile(name) { inputStream ->
                    inputStream.copyTo(fileOut)
                }
            }
            destFile.toUri()
        }
    }

    companion object {
        private const val TAG = "SessionDeserializer"
    }
}
