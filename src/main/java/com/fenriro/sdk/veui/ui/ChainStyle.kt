package com.fenriro.sdk.veui.ui

import androidx.constraintlayout.widget.ConstraintSet

/**
 * Chain style of a horizontal button chain, read from an XML enum attribute by [id].
 */
enum class ChainStyle(val id: Int, val constraintChainStyle: Int) {
    SPREAD(0, ConstraintSet.CHAIN_SPREAD),
    SPREAD_INSIDE(1, ConstraintSet.CHAIN_SPREAD_INSIDE),
    PACKED(2, ConstraintSet.CHAIN_PACKED);

    companion object {
        fun getFromId(id: Int): ChainStyle = values().firstOrNull { it.id == id } ?: SPREAD
    }
}
