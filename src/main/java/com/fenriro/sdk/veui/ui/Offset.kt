package com.fenriro.sdk.veui.ui

/**
 * Item offsets in pixels for the RecyclerView offset decorations.
 */
data class Offset(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
)
