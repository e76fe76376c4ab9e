/*
 * Binds one audio formatter to a start and end time in seconds.
 */
package com.fenriro.sdk.ve.media

import com.fenriro.sdk.core.domain.Rational

internal data class FormatterData(
    val startSec: Rational,
    val endSec: Rational,
    val formatter: SingleAudioFormatter
)
