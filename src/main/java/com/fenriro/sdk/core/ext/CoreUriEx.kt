/*
 * Converts Uri values to file system paths and titles, and classifies them by scheme and document
 * provider authority. getFilePath first asks the content resolver for the MediaStore DATA column
 * through queryMediaData and extractMediaStoreFilePath. If that gives nothing, it falls back to
 * getContentUriFilePath, which decodes document ids from the external storage, downloads and media
 * providers. File URIs are converted directly, and every other scheme gives null.
 */
package com.fenriro.sdk.core.ext

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.webkit.URLUtil
import androidx.core.net.toFile
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract
import kotlin.io.nameWithoutExtension
import kotlin.io.use

/**
 * Returns path part of a URI reference or throw an exception if it is null.
 */
fun Uri.pathOrException(): String = path ?: error("Uri path must not be null")

/**
 * Returns whether Uri's scheme is http or https.
 */
fun Uri.isNetworkUrl(): Boolean = URLUtil.isNetworkUrl(toString())

/**
 * Returns whether Uri's scheme is file.
 */
fun Uri.isFileUrl(): Boolean = URLUtil.isFileUrl(toString())

/**
 * Returns whether Uri's scheme is content.
 */
fun Uri.isContentUrl(): Boolean = URLUtil.isContentUrl(toString())

/**
 * Returns whether Uri is null or is empty.
 */
@ExperimentalContracts
fun Uri?.isNullOrEmpty(): Boolean {
    // The contract lets callers smart-cast the receiver to non-null once this returns false.
    contract {
        returns(false) implies (this@isNullOrEmpty != null)
    }
    return this == null || this == Uri.EMPTY
}

/**
 * Returns whether Uri is not null or is not empty.
 */
@ExperimentalContracts
fun Uri?.isNotNullOrEmpty(): Boolean {
    // Once this returns true, the compiler treats the receiver as non-null.
    contract {
        returns(true) implies (this@isNotNullOrEmpty != null)
    }
    return this != null && this != Uri.EMPTY
}

fun Uri.getFilePath(context: Context): String? {
    // Uri.EMPTY returns null early, before any resolver call.
    if (this == Uri.EMPTY) return null

    return try {
        when (scheme) {
            ContentResolver.SCHEME_CONTENT -> {
                // The DATA lookup gives null when the cursor is null, has no rows, lacks the
                // column or holds null, and then document-id decoding is tried.
                queryMediaData(context, this)
                    .extractMediaStoreFilePath()
                    ?: getContentUriFilePath(context, this)
            }
            ContentResolver.SCHEME_FILE -> toFile().absolutePath
            else -> null
        }
    } catch (e: SecurityException) {
        // A SecurityException from the resolver queries is logged and becomes null; other
        // exceptions still propagate.
        Log.e("getFilePath", "Permissions error", e)
        null
    }
}

fun Uri.getTitle(context: Context): String? {
    return when (scheme) {
        // Reads the TITLE column of the first row and gives null for a null cursor, no rows or a
        // null value; use closes the cursor.
        ContentResolver.SCHEME_CONTENT -> {
            val fileNamePath = arrayOf(MediaStore.MediaColumns.TITLE)
            context.contentResolver
                .query(this, fileNamePath, null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        cursor.getString(0)
                    } else {
                        null
                    }
                }
        }
        ContentResolver.SCHEME_FILE -> {
            // For a file Uri the title is the file name without its last extension, e.g.
            // /a/b/song.mp3 gives "song".
            toFile().nameWithoutExtension
        }
        else -> null
    }
}

fun Uri.isExternalStorageDocument() = authority == "com.android.externalstorage.documents"
fun Uri.isDownloadsDocument() = authority == "com.android.providers.downloads.documents"
fun Uri.isMediaDocument() = authority == "com.android.providers.media.documents"

private fun getContentUriFilePath(context: Context, uri: Uri): String? {
    // Content URIs that are not document URIs give null here.
    if (!DocumentsContract.isDocumentUri(context, uri)) {
        return null
    }

    return when {
        uri.isExternalStorageDocument() -> {
            val docId: String = DocumentsContract.getDocumentId(uri)
            // The document id is split at colons into a volume type and a relative path, e.g.
            // "primary:DCIM/x.jpg" gives "primary" and "DCIM/x.jpg".
            val split = docId.split(":")
            if (split.size < 2) return null

            val type = split[0]
            var cur: String? = null
            if ("primary".equals(type, ignoreCase = true)) {
                // For the primary volume, the relative part is joined to the external storage
                // root, e.g. "/storage/emulated/0/DCIM/x.jpg".
                Environment.getExternalStorageDirectory().toString() + "/" + split[1]
            } else {
                // For other volumes, the code searches the app media dirs for a path containing
                // the volume type and keeps its prefix before "Android" plus the relative part. A
                // later match overwrites an earlier one, and no match gives null.
                val mediaDirs = context.externalMediaDirs
                for (f in mediaDirs) {
                    val dirPath = f.absolutePath
                    if (dirPath.contains(type)) {
                        val endIndex: Int = dirPath.indexOf("Android")
                        cur = dirPath.substring(0, endIndex) + split[1]
                    }
                }
                cur
            }
        }

        uri.isDownloadsDocument() -> {
            // A numeric document id is appended as the row id. Other ids give null.
            val id: String = DocumentsContract.getDocumentId(uri)
            val contentUri =
                ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"),
                    id.toLongOrNull() ?: return null
                )
            // Reads the DATA column of that public downloads row.
            queryMediaData(context, contentUri).extractMediaStoreFilePath()
        }

        uri.isMediaDocument() -> {
            val docId: String = DocumentsContract.getDocumentId(uri)
            val split = docId.split(":")
            if (split.size < 2) return null

            val type = split[0]
            // Only the image, video and audio types map to a MediaStore collection, and any other
            // type gives null.
            val contentUri = when (type) {
                "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> return null
            }

            // Selects the row whose _id equals the id part of the document id and reads its DATA
            // column.
            context.contentResolver
                .query(
                    contentUri,
                    arrayOf(MediaStore.Images.Media.DATA),
                    "_id=?",
                    arrayOf(split[1]),
                    null
                )
                .extractMediaStoreFilePath()
        }
        else -> null
    }
}

private fun Cursor?.extractMediaStoreFilePath(): String? {
    if (this == null) return null

    // use closes the cursor on every path, including the early return below.
    return use { cursor ->
        if (cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            // getColumnIndex returns -1 when the column is absent from the result.
            if (columnIndex < 0) {
                Log.w("getFilePath", "Invalid column index = $columnIndex")
                return null
            }

            if (!cursor.isNull(columnIndex)) {
                cursor.getString(columnIndex)
            } else {
                null
            }
        } else {
            null
        }
    }
}

/**
 * Projects only the DATA column. The returned cursor belongs to the caller, who must close it, as
 * extractMediaStoreFilePath does.
 */
private fun queryMediaData(context: Context, uri: Uri): Cursor? {
    return context.contentResolver.query(
        uri,
        arrayOf(MediaStore.Images.Media.DATA),
        null,
        null,
        null
    )
}
