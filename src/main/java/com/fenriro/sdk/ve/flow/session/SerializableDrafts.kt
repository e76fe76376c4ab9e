/*
 * toJson and fromJson turn the drafts list into a JSONObject and back. Each draft's parent is
 * nested inside it as a full draft object, so chains of drafts round-trip recursively. fromJson
 * tolerates a missing list and an out-of-range current index, but every draft needs its index,
 * creation time and dir.
 */
package com.fenriro.sdk.ve.flow.session

import android.net.Uri
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.data.Draft
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The stored list of drafts and the index of the current one (sessions.json).
 */
internal data class SerializableDrafts(
    val currentIndex: Int,
    val available: List<Draft>
) {
    /**
     * These keys are what stored files hold; renaming one makes older files unreadable for that
     * field.
     */
    companion object {
        private const val KEY_CURRENT = "current"
        private const val KEY_DRAFTS = "drafts"
        private const val KEY_INDEX = "index"
        private const val KEY_CREATED = "creationTimestampMs"
        private const val KEY_PREVIEW_URI = "previewUri"
        private const val KEY_PREVIEW_ROTATION = "previewRotation"
        private const val KEY_DIR = "dir"
        private const val KEY_DURATION = "durationMs"
        private const val KEY_PARENT = "parent"

        fun toJson(drafts: SerializableDrafts): JSONObject = JSONObject().apply {
            put(KEY_CURRENT, drafts.currentIndex)
            put(KEY_DRAFTS, JSONArray().apply { drafts.available.forEach { put(draftToJson(it)) } })
        }

        /** An object without drafts gives an empty list (the first launch). */
        fun fromJson(json: JSONObject): SerializableDrafts {
            val array = json.optJSONArray(KEY_DRAFTS) ?: JSONArray()
            val drafts = (0 until array.length()).map { draftFromJson(array.getJSONObject(it)) }
            // The index is clamped to the list: current 5 with three drafts gives 2, and an empty
            // list gives 0.
            val current = json.optInt(KEY_CURRENT, 0).coerceIn(0, (drafts.size - 1).coerceAtLeast(0))
            return SerializableDrafts(current, drafts)
        }

        private fun draftToJson(draft: Draft): JSONObject = JSONObject().apply {
            put(KEY_INDEX, draft.index)
            put(KEY_CREATED, draft.creationTimestampMs)
            put(KEY_PREVIEW_URI, draft.preview.uri.toString())
            // Stored by enum name and read back with valueOf, which throws on a name it does not
            // know.
            put(KEY_PREVIEW_ROTATION, draft.preview.rotation.name)
            put(KEY_DIR, draft.dir.absolutePath)
            put(KEY_DURATION, draft.durationMs)
            // No key is written for a null parent, which is how draftFromJson ends the recursion.
            draft.parent?.let { put(KEY_PARENT, draftToJson(it)) }
        }

        /**
         * getInt, getLong and getString throw JSONException when their key is missing. Preview,
         * rotation and duration fall back to defaults instead.
         */
        private fun draftFromJson(json: JSONObject): Draft = Draft(
            index = json.getInt(KEY_INDEX),
            creationTimestampMs = json.getLong(KEY_CREATED),
            preview = Draft.Preview(
                Uri.parse(json.optString(KEY_PREVIEW_URI, "")),
                Rotation.valueOf(json.optString(KEY_PREVIEW_ROTATION, Rotation.ROTATION_0.name))
            ),
            dir = File(json.getString(KEY_DIR)),
            durationMs = json.optLong(KEY_DURATION, 0L),
            parent = json.optJSONObject(KEY_PARENT)?.let { draftFromJson(it) }
        )
    }
}
