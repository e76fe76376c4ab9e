package com.fenriro.sdk.veui.domain

/**
 * The trimmer's limits: the total video from [minVideoDurationMs] to [maxVideoDurationMs], each
 * clip at least [minItemDurationMs].
 */
data class TrimRule(
    val maxVideoDurationMs: Long,
    val minVideoDurationMs: Long,
    val minItemDurationMs: Long
)
