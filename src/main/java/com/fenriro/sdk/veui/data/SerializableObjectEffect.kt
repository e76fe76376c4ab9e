/*
 * Converts the editor's on-video effects (text, stickers, timed effects, music and blur) to and
 * from org.json objects. Each nested object pairs a create method, which flattens one effect into
 * a JSONObject, with an extract method, which rebuilds a list of effects from a JSONArray of such
 * objects by reading back the same key strings. The outer object holds the timing and timeline
 * keys and the coordinates helpers, which several nested objects share, so those values have one
 * JSON shape across effect kinds. Extraction never throws for a bad element: each element is
 * parsed inside runCatching, and any element that fails is left out of the returned list.
 */
package com.fenriro.sdk.veui.data

import android.net.Uri
import android.os.ParcelUuid

import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.ui.ext.getBooleanOrNull
import com.fenriro.sdk.core.ui.ext.getFloat
import com.fenriro.sdk.core.ui.ext.getStringOrNull
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams

import org.json.JSONArray
import org.json.JSONObject

/**
 * Nested objects reach the private constants and helpers below by qualifying them with
 * SerializableObjectEffect. Kotlin lets a nested object read its enclosing object's private
 * members, so these stay private to this file's serializers.
 */
internal object SerializableObjectEffect {

    /**
     * These keys are shared across effect kinds, and each create method and its matching extract
     * must use the same constant. If a string here changes, JSON written with the old string no
     * longer yields those effects, and they are dropped silently rather than reported. Not every
     * kind writes all four: TimedEffect writes only start time and duration, and Music writes no
     * creation timestamp.
     */
    private const val FIELD_START_TIME_MS = "start_time"
    private const val FIELD_DURATION_MS = "duration"
    private const val FIELD_TIMELINE_INDEX = "timeline_index"
    private const val FIELD_CREATION_TIMESTAMP_MS = "creation_timestamp"
    private const val FIELD_COORDINATES_X = "x"
    private const val FIELD_COORDINATES_Y = "y"
    private const val FIELD_COORDINATES_WIDTH = "width"
    private const val FIELD_COORDINATES_HEIGHT = "height"
    private const val FIELD_COORDINATES_SCALE = "scale"
    private const val FIELD_COORDINATES_ROTATION = "rotation"

    /**
     * Writes the six coordinate values as flat keys in their own object. Text, Sticker and Blur
     * nest that object under "coordinates_params", and toObjectEffectCoordinatesParams below reads
     * it back key for key.
     */
    private fun ObjectEffectCoordinatesParams.toJson(): JSONObject {
        return JSONObject(mapOf(
            FIELD_COORDINATES_X to x,
            FIELD_COORDINATES_Y to y,
            FIELD_COORDINATES_WIDTH to width,
            FIELD_COORDINATES_HEIGHT to height,
            FIELD_COORDINATES_SCALE to scale,
            FIELD_COORDINATES_ROTATION to rotation,
        ))
    }

    /**
     * Every one of the six keys is required. Any exception thrown here propagates to the
     * runCatching in the calling extract method, which then drops the whole effect, not only its
     * coordinates.
     */
    private fun JSONObject.toObjectEffectCoordinatesParams(): ObjectEffectCoordinatesParams {
        return ObjectEffectCoordinatesParams(
            x = getFloat(FIELD_COORDINATES_X),
            y = getFloat(FIELD_COORDINATES_Y),
            width = getFloat(FIELD_COORDINATES_WIDTH),
            height = getFloat(FIELD_COORDINATES_HEIGHT),
            scale = getFloat(FIELD_COORDINATES_SCALE),
            rotation = getFloat(FIELD_COORDINATES_ROTATION),
        )
    }

    /**
     * Serializes text overlays. Besides the shared timing fields, each entry nests two
     * sub-objects: one for appearance and one for coordinates.
     */
    internal object Text {
        const val KEY = "textOnVideo"

        private const val FIELD_UUID = "uuid"
        private const val FIELD_APPEARANCE_PARAMS = "appearance_params"
        private const val FIELD_COORDINATES_PARAMS = "coordinates_params"
        private const val FIELD_BITMAP_URI = "bitmap_uri"

        /**
         * These keys are written inside the nested "appearance_params" object, not at the top
         * level of the effect entry. That is why "text" and the color keys cannot clash with the
         * entry's own keys.
         */
        private const val FIELD_APPEARANCE_TEXT = "text"
        private const val FIELD_APPEARANCE_ALIGNMENT_TYPE = "alignment_type"
        private const val FIELD_APPEARANCE_TYPEFACE_INDEX = "typeface_index"
        private const val FIELD_APPEARANCE_TEXT_FILL_BACKGROUND = "text_fill_background"
        private const val FIELD_APPEARANCE_FOREGROUND_COLOR_RES = "foreground_color"
        private const val FIELD_APPEARANCE_BACKGROUND_COLOR_RES = "background_color"
        private const val FIELD_APPEARANCE_TEXT_FONT_NAME = "text_font_name"
        /**
         * This flag is written and read together with the appearance values, inside
         * "appearance_params". Reading tolerates its absence: when the key is missing, the flag
         * defaults to false.
         */
        private const val FIELD_IS_CAPTION_EFFECT = "is_caption_effect"

        /**
         * The uuid and the bitmap Uri are stored as strings via toString, and extractTextEffects
         * turns them back into objects with ParcelUuid.fromString and Uri.parse.
         */
        fun createTextEffectJsonObject(textEffect: SerializableObjectEffectParams.Text): JSONObject {
            return JSONObject(
                mapOf(
                    FIELD_UUID to textEffect.uuid.toString(),
                    FIELD_BITMAP_URI to textEffect.bitmapUri.toString(),
                    SerializableObjectEffect.FIELD_START_TIME_MS to textEffect.startOnTimelineMs,
                    SerializableObjectEffect.FIELD_DURATION_MS to textEffect.effectDurationMs,
                    SerializableObjectEffect.FIELD_TIMELINE_INDEX to textEffect.timelineIndex,
                    FIELD_APPEARANCE_PARAMS to textEffect.appearanceParams.toJson(),
                    FIELD_COORDINATES_PARAMS to textEffect.coordinatesParams.toJson(),
                    SerializableObjectEffect.FIELD_CREATION_TIMESTAMP_MS to textEffect.creationTimestampMs,
                )
            )
        }

        /**
         * Entries come back in array order, minus any that fail. For example, an array of three
         * objects whose second lacks "bitmap_uri" gives a two-element list built from elements 0
         * and 2. An empty array gives an empty list.
         */
        fun extractTextEffects(sourceJsonArray: JSONArray): List<SerializableObjectEffectParams.Text> {
            return (0 until sourceJsonArray.length()).mapNotNull { index ->
                runCatching {
                    // Inside with, calls such as getString, getLong and getJSONObject resolve
                    // against the element at index. A malformed uuid string makes
                    // ParcelUuid.fromString throw, and getJSONObject(index) throws when the
                    // element is not an object. Either failure drops only that element.
                    with(sourceJsonArray.getJSONObject(index)) {
                        SerializableObjectEffectParams.Text(
                            uuid = ParcelUuid.fromString(getString(FIELD_UUID)),
                            appearanceParams = getJSONObject(FIELD_APPEARANCE_PARAMS)
                                .toTextOnVideoAppearanceParams(),
                            coordinatesParams = getJSONObject(FIELD_COORDINATES_PARAMS)
                                .toObjectEffectCoordinatesParams(),
                            bitmapUri = Uri.parse(getString(FIELD_BITMAP_URI)),
                            startOnTimelineMs = getLong(SerializableObjectEffect.FIELD_START_TIME_MS),
                            effectDurationMs = getLong(SerializableObjectEffect.FIELD_DURATION_MS),
                            timelineIndex = getInt(SerializableObjectEffect.FIELD_TIMELINE_INDEX),
                            creationTimestampMs = getLong(SerializableObjectEffect.FIELD_CREATION_TIMESTAMP_MS),
                        )
                    }
                }.getOrNull()
            }
        }

        /**
         * This private extension is chosen over the outer coordinates toJson by its receiver type.
         * The color values are written as the raw Int values held in the params.
         */
        private fun TextOnVideoAppearanceParams.toJson(): JSONObject {
            return JSONObject(
                mapOf(
                    FIELD_APPEARANCE_TEXT to text,
                    FIELD_APPEARANCE_ALIGNMENT_TYPE to alignmentType,
                    FIELD_APPEARANCE_TYPEFACE_INDEX to typefaceIndex,
                    FIELD_APPEARANCE_TEXT_FILL_BACKGROUND to isTextFillBackground,
                    FIELD_APPEARANCE_FOREGROUND_COLOR_RES to foregroundColorRes,
                    FIELD_APPEARANCE_BACKGROUND_COLOR_RES to backgroundColorRes,
                    FIELD_APPEARANCE_TEXT_FONT_NAME to textFontName,
                    FIELD_IS_CAPTION_EFFECT to isCaptionEffect,
                )
            )
        }

        /**
         * The font name and the caption flag are the only optional appearance values. A missing
         * font name becomes an empty string and a missing caption flag becomes false, so JSON
         * without these two keys still loads. Every other appearance key is read with a plain
         * getter, which throws when the key is missing and so drops the whole text effect.
         */
        private fun JSONObject.toTextOnVideoAppearanceParams(): TextOnVideoAppearanceParams {
            return TextOnVideoAppearanceParams(
                text = getString(FIELD_APPEARANCE_TEXT),
                alignmentType = getInt(FIELD_APPEARANCE_ALIGNMENT_TYPE),
                foregroundColorRes = getInt(FIELD_APPEARANCE_FOREGROUND_COLOR_RES),
                backgroundColorRes = getInt(FIELD_APPEARANCE_BACKGROUND_COLOR_RES),
                typefaceIndex = getInt(FIELD_APPEARANCE_TYPEFACE_INDEX),
                isTextFillBackground = getBoolean(FIELD_APPEARANCE_TEXT_FILL_BACKGROUND),
                textFontName = getStringOrNull(FIELD_APPEARANCE_TEXT_FONT_NAME).orEmpty(),
                isCaptionEffect = getBooleanOrNull(FIELD_IS_CAPTION_EFFECT) ?: false,
            )
        }
    }

    /**
     * Serializes stickers. Unlike Text, a sticker has no appearance sub-object: its title, hi-res
     * flag and hi-res URL sit at the top level beside the shared timing fields and the nested
     * coordinates.
     */
    internal object Sticker {
        const val KEY = "gifOnVideo"

        private const val FIELD_UUID = "uuid"
        private const val FIELD_URI = "uri"
        private const val FIELD_TITLE = "title"
        private const val FIELD_COORDINATES_PARAMS = "coordinates_params"
        private const val FIELD_IS_HI_RES = "is_hi_res"
        private const val FIELD_HI_RES_URL = "hi_res_url"

        /**
         * The uuid and uri are stored via toString and parsed back with ParcelUuid.fromString and
         * Uri.parse. The other values go into the map as held in the params.
         */
        fun createStickerEffectJsonObject(effect: SerializableObjectEffectParams.Sticker): JSONObject {
            return JSONObject(
                mapOf(
                    FIELD_UUID to effect.uuid.toString(),
                    FIELD_URI to effect.uri.toString(),
                    SerializableObjectEffect.FIELD_START_TIME_MS to effect.startOnTimelineMs,
                    SerializableObjectEffect.FIELD_DURATION_MS to effect.effectDurationMs,
                    SerializableObjectEffect.FIELD_TIMELINE_INDEX to effect.timelineIndex,
                    FIELD_TITLE to effect.title,
                    FIELD_COORDINATES_PARAMS to effect.coordinatesParams.toJson(),
                    SerializableObjectEffect.FIELD_CREATION_TIMESTAMP_MS to effect.creationTimestampMs,
                    FIELD_IS_HI_RES to effect.isHiRes,
                    FIELD_HI_RES_URL to effect.hiResUrl,
                )
            )
        }

        /**
         * All ten keys are read with plain getters, so they are all required. A stored sticker
         * missing, for instance, "is_hi_res" or "hi_res_url" is dropped from the result.
         */
        fun extractStickerEffects(sourceJsonArray: JSONArray): List<SerializableObjectEffectParams.Sticker> {
            return (0 until sourceJsonArray.length()).mapNotNull { index ->
                runCatching {
                    with(sourceJsonArray.getJSONObject(index)) {
                        SerializableObjectEffectParams.Sticker(
                            uuid = ParcelUuid.fromString(getString(FIELD_UUID)),
                            coordinatesParams = getJSONObject(FIELD_COORDINATES_PARAMS)
                                .toObjectEffectCoordinatesParams(),
                            uri = Uri.parse(getString(FIELD_URI)),
                            startOnTimelineMs = getLong(SerializableObjectEffect.FIELD_START_TIME_MS),
                            effectDurationMs = getLong(SerializableObjectEffect.FIELD_DURATION_MS),
                            timelineIndex = getInt(SerializableObjectEffect.FIELD_TIMELINE_INDEX),
                            creationTimestampMs = getLong(SerializableObjectEffect.FIELD_CREATION_TIMESTAMP_MS),
                            title = getString(FIELD_TITLE),
                            isHiRes = getBoolean(FIELD_IS_HI_RES),
                            hiResUrl = getString(FIELD_HI_RES_URL),
                        )
                    }
                }.getOrNull()
            }
        }
    }

    /**
     * A timed effect carries no uuid, timeline index, creation timestamp or coordinates. Its entry
     * holds only the stored class name, the type, the additional info string and the start and
     * duration.
     */
    internal object TimedEffect {
        const val KEY = "timedEffectsOnVideo"

        private const val FIELD_CLASS_NAME = "class_name"
        private const val FIELD_TYPE = "type"
        private const val FIELD_ADDITIONAL_INFO = "additional_info"

        /**
         * The type is written as the Int held in the params. Music, by contrast, writes its type
         * as an enum name.
         */
        fun createTimedEffectJsonObject(effect: SerializableTimedEffectParams): JSONObject {
            return JSONObject(
                mapOf(
                    FIELD_CLASS_NAME to effect.drawableClassName,
                    SerializableObjectEffect.FIELD_START_TIME_MS to effect.startOnTimelineMs,
                    SerializableObjectEffect.FIELD_DURATION_MS to effect.effectDurationMs,
                    FIELD_TYPE to effect.type,
                    FIELD_ADDITIONAL_INFO to effect.additionalInfo,
                )
            )
        }

        /**
         * All five keys are required. A missing "additional_info" or "class_name" drops the entry,
         * and a "type" that cannot be read as an int drops it too.
         */
        fun extractTimedEffects(sourceJsonArray: JSONArray): List<SerializableTimedEffectParams> {
            return (0 until sourceJsonArray.length()).mapNotNull { index ->
                runCatching {
                    with(sourceJsonArray.getJSONObject(index)) {
                        SerializableTimedEffectParams(
                            drawableClassName = getString(FIELD_CLASS_NAME),
                            startOnTimelineMs = getLong(SerializableObjectEffect.FIELD_START_TIME_MS),
                            effectDurationMs = getLong(SerializableObjectEffect.FIELD_DURATION_MS),
                            type = getInt(FIELD_TYPE),
                            additionalInfo = getString(FIELD_ADDITIONAL_INFO),
                        )
                    }
                }.getOrNull()
            }
        }
    }

    /**
     * Serializes music tracks. Besides the shared timing keys and the timeline index, an entry
     * records three Uris (source, initial and play), source metadata, the offset into the source,
     * the volume and the fade durations.
     */
    internal object Music {
        const val KEY = "musicOnVideo"

        private const val FIELD_UUID = "uuid"
        private const val FIELD_SOURCE_URI = "source_uri"
        private const val FIELD_INITIAL_URI = "initial_uri"
        private const val FIELD_SOURCE_TITLE = "source_title"
        private const val FIELD_SOURCE_ARTIST = "source_artist"
        private const val FIELD_SOURCE_DURATION_MS = "source_duration"
        private const val FIELD_NORMAL_SPEED_DURATION_MS = "normal_speed_duration"
        private const val FIELD_START_ON_SOURCE_MS = "start_on_source"
        private const val FIELD_VOLUME = "volume"
        private const val FIELD_TYPE = "type"
        /**
         * The play Uri is stored under the key "transformed_uri", even though the constant is
         * named for the play Uri. Stored JSON has to be matched against that string, not against
         * the constant's name.
         */
        private const val FIELD_PLAY_URI = "transformed_uri"
        private const val FIELD_EQUALIZER_EFFECT_NAME = "equalizer_effect"
        private const val FIELD_FADE_IN_DURATION = "fade_in_duration"
        private const val FIELD_FADE_OUT_DURATION = "fade_out_duration"

        /**
         * The FadeEffect is flattened into two top-level keys instead of being nested as its own
         * object. The type is written as the enum's name, so extractMusicEffects can rebuild it
         * with valueOf.
         */
        fun createMusicEffectJsonObject(effect: SerializableMusicEffectParams): JSONObject {
            return JSONObject(
                mapOf(
                    FIELD_UUID to effect.uuid.toString(),
                    FIELD_SOURCE_URI to effect.sourceUri.toString(),
                    FIELD_SOURCE_TITLE to effect.sourceTitle,
                    FIELD_SOURCE_ARTIST to effect.sourceArtist,
                    SerializableObjectEffect.FIELD_TIMELINE_INDEX to effect.timelineIndex,
                    FIELD_SOURCE_DURATION_MS to effect.sourceDurationMs,
                    FIELD_START_ON_SOURCE_MS to effect.startOnSourceMs,
                    SerializableObjectEffect.FIELD_DURATION_MS to effect.effectDurationMs,
                    SerializableObjectEffect.FIELD_START_TIME_MS to effect.startOnTimelineMs,
                    FIELD_VOLUME to effect.volume,
                    FIELD_PLAY_URI to effect.playUri.toString(),
                    FIELD_EQUALIZER_EFFECT_NAME to effect.equalizerEffectFilter,
                    FIELD_TYPE to effect.type.name,
                    FIELD_NORMAL_SPEED_DURATION_MS to effect.normalSpeedEffectDurationMs,
                    FIELD_INITIAL_URI to effect.initialUri.toString(),
                    FIELD_FADE_IN_DURATION to effect.fadeEffect.fadeInDurationMs,
                    FIELD_FADE_OUT_DURATION to effect.fadeEffect.fadeOutDurationMs,
                )
            )
        }

        /**
         * MusicEffectType.valueOf throws IllegalArgumentException for a name that is not one of
         * the enum's constants, so renaming a constant makes stored entries that use the old name
         * drop out. Only the equalizer filter and the source artist are read with getStringOrNull;
         * every other key, including both fade durations, is read with a plain getter and so is
         * required.
         */
        fun extractMusicEffects(sourceJsonArray: JSONArray): List<SerializableMusicEffectParams> {
            return (0 until sourceJsonArray.length()).mapNotNull { index ->
                runCatching {
                    with(sourceJsonArray.getJSONObject(index)) {
                        SerializableMusicEffectParams(
                            uuid = ParcelUuid.fromString(getString(FIELD_UUID)),
                            sourceUri = Uri.parse(getString(FIELD_SOURCE_URI)),
                            playUri = Uri.parse(getString(FIELD_PLAY_URI)),
                            equalizerEffectFilter = getStringOrNull(FIELD_EQUALIZER_EFFECT_NAME),
                            startOnSourceMs = getLong(FIELD_START_ON_SOURCE_MS),
                            effectDurationMs = getLong(SerializableObjectEffect.FIELD_DURATION_MS),
                            startOnTimelineMs = getLong(SerializableObjectEffect.FIELD_START_TIME_MS),
                            volume = getFloat(FIELD_VOLUME),
                            timelineIndex = getInt(SerializableObjectEffect.FIELD_TIMELINE_INDEX),
                            sourceTitle = getString(FIELD_SOURCE_TITLE),
                            sourceDurationMs = getLong(FIELD_SOURCE_DURATION_MS),
                            type = MusicEffectType.valueOf(getString(FIELD_TYPE)),
                            normalSpeedEffectDurationMs = getLong(FIELD_NORMAL_SPEED_DURATION_MS),
                            initialUri = Uri.parse(getString(FIELD_INITIAL_URI)),
                            sourceArtist = getStringOrNull(FIELD_SOURCE_ARTIST),
                            fadeEffect = FadeEffect(
                                fadeInDurationMs = getLong(FIELD_FADE_IN_DURATION),
                                fadeOutDurationMs = getLong(FIELD_FADE_OUT_DURATION),
                            ),
                        )
                    }
                }.getOrNull()
            }
        }
    }

    /**
     * Serializes blur regions. Each entry holds the shared timing fields, the nested coordinates,
     * a bitmap Uri, a title with its index, a type and a square size.
     */
    internal object Blur {
        const val KEY = "pixelateOnVideo"

        private const val FIELD_UUID = "uuid"
        private const val FIELD_COORDINATES_PARAMS = "coordinates_params"
        private const val FIELD_BITMAP_URI = "bitmap_uri"
        private const val FIELD_TITLE_INDEX = "title_index"
        private const val FIELD_TITLE = "title"
        /**
         * Blur stores its type as a String, written as held and read with getString. TimedEffect,
         * by contrast, stores an Int under the same key string.
         */
        private const val FIELD_TYPE = "type"
        private const val FIELD_SQUARE_SIZE = "square_size"

        /**
         * The uuid and bitmap Uri are written via toString, mirroring how the Text and Sticker
         * serializers store theirs.
         */
        fun createBlurEffectJsonObject(effect: SerializableObjectEffectParams.Blur): JSONObject {
            return JSONObject(
                mapOf(
                    FIELD_UUID to effect.uuid.toString(),
                    SerializableObjectEffect.FIELD_START_TIME_MS to effect.startOnTimelineMs,
                    SerializableObjectEffect.FIELD_DURATION_MS to effect.effectDurationMs,
                    SerializableObjectEffect.FIELD_TIMELINE_INDEX to effect.timelineIndex,
                    FIELD_COORDINATES_PARAMS to effect.coordinatesParams.toJson(),
                    SerializableObjectEffect.FIELD_CREATION_TIMESTAMP_MS to effect.creationTimestampMs,
                    FIELD_TITLE to effect.title,
                    FIELD_TITLE_INDEX to effect.titleIndex,
                    FIELD_TYPE to effect.type,
                    FIELD_BITMAP_URI to effect.bitmapUri.toString(),
                    FIELD_SQUARE_SIZE to effect.squareSize,
                )
            )
        }

        /**
         * All eleven keys are required. A missing "square_size" or "title_index", or a coordinates
         * object missing any one of its six values, drops that blur entry while the rest of the
         * array still loads.
         */
        fun extractBlurEffects(sourceJsonArray: JSONArray): List<SerializableObjectEffectParams.Blur> {
            return (0 until sourceJsonArray.length()).mapNotNull { index ->
                runCatching {
                    with(sourceJsonArray.getJSONObject(index)) {
                        SerializableObjectEffectParams.Blur(
                            uuid = ParcelUuid.fromString(getString(FIELD_UUID)),
                            coordinatesParams = getJSONObject(FIELD_COORDINATES_PARAMS)
                                .toObjectEffectCoordinatesParams(),
                            bitmapUri = Uri.parse(getString(FIELD_BITMAP_URI)),
                            startOnTimelineMs = getLong(SerializableObjectEffect.FIELD_START_TIME_MS),
                            effectDurationMs = getLong(SerializableObjectEffect.FIELD_DURATION_MS),
                            timelineIndex = getInt(SerializableObjectEffect.FIELD_TIMELINE_INDEX),
                            creationTimestampMs = getLong(SerializableObjectEffect.FIELD_CREATION_TIMESTAMP_MS),
                            titleIndex = getInt(FIELD_TITLE_INDEX),
                            title = getString(FIELD_TITLE),
                            type = getString(FIELD_TYPE),
                            squareSize = getInt(FIELD_SQUARE_SIZE),
                        )
                    }
                }.getOrNull()
            }
        }
    }
}
