/*
 * Treats an aspect below 1.0 as vertical; getForOrientation inverts it when the requested
 * orientation differs, so 0.75 asked for horizontal becomes 1/0.75.
 */
@file:JvmName("AspectRatioKt")

package com.fenriro.sdk.core

val AspectRatio.isVerticalOrientation: Boolean
    get() = aspect < 1.0

fun AspectRatio.getForOrientation(vertical: Boolean): AspectRatio = when {
    isVerticalOrientation && vertical -> this
    !isVerticalOrientation && !vertical -> this
    else -> AspectRatio(1 / aspect)
}
