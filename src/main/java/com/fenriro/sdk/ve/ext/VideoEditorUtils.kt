/*
 * Static helpers, resolved through Koin, that check whether the device and media can be used by
 * the video editor and build a gallery VideoRecordRange from a Uri. isValidData picks a video or
 * image validator from the mime type the content resolver reports. createVideoRecordRange reads
 * the clip duration and clamps the requested play window to it. The shorter createVideoRecordRange
 * overloads only fill in defaults and delegate to the full one, which gives Java callers the same
 * choices Kotlin gets from default arguments.
 */
package com.fenriro.sdk.ve.ext

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.SDKCompatibilityDetector
import com.fenriro.sdk.core.SupportedMediaResourceType
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.isValidFile
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.ext.getMimeTypeByContentResolver
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.ve.domain.VideoRecordRange
import java.io.IOException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

object VideoEditorUtils : KoinComponent {

    private val sdkCompatibilityDetector by inject<SDKCompatibilityDetector>()

    private val videoValidator by inject<MediaDataGalleryValidator>(named("videoDataValidator"))

    private val imageValidator by inject<MediaDataGalleryValidator>(named("imageDataValidator"))

    /**
     * Evaluated once when the object initializes, which also resolves the detector from Koin at
     * that moment; later changes to device support are not reflected.
     */
    @JvmStatic
    val isSupportsVideoEditor: Boolean = sdkCompatibilityDetector.supportsEditor()

    /**
     * Checks if the first of [uris] with a known mime type corresponds to a valid resource in the Gallery.
     * Returns true for an empty list.
     *
     * @param context a Context
     */
    @JvmStatic
    fun isValidData(context: Context, uris: List<Uri>): Boolean {
        if (uris.isNotEmpty()) {
            // The return inside forEach leaves isValidData itself, so only the first uri whose
            // resolver yields a non-null mime type is checked; a mime type that is neither VIDEO
            // nor PICTURE gives false.
            uris.forEach { uri ->
                uri.getMimeTypeByContentResolver(context)?.let { mimeType ->
                    return when (SupportedMediaResourceType.findTypeByMimeType(mimeType)) {
                        SupportedMediaResourceType.VIDEO -> {
                            videoValidator.getValidationResult(uri).isValidFile()
                        }
                        SupportedMediaResourceType.PICTURE -> {
                            imageValidator.getValidationResult(uri).isValidFile()
                        }
                        else -> false
                    }
                }
            }
        }
        // Reached only when no uri produced a mime type, so this is true for an empty list and
        // false otherwise.
        return uris.isEmpty()
    }

    @JvmStatic
    fun createVideoRecordRange(
        sourceUri: Uri,
        context: Context,
        playFromMs: Long = 0L,
        playToMs: Long? = null,
        rotation: Rotation = Rotation.ROTATION_0,
        pipApplied: Boolean,
    ): VideoRecordRange? {

        // Only IllegalArgumentException and IOException from duration extraction are turned into a
        // logged null; other exceptions reach the caller.
        return try {
            // Example: for a 5000 ms clip with playFromMs -200 and playToMs 8000, the range
            // becomes 0 to 5000; a null playToMs means the full duration, and speed is always 1.0.
            DurationExtractor()
                .extractDurationMilliSec(context, sourceUri)
                .let { duration ->
                    VideoRecordRange(
                        durationMs = duration,
                        speed = 1.0f,
                        sourceUri = sourceUri,
                        playFromMs = playFromMs.coerceAtLeast(0),
                        playToMs = (playToMs ?: duration).coerceAtMost(duration),
                        rotation = rotation,
                        type = VideoSourceType.GALLERY,
                        pipApplied = pipApplied
                    )
                }
        } catch (e: IllegalArgumentException) {
            Log.w("VideoEditorUtils", "Cannot select track in MediaExtractor: $sourceUri")
            null
        } catch (e: IOException) {
            Log.w("VideoEditorUtils", "Cannot extract duration of file: $sourceUri")
            null
        }
    }

    @JvmStatic
    fun createVideoRecordRange(
        sourceUri: Uri,
        context: Context,
        playFromMs: Long,
        playToMs: Long?,
        pipApplied: Boolean,
    ) = createVideoRecordRange(sourceUri, context, playFromMs, playToMs, Rotation.ROTATION_0, pipApplied)

    @JvmStatic
    fun createVideoRecordRange(sourceUri: Uri, context: Context, playFromMs: Long, pipApplied: Boolean) =
        createVideoRecordRange(sourceUri, context, playFromMs, null, Rotation.ROTATION_0, pipApplied)

    @JvmStatic
    fun createVideoRecordRange(sourceUri: Uri, context: Context, pipApplied: Boolean) =
        createVideoRecordRange(sourceUri, context, 0L, null, Rotation.ROTATION_0, pipApplied)

}
