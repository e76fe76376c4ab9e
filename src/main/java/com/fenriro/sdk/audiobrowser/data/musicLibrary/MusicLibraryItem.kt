/*
 * Pairs a library entry's display title with its cover address.
 */
package com.fenriro.sdk.audiobrowser.data.musicLibrary

internal data class MusicLibraryItem(
    val title: String,
    val coverUrl: String
)
