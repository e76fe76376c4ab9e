package com.fenriro.sdk.veui.domain

/**
 * The applied colour filter (LUT), stored by its [title]; an empty title means none.
 */
data class SerializableColorParams(
    val title: String
)
