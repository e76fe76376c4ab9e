/*
 * Queries the device MediaStore for gallery images and videos and maps each cursor row, newest
 * first, to an image or video gallery resource. Albums come from one Files query grouped by bucket
 * name, with a parent album prepended that counts every item. The mixed media list is cached in a
 * field until onMediaContentChanged clears it, so that method should be called after the media set
 * changes. A Files row goes to the image or video mapper by its MEDIA_TYPE column, and the mappers
 * read Images and Video column names, which match the Files column names.
 */
package com.fenriro.sdk.gallery.domain

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.fenriro.sdk.core.data.EditorMediaContentLoader
import com.fenriro.sdk.core.data.FileMetadataRetriever
import com.fenriro.sdk.core.data.MediaDataGalleryValidationWrapper
import com.fenriro.sdk.core.ext.isNotNullOrEmpty
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.core.ui.Speed
import com.fenriro.sdk.gallery.data.Album
import com.fenriro.sdk.gallery.data.GalleryResource
import com.fenriro.sdk.gallery.data.ImageGalleryResource
import com.fenriro.sdk.gallery.data.VideoGalleryResource

internal class GalleryMediaContentLoader(
    private val context: Context,
    private val minVideoSourceDuration: Long,
    mediaValidationWrapper: MediaDataGalleryValidationWrapper
) : GalleryMediaLoader, EditorMediaContentLoader(context, minVideoSourceDuration, mediaValidationWrapper) {

    /**
     * The Files projections carry both image and video columns, so one cursor can feed both
     * mappers.
     */
    companion object {
        private val IMAGE_PROJECTION = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.DATE_ADDED
        )
        private val VIDEO_PROJECTION = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        )
        private val MEDIA_DATA_PROJECTION = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.WIDTH
        )

        /**
         * Holds only what grouping needs: an id for the item URI, the bucket name as the album key
         * and the type that picks the image or video base URI.
         */
        private val MEDIA_DATA_ALBUM_PROJECTION = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
        )
        private const val TITLE = MediaStore.Files.FileColumns.TITLE
        private const val WIDTH = MediaStore.Files.FileColumns.WIDTH
        private const val HEIGHT = MediaStore.Files.FileColumns.HEIGHT
    }

    /**
     * Last result of loadGalleryMediaData; null means the next call queries MediaStore again.
     */
    private var cachedMediaDataList: List<GalleryResource>? = null

    override fun loadGalleryVideos(): List<VideoGalleryResource> = extractVideosFromGallery().filter { video ->
        video.sourceUri.isNotNullOrEmpty()
    }


    override fun loadGalleryImages(): List<ImageGalleryResource> = extractPicturesFromGallery().filter { image ->
        image.sourceUri.isNotNullOrEmpty()
    }

    /**
     * A cached list is returned as it is, whatever mediaTypes are passed; the types only shape the
     * query when the cache is empty.
     */
    override fun loadGalleryMediaData(mediaTypes: Collection<MediaType>): List<GalleryResource> =
        cachedMediaDataList
            ?: extractMediaDataFromGallery(mediaTypes).filter { media ->
                media.sourceUri.isNotNullOrEmpty()
            }.also { cachedMediaDataList = it }

    /**
     * Clears this class's cached list and the inherited one, so the next load reads fresh rows.
     */
    override fun onMediaContentChanged() {
        cachedMediaDataList = null
        cachedSimpleDataList = null
    }

    /**
     * Groups every matching row by bucket name; because rows arrive sorted by DATE_ADDED
     * descending, the first URI in each group, which becomes the album cover, is its newest item.
     */
    override fun loadAlbums(parentAlbumTitle: String, mediaTypes: Collection<MediaType>): List<Album> {
        val selection = buildSelection(mediaTypes)
        val cursor = context.contentResolver.query(
            MEDIA_DATA_URI,
            MEDIA_DATA_ALBUM_PROJECTION,
            selection,
            null,
            "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        )
        // Insertion-ordered map, so albums follow the order of their newest item; for example,
        // rows from Camera, Screenshots, Camera give Camera first with two URIs, then Screenshots
        // with one.
        val albums = mutableMapOf<String, MutableList<Uri>>()

        if (cursor != null) {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
                val albumTitleIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
                // A null bucket name becomes the empty string, so all such items share one album
                // with an empty title.
                val albumTitle = (if (cursor.isNull(albumTitleIndex)) null else cursor.getString(albumTitleIndex)).orEmpty()
                val resourceContentType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE))
                // Any media type other than image is addressed under the video URI.
                val resourceUri = if (resourceContentType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    ContentUris.withAppendedId(PICTURES_URI, id)
                } else {
                    ContentUris.withAppendedId(VIDEO_URI, id)
                }
                // Appends to the existing list, or starts a new one the first time a title is
                // seen.
                albums[albumTitle]?.add(resourceUri) ?: run { albums[albumTitle] = mutableListOf(resourceUri) }
            }
        }

        // If the query returned null, the map stays empty and the result holds only the parent
        // album, with a count of 0.
        cursor?.close()

        return albums.map { entry -> Album(sourceUri = entry.value.first(), title = entry.key, itemsCount = entry.value.size) }
            .toMutableList()
            .apply {

                // uri is mandatory param so use empty uri if last resource is missing
                val lastResourceUri = getLastResourceUri() ?: Uri.EMPTY

                // The parent album goes first and its count is the sum over the other albums,
                // computed before it is inserted; for example, Camera with 3 and Screenshots with
                // 2 give 5.
                add(
                    index = 0,
                    element = Album(
                        sourceUri = lastResourceUri,
                        title = parentAlbumTitle,
                        itemsCount = this.sumOf { album -> album.itemsCount },
                        isParent = true
                    )
                )
            }
    }

    /**
     * Loads albums and the flat media list for both images and videos; the flat list may come from
     * the cache.
     */
    override fun load(parentAlbumTitle: String): Pair<List<Album>, List<GalleryResource>> {
        val mediaTypes = listOf(MediaType.Video, MediaType.Image)
        return loadAlbums(parentAlbumTitle, mediaTypes) to loadGalleryMediaData(mediaTypes)
    }

    private fun extractVideosFromGallery(): List<VideoGalleryResource> {
        val cursor = context.contentResolver.query(
            VIDEO_URI,
            VIDEO_PROJECTION,
            buildVideoSelection(),
            null,
            "${MediaStore.Video.Media.DATE_ADDED} DESC"
        )
        return cursor.extractDataList { toVideoGalleryResource(it) }.also { cursor?.close() }
    }

    private fun extractPicturesFromGallery(): List<ImageGalleryResource> {
        // Unlike the video query, no selection is applied, so every image row is read.
        val cursor = context.contentResolver.query(
            PICTURES_URI,
            IMAGE_PROJECTION,
            null,
            null,
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )
        return cursor.extractDataList { toImageGalleryResource(it) }.also { cursor?.close() }
    }

    private fun extractMediaDataFromGallery(mediaTypes: Collection<MediaType>): List<GalleryResource> {
        val selection = buildSelection(mediaTypes)
        val cursor = context.contentResolver.query(
            MEDIA_DATA_URI,
            MEDIA_DATA_PROJECTION,
            selection,
            null,
            "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        )
        return cursor.extractDataList { toGalleryResource(it) }.also { cursor?.close() }
    }

    /**
     * Image rows go to the image mapper, and every other MEDIA_TYPE value goes to the video
     * mapper.
     */
    private fun toGalleryResource(cursor: Cursor): GalleryResource =
        if (
            cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        ) {
            toImageGalleryResource(cursor)
        } else {
            toVideoGalleryResource(cursor)
        }

    private fun toVideoGalleryResource(cursor: Cursor): VideoGalleryResource {
        val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID))
        // Duration is read as text; a value that does not parse as a Long, such as an empty
        // string, becomes 0 ms in the result.
        val durationMs = cursor.getStringNonNull(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
            .toLongOrNull()
        val mimeType =
            cursor.getStringNonNull(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE))
        var width = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH))
        var height = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT))
        val titleIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
        val title = (if (cursor.isNull(titleIndex)) null else cursor.getString(titleIndex)).orEmpty()
        val uri = ContentUris.withAppendedId(VIDEO_URI, id)

        // MediaStore may report no size, so read it from the file itself
        if (width == 0 || height == 0) {
            // If no retriever is returned for the URI, the zero size stays; use closes the
            // retriever afterwards.
            FileMetadataRetriever.getForUri(context, uri)?.use { metadataRetriever ->
                width = metadataRetriever.width
                height = metadataRetriever.height
            }
        }

        // Every loaded video gets Speed.X1 as its speed.
        return VideoGalleryResource(
            durationMs ?: 0L,
            Speed.X1.value,
            uri,
            title,
            height,
            width,
            mimeType
        )
    }

    /**
     * Images take width and height from MediaStore as they are, with no fallback to the file, so a
     * zero size stays zero.
     */
    private fun toImageGalleryResource(cursor: Cursor): ImageGalleryResource {
        val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))
        val title = cursor.getStringNonNull(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
        val mimeType =
            cursor.getStringNonNull(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE))
        val width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH))
        val height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT))
        val uri = ContentUris.withAppendedId(PICTURES_URI, id)

        return ImageGalleryResource(
            uri,
            title,
            height,
            width,
            mimeType
        )
    }

}
