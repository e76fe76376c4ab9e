/*
 * Wraps a single aspect value in a data class with value equality.
 */
package com.fenriro.sdk.core

data class AspectRatio(val aspect: Double)
