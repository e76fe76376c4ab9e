/*
 * Converts editing-session settings to and from org.json JSONObject values, with one nested object
 * per kind of setting. Each nested object has a public KEY for its slot in a larger session
 * object, and private field names for its contents. Each create function builds a JSONObject from
 * a Kotlin map. Each extract function reads the same fields back inside runCatching and returns
 * null, rather than throwing, when a required field is missing, has the wrong type or fails to
 * parse. Create and extract must use matching field names, and the nested objects share no state.
 */
package com.fenriro.sdk.veui.data

import android.net.Uri
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.domain.SerializableCameraTrackParams
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.ui.ext.getFloat
import com.fenriro.sdk.core.ui.ext.getStringOrNull
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.veui.domain.SerializableColorParams
import com.fenriro.sdk.veui.domain.SerializableVideoParams
import com.fenriro.sdk.veui.domain.SerializableVideoParams.SerializableVideoSourceParams
import org.json.JSONObject
import java.util.UUID

internal object JsonParamFieldNames {

    object Trimmer {
        const val KEY = "trimmer"
        private const val FIELD_SOURCES = "sources"
        private const val FIELD_SOURCE_URI = "uri"
        private const val FIELD_SOURCE_FROM_MS = "from"
        private const val FIELD_SOURCES_TO_MS = "to"
        private const val FIELD_DURATION_MS = "duration"
        private const val FIELD_SOURCES_ROTATION = "rotation"
        private const val FIELD_SOURCES_TYPE = "type"
        private const val FIELD_PIP_APPLIED = "pipApplied"
        private const val FIELD_TRANSITIONS = "transitions"

        /**
         * Each source becomes a map and the sources become an array. JSONObject wraps the maps and
         * arrays into nested JSON objects and arrays. Transitions are written as an array, which
         * extractTrimmerSessionFromJson reads back as strings.
         */
        fun createTrimmerSessionJsonObject(params: SerializableVideoParams): JSONObject {
            return JSONObject(
                mapOf(
                    FIELD_SOURCES to params.sources.map {
                        it.toJsonObject()
                    }.toTypedArray(),
                    FIELD_TRANSITIONS to params.transitions.toTypedArray()
                )
            )
        }

        /**
         * A single bad source throws and discards the whole session, so the result is never a
         * partial list. A bad source can be a missing key, a non-numeric time, or a rotation or
         * type name unknown to valueOf. A missing pipApplied flag does not fail and defaults to
         * false.
         */
        fun extractTrimmerSessionFromJson(trimmerJsonObject: JSONObject): SerializableVideoParams? {
            return runCatching {
                val jsonArray = trimmerJsonObject.getJSONArray(FIELD_SOURCES)
                val sources: ArrayList<SerializableVideoSourceParams> = ArrayList()
                for (i in 0 until jsonArray.length()) {
                    val sourceObject = jsonArray.getJSONObject(i)
                    // The arguments are positional, so their order must follow the
                    // SerializableVideoSourceParams constructor: uri, from, to, duration,
                    // rotation, type, then pipApplied.
                    val source = SerializableVideoSourceParams(
                        // Strip escape backslashes from the stored uri
                        Uri.parse(sourceObject.getString(FIELD_SOURCE_URI).replace("\\", "")),
                        sourceObject.getLong(FIELD_SOURCE_FROM_MS),
                        sourceObject.getLong(FIELD_SOURCES_TO_MS),
                        sourceObject.getLong(FIELD_DURATION_MS),
                        Rotation.valueOf(sourceObject.getString(FIELD_SOURCES_ROTATION)),
                        VideoSourceType.valueOf(sourceObject.getString(FIELD_SOURCES_TYPE)),
                        sourceObject.optBoolean(FIELD_PIP_APPLIED, false),
                    )
                    sources.add(source)
                }

                // getJSONArray throws when "transitions" is absent. A trimmer object saved without
                // that array therefore yields null, not empty transitions.
                val transitionsJsonArray = trimmerJsonObject.getJSONArray(FIELD_TRANSITIONS)
                val transitions: ArrayList<String> = ArrayList()
                for (i in 0 until transitionsJsonArray.length()) {
                    transitions.add(transitionsJsonArray.getString(i))
                }

                SerializableVideoParams(sources, transitions)
            }.getOrNull()
        }

        /**
         * The values are plain strings, longs and a boolean, which JSONObject stores directly.
         * Rotation and type are saved by enum constant name so valueOf can restore them. Renaming
         * a constant makes older saved sessions fail to load.
         */
        private fun SerializableVideoSourceParams.toJsonObject() : Map<String, Any>
        = mapOf(
            JsonParamFieldNames.Trimmer.FIELD_SOURCE_URI to sourceUri.toString(),
            JsonParamFieldNames.Trimmer.FIELD_SOURCE_FROM_MS to fromPositionMs,
            JsonParamFieldNames.Trimmer.FIELD_SOURCES_TO_MS to toPositionMs,
            JsonParamFieldNames.Trimmer.FIELD_DURATION_MS to durationMs,
            JsonParamFieldNames.Trimmer.FIELD_SOURCES_ROTATION to rotation.name,
            JsonParamFieldNames.Trimmer.FIELD_SOURCES_TYPE to type.name,
            JsonParamFieldNames.Trimmer.FIELD_PIP_APPLIED to pipApplied,
        )
    }

    object Editor {
        const val KEY = "editor"
        const val FIELD_CAPTIONS_LOCATION = "captionsLocation"
        private const val FIELD_SOURCES = "sources"
        private const val FIELD_SOURCE_URI = "uri"
        private const val FIELD_SOURCE_FROM_MS = "from"
        private const val FIELD_SOURCES_TO_MS = "to"
        private const val FIELD_DURATION_MS = "duration"
        private const val FIELD_SOURCES_ROTATION = "rotation"
        private const val FIELD_SOURCES_TYPE = "type"
        private const val FIELD_PIP_APPLIED = "pipApplied"

        /**
         * Writes the same per-source fields as the trimmer but no transitions array.
         */
        fun createEditorSessionJsonObject(params: SerializableVideoParams): JSONObject {
            return JSONObject(
                mapOf(
                    FIELD_SOURCES to params.sources.map {
                        it.toJsonObject()
                    }.toTypedArray()
                )
            )
        }

        /**
         * Parses sources exactly as the trimmer does, with the same all-or-nothing failure.
         * Transitions are never read here, so the result always has an empty transitions list.
         */
        fun extractEditorSessionFromJson(editorJsonObject: JSONObject): SerializableVideoParams? {
            return runCatching {
                val jsonArray = editorJsonObject.getJSONArray(FIELD_SOURCES)
                val sources: ArrayList<SerializableVideoSourceParams> = arrayListOf()
                for (i in 0 until jsonArray.length()) {
                    val sourceObject = jsonArray.getJSONObject(i)
                    val source = SerializableVideoSourceParams(
                        // Strip escape backslashes from the stored uri
                        Uri.parse(sourceObject.getString(FIELD_SOURCE_URI).replace("\\", "")),
                        fromPositionMs = sourceObject.getLong(FIELD_SOURCE_FROM_MS),
                        toPositionMs = sourceObject.getLong(FIELD_SOURCES_TO_MS),
                        durationMs = sourceObject.getLong(FIELD_DURATION_MS),
                        rotation = Rotation.valueOf(sourceObject.getString(FIELD_SOURCES_ROTATION)),
                        type = VideoSourceType.valueOf(sourceObject.getString(FIELD_SOURCES_TYPE)),
                        pipApplied = sourceObject.optBoolean(FIELD_PIP_APPLIED, false),
                    )
                    sources.add(source)
                }
                SerializableVideoParams(
                    sources = sources,
                    transitions = emptyList()
                )
            }.getOrNull()
        }

        /**
         * The keys must match the ones read in extractEditorSessionFromJson, or reloading the
         * editor session returns null.
         */
        private fun SerializableVideoSourceParams.toJsonObject() : Map<String, Any>
                = mapOf(
            FIELD_SOURCE_URI to sourceUri.toString(),
            FIELD_SOURCE_FROM_MS to fromPositionMs,
            FIELD_SOURCES_TO_MS to toPositionMs,
            FIELD_DURATION_MS to durationMs,
            FIELD_SOURCES_ROTATION to rotation.name,
            FIELD_SOURCES_TYPE to type.name,
            FIELD_PIP_APPLIED to pipApplied,
        )
    }

    object Aspect {
        const val KEY = "aspect"
        private const val FIELD_ASPECT = "aspect"
        private const val FIELD_CLASS_NAME = "class_name"

        @Suppress("DEPRECATION")
        @OptIn(ExperimentalStdlibApi::class)
        fun createAspectJsonObject(aspect: AspectSettings?): JSONObject {
            return JSONObject(
                aspect?.let {
                    mapOf(
                        JsonParamFieldNames.Aspect.FIELD_ASPECT to it.aspectRatio.aspect,
                        JsonParamFieldNames.Aspect.FIELD_CLASS_NAME to it::class.java.name
                    )
                } ?: emptyMap<String, Any>()
            )
        }

        /**
         * Rebuilding tries, in order: a singleton object instance, then a constructor taking one
         * AspectRatio built from the stored double, then a no-argument constructor. For example, a
         * class whose only constructor takes an AspectRatio, stored with aspect 1.5, comes back as
         * that class built from AspectRatio(1.5). For a singleton object the stored ratio is
         * ignored.
         */
        fun extractAspectFromJson(jsonObject: JSONObject): AspectSettings? {
            return runCatching {
                // Class.forName throws if the stored class name no longer exists. runCatching
                // turns that into a null result.
                val clazz  = Class.forName(jsonObject.getString(FIELD_CLASS_NAME)).kotlin

                (clazz.objectInstance as AspectSettings?) ?: run {
                    // not a kotlin object, try to find a ratio constructor
                    val ratioConstructor = clazz.constructors.find {
                        // singleOrNull requires exactly one parameter, so a constructor that takes
                        // an AspectRatio plus other parameters is not chosen.
                        it.parameters.singleOrNull()?.type?.classifier == AspectRatio::class
                    }

                    if (ratioConstructor != null) {
                        // getDouble throws when the aspect field is missing, which makes the whole
                        // extraction return null.
                        val ratio = AspectRatio(jsonObject.getDouble(FIELD_ASPECT))
                        ratioConstructor.call(ratio) as AspectSettings
                    } else {
                        // failed to construct AspectSettings object using a ratio,
                        // try to construct with no args
                        val noArgsConstructor = clazz.constructors.find {
                            it.parameters.isEmpty()
                        }

                        // The safe cast yields null when no no-argument constructor exists or when
                        // the built instance is not an AspectSettings.
                        noArgsConstructor?.call() as? AspectSettings
                    }
                }
            }.getOrNull()
        }

    }

    object VideoVolume {
        const val KEY = "volume"
        private const val FIELD_VOLUME = "volume"

        /**
         * Stores the volume under a field whose name equals KEY.
         */
        fun createJsonObject(volume: Float): JSONObject = JSONObject(
            mapOf(FIELD_VOLUME to volume)
        )

        /**
         * Any failure to read the field as a float gives null rather than an exception.
         */
        fun extractFromJson(jsonObject: JSONObject): Float? = runCatching {
            jsonObject.getFloat(FIELD_VOLUME)
        }.getOrNull()
    }

    object MaxCameraVideoDuration {
        const val KEY = "maxCameraVideoDuration"
        private const val FIELD_MAX_CAMERA_VIDEO_DURATION = "maxCameraVideoDuration"

        /**
         * The value is written under KEY but read under FIELD_MAX_CAMERA_VIDEO_DURATION. This
         * works only while the two constants hold the same string.
         */
        fun createJsonObject(maxCameraVideoDuration: Long): JSONObject = JSONObject(
            mapOf(KEY to maxCameraVideoDuration)
        )

        /**
         * Returns null when the field is missing or cannot be read as a long.
         */
        fun extractFromJson(jsonObject: JSONObject): Long? = runCatching {
            jsonObject.getLong(FIELD_MAX_CAMERA_VIDEO_DURATION)
        }.getOrNull()
    }

    object Color {
        const val KEY = "colorOnVideo"

        private const val FIELD_TITLE = "title"

        /**
         * Only the title is stored, so a color is restored from its title alone.
         */
        fun createColorJsonObject(color: SerializableColorParams): JSONObject {
            return JSONObject(
                mapOf(
                    FIELD_TITLE to color.title
                )
            )
        }

        /**
         * A missing title gives null.
         */
        fun extractColorFromJson(jsonObject: JSONObject): SerializableColorParams? {
            return runCatching {
                val title = jsonObject.getString(FIELD_TITLE)

                SerializableColorParams(
                    title
                )
            }.getOrNull()
        }
    }

    object CameraTrack {
        const val KEY = "cameraTrack"
        private const val FIELD_ID = "id"
        private const val FIELD_TITLE = "title"
        private const val FIELD_ARTIST = "artist"
        private const val FIELD_URI = "localUri"
        private const val FIELD_FROM_MS = "fromMS"
        private const val FIELD_TO_MS = "toMs"

        /**
         * Every value is written as a string, including the id and both millisecond bounds.
         */
        fun createCameraTrackObject(trackData: SerializableCameraTrackParams): JSONObject {
            return JSONObject(
                mapOf(
                    FIELD_ID to trackData.id.toString(),
                    FIELD_TITLE to trackData.title,
                    FIELD_ARTIST to trackData.artist,
                    FIELD_URI to trackData.localUri.toString(),
                    FIELD_FROM_MS to trackData.fromMs.toString(),
                    FIELD_TO_MS to trackData.toMs.toString(),
                )
            )
        }

        fun extractCameraTrackFromJson(jsonObject: JSONObject): SerializableCameraTrackParams? {
            return runCatching {
                // UUID.fromString throws on a malformed id, so the whole track becomes null.
                val id = UUID.fromString(jsonObject.getString(FIELD_ID))
                val title = jsonObject.getString(FIELD_TITLE)
                val artist = jsonObject.getStringOrNull(FIELD_ARTIST)
                val uri = Uri.parse(jsonObject.getString(FIELD_URI))
                // optLong converts the stored numeric strings back to longs. For example, "1500"
                // gives 1500, while a missing or unparsable value gives 0 instead of failing.
                val fromMS = jsonObject.optLong(FIELD_FROM_MS, 0L)
                val toMS = jsonObject.optLong(FIELD_TO_MS, 0L)

                SerializableCameraTrackParams(
                    id = id,
                    localUri = uri,
                    title = title,
                    artist = artist,
                    fromMs = fromMS,
                    toMs = toMS,
                )
            }.getOrNull()
        }
    }

    object EntryPoint {
        const val KEY = "entryPoint"
        private const val FIELD_ENTRY_POINT = "name"

        /**
         * Stores the entry point name as a single string field.
         */
        fun createEntryPointJsonObject(entryPoint: String): JSONObject {
            return JSONObject(
                mapOf(
                    FIELD_ENTRY_POINT to entryPoint
                )
            )
        }

        /**
         * Returns null when the name field is missing.
         */
        fun extractEntryPointFromJson(jsonObject: JSONObject): String?
        = runCatching {
            jsonObject.getString(FIELD_ENTRY_POINT)
        }.getOrNull()
    }
}
