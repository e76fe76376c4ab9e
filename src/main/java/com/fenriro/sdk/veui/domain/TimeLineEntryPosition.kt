package com.fenriro.sdk.veui.domain

import androidx.annotation.ColorInt

/**
 * A recorded effect on the editor's timeline strip: from [startPosition] to [endPosition] as
 * fractions of the total duration, drawn in [colorInt].
 */
data class TimeLineEntryPosition(
    val startPosition: Float,
    val endPosition: Float,
    @ColorInt val colorInt: Int
)
