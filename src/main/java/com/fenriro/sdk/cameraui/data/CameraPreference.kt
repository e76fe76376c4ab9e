/*
 * Keeps the last camera facing, stored as the enum's name, in a private SharedPreferences file.
 */
package com.fenriro.sdk.cameraui.data

import android.content.Context
import com.fenriro.android.sdk.camera.Facing

/**
 * The camera screen's saved choices.
 */
class CameraPreference(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Reading gives null when nothing is saved. Writing null removes the key, and apply() saves
     * asynchronously.
     */
    var facing: Facing?
        get() = preferences.getString(KEY_FACING, null)?.let(Facing::valueOf)
        set(value) = preferences.edit().putString(KEY_FACING, value?.name).apply()

    companion object {
        private const val PREFERENCES_NAME = "camera_preferences"
        private const val KEY_FACING = "facing"
    }
}
