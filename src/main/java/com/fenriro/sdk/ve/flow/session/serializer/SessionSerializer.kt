/*
 * Exports the current camera, trimmer and editor sessions as a draft: a JSON meta object plus a
 * copy of every media file it refers to, all sent through the caller's writeToOutput sink.
 * serialize() first asks each session provider to refresh its data, then builds the meta from
 * cameraSessionHelper.lastSession. Each session type is handed to its own extension serializer,
 * which in turn serializes tracks, video records and effects. Every media Uri met along the way
 * goes through copyFile, which exports it once and remembers the generated name in filesCache. The
 * meta file is written only after all media copies.
 */
package com.fenriro.sdk.ve.flow.session.serializer

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.Session
import com.fenriro.sdk.core.data.SessionType
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.core.session.SessionProvider
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.EditorEffects
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.session.EditorSession
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.session.VideoTrimmerSession
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStream

/**
 * writeToOutput is called once per exported file with that file's name and a lambda that writes
 * its bytes; the serializer itself only writes into the given stream.
 */
class SessionSerializer(
    private val context: Context,
    private val cameraSessionHelper: CameraSessionHelper,
    private val editorSessionHelper: EditorSessionHelper,
    private val sessionProviders: List<SessionProvider<*>>,
    private val editorEffects: EditorEffects,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val aspectRatioProvider: com.fenriro.sdk.core.domain.AspectRatioProvider,
    private val writeToOutput: (fileName: String, outputWriter: (OutputStream) -> Unit) -> Unit
) {

    /**
     * Maps each source Uri to the name it was exported under. It is never cleared, so a later
     * serialize() on the same instance reuses earlier names without copying the files again.
     */
    private val filesCache = mutableMapOf<Uri, String>()

    fun serialize() {
        // Refreshing first makes lastSession and each currentSession reflect the latest edits
        // before anything is read.
        sessionProviders.forEach { sessionProvider ->
            sessionProvider.updateCurrentSessionData()
        }
        // Building the meta runs every copyFile call, so all media files are already written when
        // the meta file is written.
        val jsonMeta = getJsonMeta()
        writeToOutput("exported_draft_meta.json") { outputStream ->
            outputStream.write(jsonMeta.toString().toByteArray())
        }
    }

    @Throws(JSONException::class)
    private fun getJsonMeta(): JSONObject = JSONObject().apply {
        // Keys are lowercased type names, e.g. CAMERA gives "camera"; two sessions of the same
        // type would leave only the later one.
        cameraSessionHelper.lastSession.forEach { session ->
            put(session.type.name.lowercase(), session.serialize())
        }
        // A null entryPoint removes the key under org.json's put semantics, so the meta then has
        // no entryPoint at all.
        put("entryPoint", editorSessionHelper.entryPoint?.name?.lowercase())
        put("version", 1)
    }

    @Throws(JSONException::class)
    private fun Session.serialize(): JSONObject {
        // Every session type gets its video records, including types that fall into the else
        // branch with no other data.
        val records = mapOf(
            "records" to videoRecords.map { videoDetails ->
                videoDetails.serialize()
            }
        )
        // The records map is added after the type-specific map, so its "records" key wins over any
        // same-named key.
        return JSONObject(
            when (type) {
                SessionType.CAMERA -> {
                    mapOf(
                        "track" to musicTrack?.serialize()
                    )
                }

                SessionType.TRIMMER -> {
                    // first() throws if no trimmer provider is registered, and the cast fails if
                    // its current session is of another class.
                    val trimmerSession = sessionProviders
                        .first { it is VideoTrimmerSessionProvider }
                        .currentSession as VideoTrimmerSession
                    trimmerSession.serialize()
                }

                SessionType.EDITOR -> {
                    val editorSession = sessionProviders
                        .first { it is EditorSessionProvider }
                        .currentSession as EditorSession

                    editorSession.serialize()
                }

                else -> emptyMap()
            } + records
        )
    }

    /**
     * The duration is derived from the bounds, e.g. fromMs 2000 and toMs 7000 give 5000; the track
     * file is exported through copyFile.
     */
    private fun TrackData.serialize(): Map<String, Any?> = mapOf(
        "title" to title,
        "artist" to artist,
        "startOnSourceMs" to fromMs,
        "effectDurationMs" to toMs - fromMs,
        "sourceUri" to copyFile(localUri),
    )

    /**
     * Each transition name is matched by class simple name, and unmatched names become 0L, so the
     * exported list keeps the same length and order.
     */
    private fun VideoTrimmerSession.serialize() = mapOf<String, Any?>(
        "transitions" to transitions.value.map { name ->
            editorEffects.transitions
                .firstOrNull { provider ->
                    provider.clazz.simpleName == name
                }
                ?.let { provider ->
                    VideoEffectsHelper.getIdByEffectClass(provider.clazz)
                }
                ?: 0L
        },
        "aspect" to if (aspect.value is EditorAspectSettings.Original) {
            // An Original aspect has no fixed ratio and is written as 0.0; any other setting
            // writes its numeric ratio.
            0.0
        } else {
            aspect.value.aspectRatio.aspect
        }
    )

    /**
     * Object effects are split by subclass; object effects that are neither Text nor Sticker are
     * not exported.
     */
    private fun EditorSession.serialize() = effects.value.let { serializedEffects ->
        mapOf(
            "volume" to serializedEffects.videoVolume,
            "color" to serializedEffects.color?.title?.lowercase(),
            "musicEffects" to serializedEffects.musicEffects.map { it.serialize() },
            // effects of type 6 are not exported
            "visualEffects" to serializedEffects.visualEffects.filter {
                it.type != 6
            }.map { serializableTimedEffectParams ->
                serializableTimedEffectParams.serialize()
            },
            "textEffects" to serializedEffects.objectEffects.filterIsInstance<SerializableObjectEffectParams.Text>()
                .map {
                    it.serialize()
                },
            "stickerEffects" to serializedEffects.objectEffects
                .filterIsInstance<SerializableObjectEffectParams.Sticker>().map {
                    it.serialize()
                }
        )
    }

    private fun SerializableMusicEffectParams.serialize(): Map<String, Any?> {
        // The equalizer is found by comparing each provider's filter graph with this effect's
        // filter; with no match, 0L is written.
        val equalizerId = editorEffects.equalizer
            .firstOrNull { provider ->
                provider.provide().filterGraph == equalizerEffectFilter
            }?.let { provider ->
                VideoEffectsHelper.getIdByEffectClass(provider.clazz)
            }
            ?: 0L
        // sourceUri and playUri are copied separately, but if they are the same Uri, the cache
        // gives both the same file name.
        return mapOf(
            "sourceUri" to copyFile(sourceUri),
            "title" to sourceTitle,
            "artist" to sourceArtist,
            "timelineIndex" to timelineIndex,
            "sourceDurationMs" to sourceDurationMs,
            "startOnSourceMs" to startOnSourceMs,
            "durationMs" to normalSpeedEffectDurationMs,
            "startOnTimelineMs" to startOnTimelineMs,
            "volume" to volume,
            "playUri" to copyFile(playUri),
            "equalizerId" to equalizerId,
            "type" to type.name.lowercase(),
        )
    }

    private fun SerializableTimedEffectParams.serialize(): Map<String, Any?> {
        // The effect id is looked up in the effect list matching the type code;
        // type 4 always maps to id 100, unknown types are not exported
        val index: Long? = when (type) {
            1 -> editorEffects.visual
                .firstOrNull { provider ->
                    provider.clazz.simpleName == drawableClassName
                }?.let { provider ->
                    VideoEffectsHelper.getIdByEffectClass(provider.clazz)
                }
            8 -> editorEffects.transitions
                .firstOrNull { provider ->
                    provider.clazz.simpleName == drawableClassName
                }?.let { provider ->
                    VideoEffectsHelper.getIdByEffectClass(provider.clazz)
                }
            3 -> editorEffects.time
                .firstOrNull { provider ->
                    provider.clazz.simpleName == drawableClassName
                }?.let { provider ->
                    VideoEffectsHelper.getIdByEffectClass(provider.clazz)
                }
            4 -> 100L
            else -> null
        }
        return index?.let { id ->
            mapOf(
                "startOnTimelineMs" to startOnTimelineMs,
                "durationMs" to effectDurationMs,
                "id" to id,
                "info" to (Uri.parse(additionalInfo).lastPathSegment ?: additionalInfo)
            )
        } ?: emptyMap()
    }

    /**
     * order holds the creation timestamp rather than an index; the text is exported as the
     * rendered bitmap file.
     */
    private fun SerializableObjectEffectParams.Text.serialize() = mapOf(
        "sourceUri" to copyFile(bitmapUri),
        "startOnTimelineMs" to startOnTimelineMs,
        "durationMs" to effectDurationMs,
        "appearanceParams" to appearanceParams.serialize(),
        "coordinates" to coordinatesParams.serialize(),
        "order" to creationTimestampMs,
    )

    private fun SerializableObjectEffectParams.Sticker.serialize() = mapOf(
        "sourceUri" to copyFile(uri),
        "startOnTimelineMs" to startOnTimelineMs,
        "durationMs" to effectDurationMs,
        "coordinates" to coordinatesParams.serialize(),
        "order" to creationTimestampMs,
    )

    /**
     * Coordinates are written as fractions of the editor video size for the session's aspect
     * ratio, or the provider default when none is set. For example, x = 270 and width = 540 in a
     * width of 1080 give x1 = 0.25 and x2 = 0.75. The size is resolved again on each call.
     */
    private fun ObjectEffectCoordinatesParams.serialize() = mediaSizeResolver.resolveSize(
        mediaResolutionProvider.provideOptimalEditorVideoSize(),
        editorSessionHelper.aspectSettings?.aspectRatio
            ?: aspectRatioProvider.provide()
    ).let { mediaSize ->
        mapOf(
            "x1" to x / mediaSize.width,
            "y1" to y / mediaSize.height,
            "x2" to (x + width) / mediaSize.width,
            "y2" to (y + height) / mediaSize.height,
            "scale" to scale,
            "rotation" to rotation,
        )
    }

    /**
     * Colour resource ids are turned into packed colour ints through the context, and
     * typefaceIndex is written as a string.
     */
    private fun TextOnVideoAppearanceParams.serialize() = mapOf(
        "text" to text,
        "alignmentType" to alignmentType,
        "typefaceIndex" to typefaceIndex.toString(),
        "isTextFillBackground" to isTextFillBackground,
        "foregroundColor" to ContextCompat.getColor(context, foregroundColorRes),
        "backgroundColor" to ContextCompat.getColor(context, backgroundColorRes),
        "textFontName" to textFontName
    )

    private fun VideoDetails.serialize() = mapOf(
        "sourceUri" to copyFile(sourceUri),
        "durationMs" to durationMs,
        "fromMs" to playFromMs,
        "speed" to speed,
        "toMs" to playToMs,
        "rotation" to rotation.angle,
        "type" to type.toString().lowercase(),
        "isPIP" to pipApplied
    )

    /**
     * A cached Uri returns at once, without being read again. Otherwise the name is a nanoTime
     * stamp plus the extension, e.g. "123456789.mp4". A null input stream raises IOException. The
     * cache is filled only after the write, so a failed copy leaves no entry.
     */
    @Throws(IOException::class)
    private fun copyFile(uri: Uri): String {
        val cachedFile = filesCache[uri]
        if (cachedFile != null) {
            return cachedFile
        }
        val filename = "${System.nanoTime()}.${uri.getExtension()}"
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            writeToOutput(filename) { outputStream ->
                inputStream.copyTo(outputStream)
            }
        } ?: throw IOException("Can't copy")
        filesCache[uri] = filename
        return filename
    }

    /**
     * Content Uris get their extension from their MIME type; any other Uri goes through toFile,
     * which expects a file scheme. When no extension is found, the generated name ends in a bare
     * dot.
     */
    private fun Uri.getExtension(): String = when (scheme) {
        ContentResolver.SCHEME_CONTENT ->
            MimeTypeMap.getSingleton().getExtensionFromMimeType(
                context.contentResolver.getType(this)
            )

        else ->
            toFile().extension
    } ?: ""

}
