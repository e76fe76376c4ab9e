/*
 * Stores the chosen captions language as its enum name in a private SharedPreferences file, with
 * ENGLISH as the default.
 */
package com.fenriro.sdk.veui.data.captions

import android.content.Context
import android.content.SharedPreferences
import com.fenriro.sdk.core.ext.put
import com.fenriro.sdk.veui.captions.CaptionsLanguage

class CaptionsPreference(context: Context) {

    private val sp: SharedPreferences =
            context.getSharedPreferences(CAPTIONS_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)

    fun getCaptionsLanguage(defValue: String = CaptionsLanguage.ENGLISH.toString()): CaptionsLanguage {
        // valueOf throws IllegalArgumentException when the stored or default string names no
        // CaptionsLanguage constant.
        return CaptionsLanguage.valueOf(sp.getString(PREFERENCE_LANGUAGE, defValue) ?: defValue)
    }

    fun setCaptionsLanguage(value: CaptionsLanguage) {
        sp.put(PREFERENCE_LANGUAGE, value.toString())
    }

    /**
     * Clearing writes ENGLISH back instead of removing the key, so it matches the getter's
     * default.
     */
    fun clearCaptionsLanguage() {
        sp.put(PREFERENCE_LANGUAGE, CaptionsLanguage.ENGLISH.toString())
    }

    companion object {
        private const val CAPTIONS_PREFERENCE_FILE_KEY = "CAPTIONS_PREFERENCE"

        private const val PREFERENCE_LANGUAGE = "PREFERENCE_LANGUAGE"
    }
}
