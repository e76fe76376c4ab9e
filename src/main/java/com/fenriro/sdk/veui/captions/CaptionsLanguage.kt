/*
 * Captioning languages, each pairing a display-name string resource with a language code such as
 * en-US.
 */
package com.fenriro.sdk.veui.captions

import androidx.annotation.StringRes
import com.fenriro.sdk.veui.R

enum class CaptionsLanguage(@StringRes val resId: Int, val code: String) {
    ENGLISH(R.string.language_english, "en-US"),
    MANDARIN(R.string.language_mandarin, "zh-CN")
}
