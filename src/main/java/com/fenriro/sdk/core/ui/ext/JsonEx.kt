/*
 * Wraps org.json lookups so that an absent or mistyped key yields null and a warning log instead
 * of a thrown JSONException. It also adds loops over a JSONArray that call a transform for each
 * index in order and collect the results into a new list.
 */
package com.fenriro.sdk.core.ui.ext

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun JSONObject.getObjectOrNull(key: String): JSONObject? {
    return try {
        getJSONObject(key)
    } catch (e: JSONException) {
        Log.w(TAG, "Key: $key not exist")
        return null
    }
}

/**
 * Unlike the OrNull helpers, this lets JSONException propagate when the key is missing or not
 * numeric, and narrowing the double to Float can lose precision.
 */
fun JSONObject.getFloat(key: String): Float = this.getDouble(key).toFloat()

fun JSONObject.getBooleanOrNull(key: String): Boolean? {
    return try {
        getBoolean(key)
    } catch (e: JSONException) {
        Log.w(TAG, "Key: $key not exist")
        return null
    }
}

fun JSONObject.getStringOrNull(key: String): String? {
    return try {
        // org.json returns the text "null" for a JSON null value, so both that and a literal
        // "null" string map to null.
        getString(key).takeIf { it != "null" }
    } catch (e: JSONException) {
        Log.w(TAG, "Key: $key not exist")
        return null
    }
}

fun JSONObject.getLongOrNull(key: String): Long? {
    return try {
        getLong(key)
    } catch (e: JSONException) {
        Log.w(TAG, "Key: $key not exist")
        return null
    }
}

fun JSONObject.getIntOrNull(key: String): Int? {
    return try {
        getInt(key)
    } catch (e: JSONException) {
        Log.w(TAG, "Key: $key not exist")
        return null
    }
}

/**
 * The transform gets the array and the index rather than the element, so the caller picks the
 * typed getter; results keep array order.
 */
inline fun <T> JSONArray.map(transform: (JSONArray, Int) -> T): List<T> {
    val tArrayList = ArrayList<T>()
    val length = this.length()
    for (i in 0 until length) {
        val t = transform(this, i)
        tArrayList.add(t)
    }
    return tArrayList
}

inline fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> {
    val tArrayList = ArrayList<T>()
    val length = this.length()
    for (i in 0 until length) {
        // Any element that is not an object throws JSONException and aborts the whole mapping.
        val item = getJSONObject(i)
        val t = transform(item)
        tArrayList.add(t)
    }
    return tArrayList
}

inline fun <T> JSONArray.mapNotNullObjects(transform: (JSONObject) -> T?): List<T> {
    val tArrayList = ArrayList<T>()
    val length = this.length()
    for (i in 0 until length) {
        val item = getJSONObject(i)
        val t = transform(item)
        // Null results are dropped, so the list can be shorter than the array.
        t?.let { tArrayList.add(t) }
    }
    return tArrayList
}

private const val TAG = "JsonEx"
