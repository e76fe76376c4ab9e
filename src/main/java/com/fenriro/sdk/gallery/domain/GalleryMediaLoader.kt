package com.fenriro.sdk.gallery.domain

import com.fenriro.sdk.core.data.MediaContentChangeListener
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.gallery.data.Album
import com.fenriro.sdk.gallery.data.GalleryResource
import com.fenriro.sdk.gallery.data.ImageGalleryResource
import com.fenriro.sdk.gallery.data.VideoGalleryResource

/**
 * Reads the device's videos, images and albums for the gallery.
 */
internal interface GalleryMediaLoader : MediaContentChangeListener {
    fun loadGalleryVideos(): List<VideoGalleryResource>
    fun loadGalleryImages(): List<ImageGalleryResource>
    fun loadGalleryMediaData(mediaTypes: Collection<MediaType>): List<GalleryResource>
    fun loadAlbums(parentAlbumTitle: String, mediaTypes: Collection<MediaType>): List<Album>

    /** The albums and the media of both types, the parent album first. */
    fun load(parentAlbumTitle: String): Pair<List<Album>, List<GalleryResource>>
}
