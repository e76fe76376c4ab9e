package com.fenriro.sdk.core.effects

/**
 * What an AR effect needs and how long it records; an empty info for no effect.
 */
data class ArEffectInfo(
    val effectPath: String = "",
    val usesBackgroundSegmentation: Boolean = false,
    val usesTouches: Boolean = false,
    val duration: Long = 0L,
    val showPlaneHelper: Boolean = false
)
