/*
 * Holds a segment position along with a flag for smooth scrolling to it.
 */
package com.fenriro.android.sdk.ve.timeline.captions.data

data class PlayableCaptionSegment(
    val position: Int,
    val isSmoothScroll: Boolean,
)
