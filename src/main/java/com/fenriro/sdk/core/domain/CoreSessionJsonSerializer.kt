package com.fenriro.sdk.core.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * This object simplifies session json initialisation, modification and reading of
 * camera session data.
 * */
object CoreSessionJsonSerializer {

    /**
     * This key alias could be used to extract and deserialize data stored in it with
     * [CoreSessionJsonSerializer] into fields in [SerializableCameraRecording] type.
     */
    object CameraRecordings {
        /*storage keys for session json*/
        const val KEY = "cameraRecordings"
        /**
         * These field names form the stored session format; renaming them makes saved recordings
         * unreadable.
         */
        private const val FIELD_RECORDING_URI = "uri"
        private const val FIELD_EFFECTS = "effects"
        private const val FIELD_PIP_APPLIED = "pipApplied"
        private const val FIELD_TYPE = "type"

        /**
         * Extracts field [KEY] from given [rootJson] that is a [org.json.JSONArray] and
         * maps it's data to list of [SerializableCameraRecording].
         *
         * @return [List] with extracted data, list could be empty if root [KEY] is empty
         */
        fun deserializeList(rootJson: JSONObject): List<SerializableCameraRecording> {
            // A missing or non-array KEY yields an empty list.
            val cameraRecordings = rootJson.optJSONArray(KEY)
            return cameraRecordings?.let {
                mutableListOf<SerializableCameraRecording>().apply {
                    for (index in 0 until it.length()) {
                        // Throws JSONException if an element is not a JSON object.
                        val cameraRecordingJson = it.getJSONObject(index)
                        val cameraRecording = cameraRecordingJson.extractCameraRecording()
                        // Entries without a uri are dropped.
                        if (cameraRecording != null) add(cameraRecording)
                    }
                }
            } ?: emptyList()
        }

        private fun JSONObject.extractCameraRecording(): SerializableCameraRecording? {
            val uri = optString(FIELD_RECORDING_URI, "")
            val pipApplied = optBoolean(FIELD_PIP_APPLIED, false)
            val typeString = optString(FIELD_TYPE, "")
            // A missing or unknown type is read as CAMERA.
            val type = VideoSourceType.fromName(typeString) ?: VideoSourceType.CAMERA
            val effects = optJSONArray(FIELD_EFFECTS)?.let { jsonEffects ->
                mutableListOf<String>().apply {
                    for (i in 0 until jsonEffects.length()) {
                        (jsonEffects[i] as? String ?: "").let { this.add(it) }
                    }
                }.filter { it.isNotEmpty() }
            } ?: emptyList()
            return if (uri.isEmpty()) {
                null
            } else {
                SerializableCameraRecording(uri, effects, pipApplied, type)
            }
        }

        /**
         * Creates [org.json.JSONArray] and adds mapped [params] as first item of it.
         * Designed for initial recording of new session.
         *
         * @return [JSONArray] size of 1 filled with serialized [params].
         */
        fun createCameraRecordingsJsonArray(params: SerializableCameraRecording): JSONArray {
            return JSONArray(listOf(params.toJsonObject()))
        }

        /**
         * Add [params] to [JSONArray] [recordings], this [JSONArray] stores serialized data in
         * [KEY] field on [org.json.JSONObject] that is a root structure for session object.
         *
         * @return [recordings] extended on 1 item.
         */
        fun addCameraRecordingToJsonArray(
            recordings: JSONArray,
            params: SerializableCameraRecording
        ): JSONArray {
            // The passed array is changed in place, and the same instance is returned.
            recordings.put(params.toJsonObject())
            return recordings
        }

        /**
         * Removes the first element described with [uri] from [recordings].
         *
         * @return [recordings] without the first element that was described with [uri]. This method
         * doesn't delete video file from device storage.
         */
        fun removeCameraRecordingFromJsonArray(recordings: JSONArray, uri: String): JSONArray {
            // Only the first match is removed. An empty uri matches entries that have no uri
            // field.
            for (i in 0 until recordings.length()) {
                val item = recordings.getJSONObject(i)
                val elementUri = item.optString(FIELD_RECORDING_URI)
                if (elementUri == uri) {
                    // Removing shifts the later indices and shortens the array, so the loop must
                    // stop here.
                    recordings.remove(i)
                    break
                }
            }
            return recordings
        }

        /**
         * Extract effects applied at video from camera.
         *
         * @return list with any effects from field [FIELD_EFFECTS] applied to any videos from camera.
         */
        fun getCameraEffects(recordings: JSONArray): List<String> {
            // Effects from all recordings are kept in order, including duplicates, and empty
            // strings are not filtered out.
            val effects = mutableListOf<String>()
            for (i in 0 until recordings.length()) {
                val item = recordings.getJSONObject(i)
                val arrayEffects = item.optJSONArray(FIELD_EFFECTS)
                arrayEffects?.let {
                    for (j in 0 until arrayEffects.length()) {
                        val itemEffects = arrayEffects.getString(j)
                        effects.add(itemEffects)
                    }
                }
            }

            return effects
        }

        /**
         * A single object in JSONArray in JSONObject with root field [KEY] would look like:
         * ```
         *{
         *  "uri": "/videoPath",
         *  "effects": ["effect", "effect1"],
         *  "pipApplied": true,
         *  "type": "CAMERA"
         *}
         *```
         * It represents a single [SerializableCameraRecording] data structure.
         */
        private fun SerializableCameraRecording.toJsonObject() = JSONObject(
            mapOf(
                FIELD_RECORDING_URI to uri,
                FIELD_EFFECTS to effects,
                FIELD_PIP_APPLIED to pipApplied,
                FIELD_TYPE to type.name
            )
        )
    }
}
