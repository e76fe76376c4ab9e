package com.fenriro.sdk.core

/**
 * A renderer whose strength can be set, from 0 (none) to 1 (full).
 */
interface Intensive {
    fun setIntensity(intensity: Float)
}
