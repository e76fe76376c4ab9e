/*
 * Turns one still picture, given either as a Bitmap or as a content Uri, into a short slideshow
 * video file and returns it as a VideoRecordRange. Both public entry points run inside a private
 * scope on the default dispatcher. Each one builds an output file in the session's camera or
 * slideshow storage, then passes it to a maker that chooses the output size and calls
 * SlideShowTask.makeVideo. Any exception on this path is logged and turned into a null result.
 * cancelCreateVideo cancels the jobs running in that shared scope and leaves the scope usable for
 * later calls.
 */
package com.fenriro.sdk.veui.domain.managers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.util.Size
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.ImageToVideoMaker
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.ext.obtainReadFileDescriptor
import com.fenriro.sdk.core.isVerticalOrientation
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.core.ui.Speed
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.slideshow.SlideShowSource
import com.fenriro.sdk.ve.slideshow.SlideShowTask
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import java.io.File
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.withContext

/**
 * Class helper for create stories video from image
 */
internal class StoriesMaker(
    private val sessionHelper: EditorSessionHelper,
    private val editorConfig: EditorConfig,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val context: Context,
): ImageToVideoMaker {

    /**
     * Because withContext receives this scope's context, including its Job, each createFrom call
     * runs as a child of that Job. cancelCreateVideo depends on this to reach the running work.
     */
    private var scope = CoroutineScope(
        context = CoroutineDispatcherProvider.default
    )

    override suspend fun createFromBitmap(
        picture: Bitmap
    ): VideoDetails? = withContext(scope.coroutineContext) {
        // A camera picture is named by timestamp, so every capture gets a new file name.
        createVideo(
            videoSourceType = VideoSourceType.CAMERA_SLIDESHOW,
            createOutputFile = {
                File(
                    /* parent = */ sessionHelper.cameraStorage,
                    /* child = */ sessionHelper.generateTimestampFileName()
                )
            }
        ) { outputFile ->
            makeVideoFileFromPictureBitmap(picture, outputFile)
        }
    }

    override suspend fun createFromUri(
        picture: Uri
    ): VideoDetails? = withContext(scope.coroutineContext) {
        // The name comes from the picture Uri, so the same Uri maps to the same file name in
        // slideshow storage.
        createVideo(
            videoSourceType = VideoSourceType.SLIDESHOW,
            createOutputFile = {
                File(
                    /* parent = */ sessionHelper.slideshowStorage,
                    /* child = */ sessionHelper.generateHashcodeFileName(picture)
                )
            }
        ) { outputFile ->
            makeVideoFileFromPictureUri(picture, outputFile)
        }
    }

    override fun cancelCreateVideo() {
        scope.coroutineContext.cancelChildren()
    }

    /**
     * The try covers both naming and encoding, so a failure in either returns null. A cancellation
     * is also an Exception, so it is logged and ends in null here too. The reported duration comes
     * from the config, not from the encoded file.
     */
    private suspend inline fun createVideo(
        videoSourceType: VideoSourceType,
        createOutputFile: () -> File,
        crossinline make: suspend (outputFile: File) -> Unit,
    ): VideoDetails? {
        val outputFile = try {
            val videoFile = createOutputFile()
            make(videoFile)
            videoFile
        } catch (e: Exception) {
            Log.e(TAG, "createVideo", e)
            null
        }
        return outputFile?.let { file ->
            VideoRecordRange(
                durationMs = editorConfig.slideShowSourceVideoDurationMs,
                speed = DEFAULT_VIDEO_RECORD_SPEED,
                sourceUri = File(file.absolutePath).toUri(),
                type = videoSourceType,
                pipApplied = false
            )
        }
    }

    /**
     * The image is opened twice: once for its bounds and once for its EXIF rotation. Each
     * descriptor is closed by its own use block.
     */
    private suspend fun makeVideoFileFromPictureUri(picture: Uri, dest: File) {

        // we need to get image size to create my appropriate size slideshow video
        val descriptor = context.obtainReadFileDescriptor(picture)
            ?: error("Unable to open picture $picture")
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        descriptor.use {
            BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, options)
        }
        // The bounds-only decode leaves -1 when the image can't be read. In that case this throws
        // without writing dest.
        if (options.outHeight == -1 || options.outWidth == -1) error("Unable to decode picture $picture")

        // If the second open fails, rotationDegrees is null and the else branch keeps the width
        // and height unswapped.
        val rotationDegrees = context.obtainReadFileDescriptor(picture)?.use {
            ExifInterface(it.fileDescriptor).rotationDegrees
        }
        // For example, a 4000x3000 photo tagged with 90 degrees becomes 3000x4000. An odd side
        // such as 1081 becomes 1082.
        val (mediaWidth, mediaHeight) = when (rotationDegrees) {
            90, 270 -> toEven(options.outHeight) to toEven(options.outWidth) // for vertical case
            else -> toEven(options.outWidth) to toEven(options.outHeight)
        }
        val pictureRatio = mediaWidth.toDouble() / mediaHeight
        val pictureAspectRatio = AspectRatio(pictureRatio)

        // calculate size
        val size = mediaResolutionProvider.provideOptimalSlideShowVideoSize()
            .let { optimalSize ->
                if (pictureAspectRatio.isVerticalOrientation && mediaWidth > optimalSize.size || mediaHeight > optimalSize.size) {
                    mediaSizeResolver.resolveSize(optimalSize, pictureAspectRatio)
                } else {
                    Size(mediaWidth, mediaHeight)
                }
            }

        // The source is the original Uri, and the gallery animation flag decides whether it is
        // animated.
        SlideShowTask.Params.create(
            context = context,
            outputSize = size,
            outputFile = dest,
            slideShowSources = listOf(
                SlideShowSource.File(
                    source = picture,
                    durationMs = editorConfig.slideShowSourceVideoDurationMs
                )
            ),
            selectedAnimation = editorConfig.slideShowFromGalleryAnimationEnabled
        ).also { params ->
            SlideShowTask.makeVideo(params)
        }
    }

    /**
     * Unlike the Uri path, the size always goes through the resolver. It uses the ratio from
     * aspectRatioProvider, not the bitmap's own width and height.
     */
    private suspend fun makeVideoFileFromPictureBitmap(picture: Bitmap, dest: File) {
        withContext(Dispatchers.Default) {
            // calculate size
            val optimalSize = mediaResolutionProvider.provideOptimalSlideShowVideoSize()
            val size: Size = mediaSizeResolver.resolveSize(optimalSize, aspectRatioProvider.provide())

            SlideShowTask.Params.create(
                context = context,
                outputSize = size,
                outputFile = dest,
                slideShowSources = listOf(
                    SlideShowSource.Picture(
                        source = picture,
                        durationMs = editorConfig.slideShowSourceVideoDurationMs,
                    ),
                ),
                selectedAnimation = editorConfig.slideShowFromPhotoAnimationEnabled
            ).also { params ->
                SlideShowTask.makeVideo(params)
            }
        }
    }

    // Rounds an odd positive value up to the next even one
    private fun toEven(value: Int) = if (value % 2 == 1) value + 1 else value

    companion object {
        private const val TAG = "StoriesMaker"
        /**
         * Videos made from pictures are always reported at normal X1 speed.
         */
        private val DEFAULT_VIDEO_RECORD_SPEED = Speed.X1.value
    }
}
