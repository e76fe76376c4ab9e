/*
 * Groups one audio clip's source and timeline positions, in seconds as Rational values, with its
 * volume and the isSpeedAffected flag.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import com.fenriro.sdk.core.domain.Rational

internal data class SingleAudioParams(
    val sourceStartSec: Rational,
    val playStartSec: Rational,
    val sourceEndSec: Rational,
    val timelineNormalStartSec: Rational,
    val timelineStartSec: Rational,
    val timelineEndSec: Rational,
    val volume: Float,
    val isSpeedAffected: Boolean
)
