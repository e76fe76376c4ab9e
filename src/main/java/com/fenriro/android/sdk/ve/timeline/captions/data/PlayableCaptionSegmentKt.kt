/*
 * Shares a default segment at position 0 with smooth scrolling on, under a fixed Java class name.
 */
@file:JvmName("PlayableCaptionSegmentKt")

package com.fenriro.android.sdk.ve.timeline.captions.data

val defaultPlayableCaptionSegment = PlayableCaptionSegment(
    position = 0,
    isSmoothScroll = true,
)
