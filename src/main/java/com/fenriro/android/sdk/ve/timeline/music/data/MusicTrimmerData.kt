/*
 * Carries fade, playback duration and volume values together for the music trimmer.
 */
package com.fenriro.android.sdk.ve.timeline.music.data

import com.fenriro.sdk.core.effects.FadeEffect

data class MusicTrimmerData(
    val fadeEffect: FadeEffect,
    val playbackDuration: Long,
    val volume: Float
)
