/*
 * Fractions stay unreduced: sums and products multiply denominators, so 1/2 + 1/3 gives 5/6 and
 * 1/2 + 1/2 gives 4/4.
 */
package com.fenriro.sdk.core.domain

import kotlin.math.sign

/**
 * An exact fraction [numerator] / [denominator], for media timestamps in seconds.
 */
data class Rational @JvmOverloads constructor(
    val numerator: Long = 0L,
    val denominator: Long = 1L
) : Comparable<Rational> {
    val num: Long
        get() = numerator

    operator fun plus(other: Rational) = Rational(
        numerator * other.denominator + other.numerator * denominator,
        denominator * other.denominator
    )

    operator fun times(other: Rational) = Rational(numerator * other.numerator, denominator * other.denominator)

    operator fun minus(other: Rational) = plus(Rational(-other.numerator, other.denominator))

    /**
     * Cross-products are compared as BigInteger so they can't overflow Long; the sign factors flip
     * the result when one denominator is negative, so 1/-2 ranks below 1/3.
     */
    override fun compareTo(other: Rational): Int =
        (numerator.toBigInteger() * other.denominator.toBigInteger())
            .compareTo(other.numerator.toBigInteger() * denominator.toBigInteger()) * denominator.sign * other.denominator.sign

    /**
     * Truncates toward zero: 7/2 gives 3 and -7/2 gives -3.
     */
    fun toLong(): Long = numerator / denominator

    fun toInt(): Int = toLong().toInt()
}
