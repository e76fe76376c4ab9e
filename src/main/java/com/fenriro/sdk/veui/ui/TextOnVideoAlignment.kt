/*
 * Maps each text alignment to a Gravity flag, a stable index and a ConstraintLayout bias.
 */
package com.fenriro.sdk.veui.ui

import android.view.Gravity

enum class TextOnVideoAlignment(val value: Int, val index: Int, val constraintBias: Float) {
    START(Gravity.START, 0, 0f),
    CENTER(Gravity.CENTER, 1, 0.5f),
    END(Gravity.END, 2, 1f);

    /**
     * Cycles END(2) to (2+1)%3=0, which is START. This relies on index matching the ordinal.
     */
    fun next() = values()[(index + 1) % values().size]

    companion object {
        val DEFAULT = CENTER
        /**
         * Unknown indexes fall back to CENTER.
         */
        fun findByIndex(index: Int) = values().find { it.index == index } ?: DEFAULT
    }
}
