/*
 * Pairs captions data with whether playback is currently running.
 */
package com.fenriro.android.sdk.ve.timeline.captions.data

import com.fenriro.sdk.veui.captions.CaptionsData

data class CaptionsEditingData(
    val captionsData: CaptionsData,
    val isPlaying: Boolean,
)
