/*
 * Holds caption style choices: alignment, a typeface index, a background fill flag and a color
 * resource id.
 */
package com.fenriro.android.sdk.ve.timeline.captions.data

import androidx.annotation.ColorRes
import com.fenriro.sdk.veui.ui.TextOnVideoAlignment

data class CaptionsStyle(
    val alignment: TextOnVideoAlignment,
    val typeFaceIndex: Int,
    val isTextFillBackground: Boolean,
    @ColorRes val selectedColorRes: Int,
)
