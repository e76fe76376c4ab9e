package com.fenriro.sdk.core.domain

/**
 * An exact fraction [numerator] / [denominator], for media timestamps in seconds.
 */
data class Rational @JvmOverloads constructor(
    val numerator: Long = 0L,
    val denominator: Long = 1L
)
