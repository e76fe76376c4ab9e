/*
 * Queries the device MediaStore for images and videos, turns rows into gallery resources, and
 * finds the newest usable item. Selections are built as SQL text by buildSelection, which joins a
 * video clause (allowed MIME types plus a minimum duration) with an image clause. Gallery-wide
 * queries sort newest first. loadSimpleGalleryResources keeps its list in cachedSimpleDataList
 * until onMediaContentChanged clears it, so new items appear only after that call. Every Picture
 * or Video built from a row carries mediaValidationWrapper.validate for its URI.
 */
package com.fenriro.sdk.core.data

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.fenriro.sdk.core.SupportedMediaResourceType
import com.fenriro.sdk.core.ext.isNotNullOrEmpty
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.core.media.gallery.Empty
import com.fenriro.sdk.core.media.gallery.Picture
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.core.media.gallery.SimpleMediaDataProvider
import com.fenriro.sdk.core.media.gallery.Video

/**
 * Suppresses the lint checks on cursor closing and getColumnIndex ranges; cursors here are closed
 * explicitly or through use, and columns are looked up by name.
 */
@SuppressLint("Recycle", "Range")
open class EditorMediaContentLoader(
    private val context: Context,
    private val minSourceVideoDuration: Long,
    internal val mediaValidationWrapper: MediaDataGalleryValidationWrapper
) : MediaContentChangeListener, LastMediaResourceProvider, SimpleMediaDataProvider {
    companion object {
        const val INDEX_MEDIA_ID = MediaStore.Files.FileColumns._ID
        const val MIME_TYPE = MediaStore.Files.FileColumns.MIME_TYPE
        const val DATE_ADDED = MediaStore.Files.FileColumns.DATE_ADDED
        /**
         * Expands to the ORDER BY text for newest first and is passed as the sortOrder argument of
         * the gallery-wide queries.
         */
        const val SORT_ORDER_DATE_DESC = "${DATE_ADDED} DESC"
        const val ALBUM_NAME = MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
        const val DISPLAY_NAME = MediaStore.Files.FileColumns.DISPLAY_NAME
        const val DURATION = MediaStore.Files.FileColumns.DURATION
        const val MEDIA_TYPE = MediaStore.Files.FileColumns.MEDIA_TYPE

        /**
         * Only these MIME types pass the video clause built by buildVideoSelection, so other video
         * formats are filtered out by the query itself.
         */
        private val SUPPORTED_VIDEO_MIME_TYPE = setOf(
            "video/mp4",
            "video/avc",
            "video/quicktime"
        )

        /**
         * The Files table holds images and videos together, so one query with a MEDIA_TYPE or MIME
         * clause covers both; toPicture and toVideo append the same _ID to PICTURES_URI or
         * VIDEO_URI instead.
         */
        val MEDIA_DATA_URI: Uri = MediaStore.Files.getContentUri("external")
        val VIDEO_URI: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val PICTURES_URI: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        /**
         * Only the id and date are read when searching for the newest valid item.
         */
        val LAST_RESOURCE_PROJECTION = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED)

        /**
         * Also used for the mixed gallery query because toVideo reads DURATION; the image
         * projection below omits it for single picture lookups.
         */
        val SIMPLE_MEDIA_DATA_PROJECTION = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DURATION
        )
        val SIMPLE_IMAGE_DATA_PROJECTION = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
        )
    }

    /**
     * Null means not loaded or invalidated; an empty list is non-null and stays cached.
     */
    protected var cachedSimpleDataList: List<SimpleGalleryResource>? = null

    override fun onMediaContentChanged() {
        cachedSimpleDataList = null
    }

    override fun getLastResourceUri(): Uri? {
        // Images are queried only when the video query gives no cursor or no rows; if videos exist
        // but none validate, the last video checked is returned rather than an image.
        val lastVideoCursor = getLastSortedMediaResources(listOf(MediaType.Video))
        return lastVideoCursor?.parseMediaCursor() ?: getLastSortedMediaResources(listOf(MediaType.Image))?.parseMediaCursor()
    }

    // Returns the first valid resource, otherwise the last one checked
    private fun Cursor.parseMediaCursor(): Uri? {
        var resultUri: Uri? = null
        if (moveToFirst()) {
            // Walks rows newest to oldest and stops at the first VALID_FILE; with rows A invalid,
            // B valid, C, the result is B, and if all fail it is the oldest row's URI.
            do {
                val id = getLong(getColumnIndex(INDEX_MEDIA_ID))
                val uri = ContentUris.withAppendedId(MEDIA_DATA_URI, id)
                resultUri = uri
            } while (mediaValidationWrapper.validate(uri) != MediaValidationResultType.VALID_FILE && moveToNext())
        }
        // The cursor is closed here, so the caller must not use it afterwards.
        close()
        return resultUri
    }

    override fun loadSimpleGalleryResources(): List<SimpleGalleryResource> {
        // The Elvis binds to the whole chain: a cached list is returned untouched, otherwise the
        // query result, minus items whose sourceUri is null or empty, is stored and returned.
        return cachedSimpleDataList ?: extractSimpleMediaDataFromGallery()
            .filter { media -> media.sourceUri.isNotNullOrEmpty() }
            .also {
                cachedSimpleDataList = it
            }
    }

    override fun convertToSimpleGalleryResource(uri: Uri): SimpleGalleryResource {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            throw IllegalArgumentException("Wrong uri scheme passed to convert into SimpleGalleryResource")
        }

        // A null type becomes an empty string before the lookup; unsupported types get an empty
        // projection.
        val type = context.contentResolver.getType(uri) ?: ""
        val resourceType = SupportedMediaResourceType.findTypeByMimeType(type)
        val projection = when (resourceType) {
            SupportedMediaResourceType.PICTURE -> SIMPLE_IMAGE_DATA_PROJECTION
            SupportedMediaResourceType.VIDEO -> SIMPLE_MEDIA_DATA_PROJECTION
            else -> emptyArray()
        }

        // Reads only the first row; a null cursor or no rows gives Empty.
        return context.contentResolver
            .query(uri, projection, null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.toSimpleGalleryResource() else Empty()
            }
            ?: Empty()
    }

    /**
     * With both types and a minimum of 3000 this builds "((mime_type='video/mp4' OR
     * mime_type='video/avc' OR mime_type='video/quicktime') AND duration >= 3000) OR media_type =
     * 1"; an empty collection gives an empty string.
     */
    protected fun buildSelection(mediaTypes: Collection<MediaType>): String {
        var prependOr = false
        return buildString {
            if (mediaTypes.contains(MediaType.Video)) {
                append(buildVideoSelection())
                prependOr = true
            }
            if (mediaTypes.contains(MediaType.Image)) {
                if (prependOr) {
                    append(" OR ")
                }
                append("${MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}")
            }
        }
    }

    /**
     * The outer parentheses keep the duration test bound to the MIME alternatives when an image
     * clause is ORed after it; the minimum is compared in the DURATION column's milliseconds.
     */
    protected fun buildVideoSelection(): String {
        return buildString {
            SUPPORTED_VIDEO_MIME_TYPE
                .map { "${MIME_TYPE}='$it'" }
                .let { videoSelection ->
                    append("((")
                    videoSelection.forEachIndexed { index, item ->
                        append(item)
                        if (index < videoSelection.size - 1) {
                            append(" OR ")
                        }
                    }
                    append(") AND ${DURATION} >= $minSourceVideoDuration)")
                }
        }
    }

    /**
     * Returns an open cursor owned by the caller; parseMediaCursor closes it.
     */
    private fun getLastSortedMediaResources(mediaTypes: List<MediaType>): Cursor? {
        val query = buildSelection(mediaTypes)
        return context.contentResolver.query(MEDIA_DATA_URI, LAST_RESOURCE_PROJECTION, query, null, SORT_ORDER_DATE_DESC)
    }

    /**
     * A null cursor yields an empty list; the cursor is closed after all rows are mapped.
     */
    private fun extractSimpleMediaDataFromGallery(): List<SimpleGalleryResource> {
        val query = buildSelection(listOf(MediaType.Image, MediaType.Video))
        return context.contentResolver
            .query(
                MEDIA_DATA_URI,
                SIMPLE_MEDIA_DATA_PROJECTION, query, null,
                SORT_ORDER_DATE_DESC
            )
            .let { cursor ->
                cursor.extractDataList { it.toSimpleGalleryResource() }.also { cursor?.close() }
            }
    }

    /**
     * A null MIME type or one that is neither picture nor video gives Empty, which
     * loadSimpleGalleryResources later drops by sourceUri.
     */
    private fun Cursor.toSimpleGalleryResource(): SimpleGalleryResource =
        getString(getColumnIndex(MIME_TYPE))
            ?.let { mime ->
                when (SupportedMediaResourceType.findTypeByMimeType(mime)) {
                    SupportedMediaResourceType.PICTURE -> toPicture()
                    SupportedMediaResourceType.VIDEO -> toVideo()
                    else -> Empty()
                }
            }
            ?: Empty()

    private fun Cursor.toPicture(): Picture {
        val id = getLong(getColumnIndex(INDEX_MEDIA_ID))
        val uri = ContentUris.withAppendedId(PICTURES_URI, id)
        val albumName = getStringNonNull(getColumnIndex(ALBUM_NAME))
        val displayNameColumnIndex = getColumnIndex(DISPLAY_NAME)
        // A missing name falls back to the URI's last segment, which is the id, so id 42 gives
        // "42-42"; a name "a.jpg" gives "42-a.jpg".
        val displayName = (if (isNull(displayNameColumnIndex)) null else getString(displayNameColumnIndex))
            ?: uri.lastPathSegment

        // Validation runs per row, so loading the gallery validates every item.
        return Picture(
            sourceUri = uri,
            displayName = "$id-$displayName",
            albumName = albumName,
            validationResultType = mediaValidationWrapper.validate(uri)
        )
    }

    private fun Cursor.toVideo(): Video {
        val id = getLong(getColumnIndex(INDEX_MEDIA_ID))
        val uri = ContentUris.withAppendedId(VIDEO_URI, id)
        val albumName = getStringNonNull(getColumnIndex(ALBUM_NAME))
        val displayNameColumnIndex = getColumnIndex(DISPLAY_NAME)
        val displayName = (if (isNull(displayNameColumnIndex)) null else getString(displayNameColumnIndex))
            ?: uri.lastPathSegment
        val durationColumnIndex = getColumnIndex(DURATION)
        // Duration is read as text; null or non-numeric values become 0.
        val duration = (if (isNull(durationColumnIndex)) null else getString(durationColumnIndex))
            ?.toLongOrNull() ?: 0L

        return Video(
            sourceUri = uri,
            displayName = "$id-$displayName",
            albumName = albumName,
            duration = duration,
            validationResultType = mediaValidationWrapper.validate(uri)
        )
    }

    protected fun Cursor.getStringNonNull(index: Int): String = getString(index).orEmpty()

    /**
     * Each step yields the same cursor moved one row on, until moveToNext fails, so mapFunction
     * must copy values out at once; a fresh cursor starts before the first row, so none is
     * skipped.
     */
    protected fun <T> Cursor?.extractDataList(mapFunction: (Cursor) -> T): List<T> {
        return this?.let { curs ->
            generateSequence { curs.takeIf { it.moveToNext() } }
                .mapNotNull { rowCursor -> mapFunction(rowCursor) }
                .toList()
        } ?: emptyList()
    }
}
