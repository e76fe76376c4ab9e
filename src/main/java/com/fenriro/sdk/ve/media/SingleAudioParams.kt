/*
 * Start, end and adjusted start times in seconds for one audio item.
 */
package com.fenriro.sdk.ve.media

import com.fenriro.sdk.core.domain.Rational

internal data class SingleAudioParams(
    val startSec: Rational,
    val endSec: Rational,
    val adjustedStartSec: Rational
)
