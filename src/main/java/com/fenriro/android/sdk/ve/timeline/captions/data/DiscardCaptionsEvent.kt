/*
 * Event that says whether discarding captions should also close the captions screen.
 */
package com.fenriro.android.sdk.ve.timeline.captions.data

data class DiscardCaptionsEvent(
    val closeCaptionsScreen: Boolean
)
