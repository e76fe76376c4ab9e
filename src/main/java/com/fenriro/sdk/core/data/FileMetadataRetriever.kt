/*
 * Wraps MediaMetadataRetriever to read video width, height and rotation and derive an on-screen
 * aspect ratio. Instances come only from the getForUri factories, which return null when the data
 * source cannot be set. The caller owns the result and must close it to release the native
 * retriever. Each property reads metadata again on every access.
 */
package com.fenriro.sdk.core.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.fenriro.sdk.core.Rotation
import java.io.Closeable

class FileMetadataRetriever private constructor(
    private val retriever: MediaMetadataRetriever
) : Closeable {
    companion object {
        const val ASPECT_RATIO_UNKNOWN = 0.0

        /**
         * Sets the source through the content resolver; on failure the retriever is released
         * before rethrowing, and runCatching turns the error into null.
         */
        fun getForUri(context: Context, uri: Uri) = runCatching {
            MediaMetadataRetriever()
                .apply {
                    try {
                        setDataSource(context, uri)
                    } catch (e: Throwable) {
                        release()
                        throw e
                    }
                }
                .let {
                    FileMetadataRetriever(it)
                }
        }.getOrNull()

        /**
         * Uses uri.path, so only file-path URIs work here.
         */
        fun getForUri(uri: Uri) = runCatching {
            MediaMetadataRetriever()
                .apply {
                    try {
                        setDataSource(uri.path)
                    } catch (e: Throwable) {
                        release()
                        throw e
                    }
                }
                .let {
                    FileMetadataRetriever(it)
                }
        }.getOrNull()
    }

    /**
     * A missing key gives 0; toInt throws on non-numeric text.
     */
    val width: Int
        get() = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0

    val height: Int
        get() = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0

    val videoRotationDegrees: Int
        get() = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0

    /**
     * At 1920x1080 rotated 90 degrees this gives 1080/1920 = 0.5625, unrotated 1.78; with both
     * sides 0 the NaN fails the check and ASPECT_RATIO_UNKNOWN is returned.
     */
    val aspectRatio: Double
        get() = height.toDouble().let { h ->
            width.toDouble().let { w ->
                if (true == isVideoRotated()) {
                    h / w
                } else {
                    w / h
                }
            }
        }.takeIf { it > 0 } ?: ASPECT_RATIO_UNKNOWN

    override fun close() {
        retriever.release()
    }

    private fun isVideoRotated(): Boolean =
        videoRotationDegrees.let { rotationDegrees ->
            rotationDegrees == Rotation.ROTATION_90.angle || rotationDegrees == Rotation.ROTATION_270.angle
        }
}
