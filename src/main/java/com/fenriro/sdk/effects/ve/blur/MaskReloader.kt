package com.fenriro.sdk.effects.ve.blur

/**
 * A drawable whose mask bitmap is read again before its next draw.
 */
interface MaskReloader {
    fun requestMaskReload()
}
