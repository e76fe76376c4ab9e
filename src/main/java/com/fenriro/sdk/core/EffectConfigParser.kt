/*
 * Reads the config.json stored inside an effect folder given as a Uri and pulls out either the
 * first user text area or the recording duration. Each call reads and parses the file again, with
 * no caching. Any read or JSON failure, including a missing key, is logged and becomes null for
 * the text area or 0 for the duration.
 */
package com.fenriro.sdk.core

import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EffectConfigParser() {

    companion object {
        private const val LOG_TAG = "EffectPlayerHelper"
        private const val CONFIG_FILE_NAME = "config.json"

        private const val KEY_TEXT_ON_MASK_AREAS = "userTextAreas"
        private const val KEY_RECORDING_DURATION = "recordDuration"
        private const val KEY_TEXT_AREA = "area"
    }

    fun getEffectTextArea(effectUri: Uri): String? {
        val configPath = getConfigFilePath(effectUri)
        val configJson = loadEffectConfigJson(configPath)
        return configJson?.let { extractMaskTextArea(it) }
    }

    fun getEffectDuration(effectUri: Uri): Long {
        val json = loadEffectConfigJson(getConfigFilePath(effectUri))
        return json?.let { extractRecordingDuration(it) } ?: 0L
    }

    /**
     * Appends config.json as a path segment; a Uri with no path gives an empty string instead of
     * null.
     */
    private fun getConfigFilePath(effectUri: Uri): String =
        effectUri.buildUpon().appendPath(CONFIG_FILE_NAME).build().path.orEmpty()

    private fun loadEffectConfigJson(configJsonPath: String): String? {
        try {
            val stream = FileInputStream(File(configJsonPath))
            val buffer = ByteArray(stream.available())

            stream.read(buffer)
            stream.close()

            return String(buffer, Charset.forName("UTF-8"))
        } catch (e: IOException) {
            Log.w("EffectConfigParser", e)
            return null
        }
    }

    /**
     * Only the first entry of the userTextAreas array is used; an empty array gives null.
     */
    private fun extractMaskTextArea(json: String): String? = try {
        val maskTextArea: JSONArray = JSONObject(json).getJSONArray(KEY_TEXT_ON_MASK_AREAS)

        if (maskTextArea.length() > 0) {
            maskTextArea.getJSONObject(0).getString(KEY_TEXT_AREA)
        } else {
            null
        }

    } catch (e: JSONException) {
        Log.w("EffectConfigParser", e)
        null
    }

    private fun extractRecordingDuration(json: String): Long = try {
        val config = JSONObject(json)
        // The config stores seconds, so a value of 15 becomes 15000 ms.
        TimeUnit.SECONDS.toMillis(config.getLong(KEY_RECORDING_DURATION))
    } catch (e: JSONException) {
        Log.w(LOG_TAG, e)
        0L
    }
}
