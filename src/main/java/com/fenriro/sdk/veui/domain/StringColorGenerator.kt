/*
 * Maps any object to a color taken from the low 24 bits of its hash code as RGB, or white if
 * parsing fails.
 */
package com.fenriro.sdk.veui.domain

import android.graphics.Color
import android.util.Log

internal class StringColorGenerator : ColorGenerator {
    override fun generateColor(randomizer: Any): Int = try {
        Color.parseColor(String.format("#%06X", randomizer.hashCode() and 0xFFFFFF))
    } catch (e: IllegalArgumentException) {
        Log.w("StringColorGenerator", e)
        Color.WHITE
    }
}
