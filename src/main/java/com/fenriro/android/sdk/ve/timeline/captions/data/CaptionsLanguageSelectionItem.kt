/*
 * Wraps a captions language with a flag saying whether it is selected.
 */
package com.fenriro.android.sdk.ve.timeline.captions.data

import com.fenriro.sdk.veui.captions.CaptionsLanguage

data class CaptionsLanguageSelectionItem(
    val captionsLanguage: CaptionsLanguage,
    val isSelected: Boolean
)
