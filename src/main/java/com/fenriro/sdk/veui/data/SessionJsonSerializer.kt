/*
 * Keeps one session JSON file per call up to date and reads sections back out of it. Each
 * top-level key holds one part of the session: aspect, volume, trimmer and editor data, camera
 * recordings, camera track, entry point, or one effect type's array. Every write runs through
 * invokeSynchronized, which holds the single semaphore, parses the whole file, and lets a block
 * change some keys. The block then calls writeIntoFile to rewrite the whole file. Reads go through
 * syncConvertToJsonObject under the same semaphore, and each deserializer falls back to null, an
 * empty list or a default when its key is missing.
 */
package com.fenriro.sdk.veui.data

import android.util.Log
import com.fenriro.sdk.core.domain.CoreSessionJsonSerializer
import com.fenriro.sdk.core.domain.SerializableCameraRecording
import com.fenriro.sdk.core.domain.SerializableCameraTrackParams
import com.fenriro.sdk.core.ext.convertToJsonObject
import com.fenriro.sdk.core.ui.ext.getStringOrNull
import com.fenriro.sdk.core.ui.ext.tryToWriteBytes
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.veui.domain.SerializableColorParams
import com.fenriro.sdk.veui.domain.SerializableEffectParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.SerializableVideoParams
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.Semaphore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton responsible for serialization and deserialization session data to/from JSON file.
 */
object SessionJsonSerializer {

    /**
     * Log tag used for the warnings and errors written when a file cannot be parsed, read or
     * written.
     */
    const val TAG = "SessionJsonSerializer"

    /**
     * One permit makes this a mutex shared by every session file, not one per file. It is not
     * reentrant: code running inside invokeSynchronized must not call a deserializer or another
     * serializer, or the thread waits forever on its own permit.
     */
    private val jsonFileSemaphore = Semaphore(1)

    /**
     * The builder is called inside the lock, after the file has been parsed, so it runs while no
     * other read or write of any session file is in progress. All five effect arrays are always
     * replaced; a type with no items gets an empty array.
     */
    fun serializeEditorEffects(dest: File, dataBuilder: () -> SerializedEditorEffects) {
        invokeSynchronized(dest) { rootJsonObject ->
            val effects = dataBuilder()

            // When color is null the key is not touched, so a color already stored in the file is
            // kept.
            effects.color?.let { colorParams ->
                val colorObject = JsonParamFieldNames.Color.createColorJsonObject(colorParams)
                rootJsonObject.putValue("colorOnVideo", colorObject)
            }
            rootJsonObject.putValue("volume",
                JsonParamFieldNames.VideoVolume.createJsonObject(effects.videoVolume)
            )
            // The same objectEffects list is passed for the text, sticker and blur keys;
            // putTypedEffect keeps only the subclass matching each creator, so every key gets only
            // its own type.
            rootJsonObject.putTypedEffect(
                effects.musicEffects,
                "musicOnVideo",
                SerializableObjectEffect.Music::createMusicEffectJsonObject,
            )
            //put objects, not group
            rootJsonObject.putTypedEffect(
                effects.objectEffects,
                "textOnVideo",
                SerializableObjectEffect.Text::createTextEffectJsonObject,
            )
            rootJsonObject.putTypedEffect(
                effects.objectEffects,
                "gifOnVideo",
                SerializableObjectEffect.Sticker::createStickerEffectJsonObject,
            )
            rootJsonObject.putTypedEffect(
                effects.objectEffects,
                "pixelateOnVideo",
                SerializableObjectEffect.Blur::createBlurEffectJsonObject,
            )
            rootJsonObject.putTypedEffect(
                effects.visualEffects,
                "timedEffectsOnVideo",
                SerializableObjectEffect.TimedEffect::createTimedEffectJsonObject
            )
            writeIntoFile(dest, rootJsonObject)
        }
    }

    /**
     * objectEffects mixes text, sticker and blur items; serializing splits them by type and
     * deserializing joins them back as texts, then stickers, then blurs.
     */
    data class SerializedEditorEffects(
        val color: SerializableColorParams?,
        val videoVolume: Float,
        val musicEffects: List<SerializableMusicEffectParams>,
        val objectEffects: List<SerializableObjectEffectParams>,
        val visualEffects: List<SerializableTimedEffectParams>
    )

    /**
     * Each missing section falls back independently. For example, a file holding only a two-item
     * "textOnVideo" array gives null color, volume 1.0F, empty music and timed lists, and two
     * object effects.
     */
    fun deserializeEditorEffects(source: File): SerializedEditorEffects {
        val json = source.syncConvertToJsonObject()

        val color = json.optJSONObject("colorOnVideo")
        val volume = json.optJSONObject("volume")
        val text = json.optJSONArray("textOnVideo") ?: JSONArray()
        val textEffects = SerializableObjectEffect.Text.extractTextEffects(text)
        val sticker = json.optJSONArray("gifOnVideo") ?: JSONArray()
        val stickerEffects = SerializableObjectEffect.Sticker.extractStickerEffects(sticker)
        val blur = json.optJSONArray("pixelateOnVideo") ?: JSONArray()
        val blurEffects = SerializableObjectEffect.Blur.extractBlurEffects(blur)
        val music = json.optJSONArray("musicOnVideo") ?: JSONArray()
        val musicEffects = SerializableObjectEffect.Music.extractMusicEffects(music)
        val timedEffect = json.optJSONArray("timedEffectsOnVideo") ?: JSONArray()
        val timedEffects = SerializableObjectEffect.TimedEffect.extractTimedEffects(timedEffect)

        /**
         * The original order between object effects of different types is not kept: all texts come
         * first, then stickers, then blurs.
         */
        return SerializedEditorEffects(
            color = color?.let { JsonParamFieldNames.Color.extractColorFromJson(it) },
            videoVolume = volume?.let { JsonParamFieldNames.VideoVolume.extractFromJson(it) } ?: 1.0F,
            musicEffects = musicEffects,
            objectEffects = textEffects + stickerEffects + blurEffects,
            visualEffects = timedEffects
        )
    }

    /**
     * Replaces one top-level key and rewrites the file in a single locked step. With a null value,
     * org.json's put removes the key.
     */
    private fun syncSerialize(dest: File, fieldName: String, value: Any?) {
        invokeSynchronized(dest) { rootJsonObject ->
            rootJsonObject.putValue(fieldName, value)
            writeIntoFile(dest, rootJsonObject)
        }
    }

    fun serialize(dest: File, aspect: AspectSettings?) {
        syncSerialize(dest, "aspect",
            JsonParamFieldNames.Aspect.createAspectJsonObject(aspect)
        )
    }

    fun serialize(dest: File, videoVolume: Float) {
        syncSerialize(dest, "volume",
            JsonParamFieldNames.VideoVolume.createJsonObject(videoVolume)
        )
    }

    fun serialize(dest: File, maxCameraVideoDuration: Long) {
        syncSerialize(dest, "maxCameraVideoDuration",
            JsonParamFieldNames.MaxCameraVideoDuration.createJsonObject(maxCameraVideoDuration)
        )
    }

    /**
     * Each recording is appended in its own lock, read and write cycle, so N recordings rewrite
     * the file N times. Another call may run between two of them. Existing recordings are kept,
     * not cleared first.
     */
    fun serializeCameraRecordings(
        dest: File, recordings: List<SerializableCameraRecording>
    ) {
        recordings.forEach { serialize(dest, it) }
    }

    /**
     * Appends to the stored array when there is one; otherwise it starts a new array holding just
     * this recording.
     */
    fun serialize(dest: File, cameraRecording: SerializableCameraRecording) {
        invokeSynchronized(dest) { rootJsonObject ->
            val fieldName = "cameraRecordings"
            val flowJsonArray = rootJsonObject.optJSONArray(fieldName)
            val flowArray = if (flowJsonArray != null) {
                CoreSessionJsonSerializer.CameraRecordings.addCameraRecordingToJsonArray(
                    flowJsonArray,
                    cameraRecording
                )
            } else {
                CoreSessionJsonSerializer.CameraRecordings.createCameraRecordingsJsonArray(
                    cameraRecording
                )
            }
            rootJsonObject.putValue(fieldName, flowArray)
            writeIntoFile(dest, rootJsonObject)
        }
    }

    /**
     * When there is no stored array, nothing is written and the file stays as it was.
     */
    fun removeCameraRecording(dest: File, uri: String) {
        invokeSynchronized(dest) { rootJsonObject ->
            val fieldName = "cameraRecordings"
            val flowJsonArray = rootJsonObject.optJSONArray(fieldName)
            if (flowJsonArray != null) {
                val updatedFlowArray =
                    CoreSessionJsonSerializer.CameraRecordings.removeCameraRecordingFromJsonArray(
                        flowJsonArray,
                        uri
                    )
                rootJsonObject.putValue(fieldName, updatedFlowArray)
                writeIntoFile(dest, rootJsonObject)
            }
        }
    }

    /**
     * Putting null removes the "cameraRecordings" key instead of storing an empty array.
     */
    fun clearCameraRecordings(dest: File) {
        invokeSynchronized(dest) { rootJsonObject ->
            rootJsonObject.putValue("cameraRecordings", null)
            writeIntoFile(dest, rootJsonObject)
        }
    }

    fun serializeTrimmerSession(dest: File, trimmerParams: SerializableVideoParams) {
        syncSerialize(dest, "trimmer",
            JsonParamFieldNames.Trimmer.createTrimmerSessionJsonObject(trimmerParams)
        )
    }

    fun serializeEditorSession(dest: File, editorParams: SerializableVideoParams) {
        syncSerialize(dest, "editor",
            JsonParamFieldNames.Editor.createEditorSessionJsonObject(editorParams)
        )
    }

    /**
     * Returns an empty list both when the array is missing and when getCameraEffects yields null.
     */
    fun deserializeCameraEffects(source: File): List<String> {
        val jsonObj = source.syncConvertToJsonObject()
        val flowJsonArray =
            jsonObj.optJSONArray("cameraRecordings")

        return flowJsonArray?.let {
            CoreSessionJsonSerializer.CameraRecordings.getCameraEffects(it).orEmpty()
        }.orEmpty()
    }

    /**
     * Null when the file has no "cameraTrack" object.
     */
    fun deserializeCameraTrack(source: File): SerializableCameraTrackParams? {
        val trackJson = source.syncConvertToJsonObject()
            .optJSONObject("cameraTrack")
        return trackJson?.let { JsonParamFieldNames.CameraTrack.extractCameraTrackFromJson(it) }
    }

    /**
     * Writes [trackData] into the session JSON file, or removes the stored camera track when it is null.
     */
    fun serialize(dest: File, trackData: SerializableCameraTrackParams?) {
        invokeSynchronized(dest) { rootJsonObject ->
            if (trackData == null) {
                // The file is rewritten only when there was a track to remove, so clearing an
                // absent track leaves the file untouched.
                if (rootJsonObject.has("cameraTrack")) {
                    rootJsonObject.remove("cameraTrack")
                    writeIntoFile(dest, rootJsonObject)
                }
            } else {
                val trackObject =
                    JsonParamFieldNames.CameraTrack.createCameraTrackObject(trackData)
                rootJsonObject.putValue("cameraTrack", trackObject)
                writeIntoFile(dest, rootJsonObject)
            }
        }
    }

    /**
     * Replaces the whole music array with the given items. Any item that is not of the music
     * creator's parameter type is dropped by the filter.
     */
    fun serializeMusicEffects(
        dest: File,
        effects: Iterable<SerializableMusicEffectParams>
    ) {
        invokeSynchronized(dest) { rootJsonObject ->
            rootJsonObject.putTypedEffect(
                effects,
                "musicOnVideo",
                SerializableObjectEffect.Music::createMusicEffectJsonObject,
            )
            writeIntoFile(dest, rootJsonObject)
        }
    }

    /**
     * Same as the list version, but the builder runs inside the lock, after the current file has
     * been parsed.
     */
    fun serializeMusicEffects(
        dest: File, effectsBuilder: () -> Iterable<SerializableMusicEffectParams>
    ) {
        invokeSynchronized(dest) { rootJsonObject ->
            rootJsonObject.putTypedEffect(
                effectsBuilder(),
                "musicOnVideo",
                SerializableObjectEffect.Music::createMusicEffectJsonObject,
            )
            writeIntoFile(dest, rootJsonObject)
        }
    }

    /**
     * Updates a single effect inside its type's array and leaves the other arrays as stored. The
     * file is rewritten after the when, whichever branch ran.
     */
    fun serializeObjectEffect(dest: File, effect: SerializableObjectEffectParams) {
        invokeSynchronized(dest) { sourceJsonObject ->
            when (effect) {
                is SerializableObjectEffectParams.Text -> {
                    updateObjectEffect(
                        sourceJsonObject,
                        effect,
                        "textOnVideo",
                        SerializableObjectEffect.Text::createTextEffectJsonObject,
                        SerializableObjectEffect.Text::extractTextEffects
                    )
                }

                is SerializableObjectEffectParams.Sticker -> {
                    updateObjectEffect(
                        sourceJsonObject,
                        effect,
                        "gifOnVideo",
                        SerializableObjectEffect.Sticker::createStickerEffectJsonObject,
                        SerializableObjectEffect.Sticker::extractStickerEffects
                    )
                }

                is SerializableObjectEffectParams.Blur -> {
                    updateObjectEffect(
                        sourceJsonObject,
                        effect,
                        "pixelateOnVideo",
                        SerializableObjectEffect.Blur::createBlurEffectJsonObject,
                        SerializableObjectEffect.Blur::extractBlurEffects
                    )
                }
            }
            writeIntoFile(dest, sourceJsonObject)
        }
    }

    /**
     * Reads the stored array for one type, then puts the effect at the position of the first
     * stored effect with the same uuid or appends it. For example, stored [A, B] with an effect
     * carrying B's uuid becomes [A, B'], and a new uuid C gives [A, B, C]. T must match the
     * effect's subclass; otherwise the checked cast throws, and invokeSynchronized only logs it.
     */
    private inline fun <reified T : SerializableObjectEffectParams> updateObjectEffect(
        json: JSONObject,
        effect: SerializableObjectEffectParams,
        fieldName: String,
        noinline jsonObjectCreator: (T) -> JSONObject,
        listExtractor: (JSONArray) -> List<T>,
    ) {
        val jsonEffect = json.optJSONArray(fieldName)
        // A missing array counts as empty, so the first effect of a type creates the array.
        val effects = listExtractor(jsonEffect ?: JSONArray()).toMutableList()

        // Replace the stored effect with the same uuid, or append a new one
        val index = effects.withIndex()
            .firstOrNull { (_, value) -> value.uuid == effect.uuid }
            ?.index

        if (index != null) {
            effects[index] = effect as T
        } else {
            effects.add(effect as T)
        }

        json.putTypedEffect(effects, fieldName, jsonObjectCreator)
    }

    /**
     * All three object arrays are replaced. A type with no items in effects gets an empty array,
     * which erases any of that type already stored.
     */
    fun serializeObjectEffects(
        dest: File,
        effects: Iterable<SerializableObjectEffectParams>
    ) {
        invokeSynchronized(dest) { rootJsonObject ->
            //serialize objects, not group
            rootJsonObject.putTypedEffect(
                effects,
                "textOnVideo",
                SerializableObjectEffect.Text::createTextEffectJsonObject,
            )
            rootJsonObject.putTypedEffect(
                effects,
                "gifOnVideo",
                SerializableObjectEffect.Sticker::createStickerEffectJsonObject,
            )
            rootJsonObject.putTypedEffect(
                effects,
                "pixelateOnVideo",
                SerializableObjectEffect.Blur::createBlurEffectJsonObject,
            )

            writeIntoFile(dest, rootJsonObject)
        }
    }

    /**
     * Replaces the whole timed-effect array; items of other types are filtered out.
     */
    fun serializeTimedEffects(
        dest: File,
        effects: Iterable<SerializableTimedEffectParams>
    ) {
        invokeSynchronized(dest) { rootJsonObject ->
            rootJsonObject.putTypedEffect(
                effects,
                "timedEffectsOnVideo",
                SerializableObjectEffect.TimedEffect::createTimedEffectJsonObject,
            )
            writeIntoFile(dest, rootJsonObject)
        }
    }

    fun serializeEntryPoint(dest: File, entryPoint: String) {
        syncSerialize(dest, "entryPoint",
            JsonParamFieldNames.EntryPoint.createEntryPointJsonObject(entryPoint)
        )
    }

    /**
     * Returns text, sticker, music, timed and blur effects in that order, with missing arrays
     * contributing nothing. Color is not included.
     */
    fun deserializeTypedEffects(source: File): List<SerializableEffectParams> {
        val jsonObj = source.syncConvertToJsonObject()

        val text = jsonObj.optJSONArray("textOnVideo") ?: JSONArray()
        val textEffects = SerializableObjectEffect.Text.extractTextEffects(text)
        val sticker = jsonObj.optJSONArray("gifOnVideo") ?: JSONArray()
        val stickerEffects = SerializableObjectEffect.Sticker.extractStickerEffects(sticker)
        val music = jsonObj.optJSONArray("musicOnVideo") ?: JSONArray()
        val musicEffects = SerializableObjectEffect.Music.extractMusicEffects(music)
        val timed =
            jsonObj.optJSONArray("timedEffectsOnVideo") ?: JSONArray()
        val timedEffects = SerializableObjectEffect.TimedEffect.extractTimedEffects(timed)
        val blur = jsonObj.optJSONArray("pixelateOnVideo") ?: JSONArray()
        val blurEffects = SerializableObjectEffect.Blur.extractBlurEffects(blur)

        return textEffects +
                stickerEffects +
                musicEffects +
                timedEffects +
                blurEffects
    }

    fun deserializeColorEffect(source: File): SerializableColorParams? {
        val jsonObj = source.syncConvertToJsonObject()
        val colorOnVideoObj = jsonObj.optJSONObject("colorOnVideo")
        return colorOnVideoObj
            ?.let { JsonParamFieldNames.Color.extractColorFromJson(it) }
    }

    /**
     * Empty list when the file has no "pixelateOnVideo" array.
     */
    fun deserializeBlurEffects(source: File): List<SerializableObjectEffectParams.Blur> {
        val jsonObj = source.syncConvertToJsonObject()

        val blur = jsonObj.optJSONArray("pixelateOnVideo") ?: JSONArray()
        return SerializableObjectEffect.Blur.extractBlurEffects(blur)
    }

    fun deserializeMusicEffects(source: File): List<SerializableMusicEffectParams> {
        val jsonObj = source.syncConvertToJsonObject()

        val music = jsonObj.optJSONArray("musicOnVideo") ?: JSONArray()
        return SerializableObjectEffect.Music.extractMusicEffects(music)
    }

    fun deserializeAspect(source: File): AspectSettings? {
        val jsonObj = source.syncConvertToJsonObject()
        val aspectObj = jsonObj.optJSONObject("aspect")
        return aspectObj
            ?.let { JsonParamFieldNames.Aspect.extractAspectFromJson(it) }
    }

    /**
     * Null when there is no stored object; the value itself comes from
     * MaxCameraVideoDuration.extractFromJson.
     */
    fun deserializeMaxCameraVideoDuration(source: File): Long? {
        val jsonObj = source.syncConvertToJsonObject()
        val maxCameraVideoDurationObj =
            jsonObj.optJSONObject("maxCameraVideoDuration")
        return maxCameraVideoDurationObj
            ?.let { JsonParamFieldNames.MaxCameraVideoDuration.extractFromJson(it) }
    }

    /**
     * Only reads dest; null when there is no "trimmer" object.
     */
    fun deserializeTrimmerSession(dest: File): SerializableVideoParams? {
        val jsonObj = dest.syncConvertToJsonObject()

        val trimmerObj = jsonObj.optJSONObject("trimmer")
        return trimmerObj?.let { JsonParamFieldNames.Trimmer.extractTrimmerSessionFromJson(it) }
    }

    /**
     * The whole parsed root is passed on, so the camera-recordings key is looked up inside
     * deserializeList.
     */
    fun deserializeCameraRecordings(dest: File): List<SerializableCameraRecording> {
        val jsonObj = dest.syncConvertToJsonObject()

        return CoreSessionJsonSerializer.CameraRecordings.deserializeList(jsonObj)
    }

    fun deserializeEditorSession(dest: File): SerializableVideoParams? {
        val jsonObj = dest.syncConvertToJsonObject()

        val editorObj = jsonObj.optJSONObject("editor")
        return editorObj?.let { JsonParamFieldNames.Editor.extractEditorSessionFromJson(it) }
    }

    /**
     * Only updates an existing "editor" object and never creates one, so without a stored editor
     * session the location is not saved.
     */
    fun serializeCaptionsLocation(dest: File, captionsLocation: String) {
        // The read and the later write happen under one hold of the semaphore, as one step.
        invokeSynchronized(dest) { rootJsonObject ->
            val editorObj = rootJsonObject.optJSONObject("editor")
                ?.apply { putValue("captionsLocation", captionsLocation) }
            // When editorObj is null this put removes "editor", which was already absent, and the
            // file is still rewritten.
            rootJsonObject.putValue("editor", editorObj)
            writeIntoFile(dest, rootJsonObject)
        }
    }

    /**
     * Null when there is no "editor" object.
     */
    fun deserializeCaptionsLocation(dest: File): String? {
        val jsonObj = dest.syncConvertToJsonObject()

        return jsonObj.optJSONObject("editor")
            ?.getStringOrNull("captionsLocation")
    }

    /**
     * Removing an absent key changes nothing, but the file is rewritten anyway.
     */
    fun clearTrimmerSession(dest: File) {
        invokeSynchronized(dest) { rootJsonObject ->
            rootJsonObject.remove("trimmer")
            writeIntoFile(dest, rootJsonObject)
        }
    }

    fun deserializeEntryPoint(source: File): String? {
        val jsonObj = source.syncConvertToJsonObject()
        val entryObj = jsonObj.optJSONObject("entryPoint")
        return entryObj
            ?.let { JsonParamFieldNames.EntryPoint.extractEntryPointFromJson(it) }
    }

    /**
     * Plain put; a null value removes the key. clearCameraRecordings and the null case of
     * serializeCaptionsLocation rely on this.
     */
    private fun JSONObject.putValue(key: String, value: Any?) {
        put(key, value)
    }

    /**
     * Keeps only items of the reified type T and always stores an array, even an empty one, so the
     * previous contents of fieldName are replaced. For example, [Text t1, Sticker s1, Text t2]
     * with T as the text type gives [t1, t2].
     */
    private inline fun <reified T> JSONObject.putTypedEffect(
        effects: Iterable<SerializableEffectParams>,
        fieldName: String,
        jsonObjectCreator: (T) -> JSONObject,
    ) {
        val effectArray = JSONArray()
        effects.filterIsInstance<T>().forEach { effect ->
            effectArray.put(jsonObjectCreator(effect))
        }

        put(fieldName, effectArray)
    }

    /**
     * Any exception thrown while acquiring, parsing or inside the block is logged as a warning and
     * not rethrown, so callers cannot see that a write failed. The Any result is either Unit or
     * Log.w's return value.
     */
    private fun invokeSynchronized(dest: File, block: (JSONObject) -> Unit): Any = try {
        // Acquire sits outside the inner try, so release runs only after the permit was actually
        // taken.
        jsonFileSemaphore.acquire()
        try {
            // The block gets a freshly parsed copy of the file and must call writeIntoFile itself;
            // changes it does not write are lost.
            block(dest.convertToJsonObject())
        } finally {
            jsonFileSemaphore.release()
        }
    } catch (t: Exception) {
        Log.w(TAG, t)
    }

    /**
     * Acquire comes before the try, so an interrupt while waiting propagates to the caller and
     * nothing is released.
     */
    private fun File.syncConvertToJsonObject(): JSONObject {
        jsonFileSemaphore.acquire()
        return try {
            // A missing or zero-length file gives an empty object, so every deserializer falls
            // back to its defaults.
            if (exists() && length() > 0) JSONObject(readText()) else JSONObject()
        } catch (e: JSONException) {
            Log.w(TAG, e)
            JSONObject()
        } finally {
            jsonFileSemaphore.release()
        }
    }

    private fun writeIntoFile(dest: File, jsonObject: JSONObject) {
        try {
            RandomAccessFile(dest, "rw").use {
                with(it) {
                    // Truncating first keeps stale bytes from a longer previous version out of the
                    // end of the file when the new JSON is shorter.
                    setLength(0)
                    // toString(2) writes JSON indented by two spaces; toByteArray encodes it as
                    // UTF-8.
                    tryToWriteBytes(jsonObject.toString(2).toByteArray())
                }
            }
        } catch (exception: IOException) {
            // Write failures are only logged, so the file may be left truncated or partly written.
            Log.e(TAG, "Can not serialize session", exception)
        }
    }
}
