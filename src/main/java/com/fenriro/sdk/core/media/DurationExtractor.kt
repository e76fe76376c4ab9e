package com.fenriro.sdk.core.media

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.IOException

/**
 * Reads the duration of an audio or video file from its metadata. Throws IllegalArgumentException
 * when the source can't be opened and IOException when it has no readable duration.
 */
class DurationExtractor {

    fun extractDurationMilliSec(filePath: String): Long =
        MediaMetadataRetriever().use { retriever ->
            retriever.setDataSource(filePath)
            readDuration(retriever, filePath)
        }

    /**
     * @param headers request headers for a network [uri], null for a local one
     */
    @JvmOverloads
    @Throws(IOException::class)
    fun extractDurationMilliSec(context: Context, uri: Uri, headers: Map<String, String>? = null): Long =
        MediaMetadataRetriever().use { retriever ->
            if (headers == null) retriever.setDataSource(context, uri) else retriever.setDataSource(uri.toString(), headers)
            readDuration(retriever, uri.toString())
        }

    private fun readDuration(retriever: MediaMetadataRetriever, source: String): Long =
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            ?: throw IOException("No duration in $source")

    companion object {
        fun createVideoDurationExtractor(context: Context): DurationExtractor = DurationExtractor()

        fun createAudioDurationExtractor(context: Context): DurationExtractor = DurationExtractor()
    }
}
