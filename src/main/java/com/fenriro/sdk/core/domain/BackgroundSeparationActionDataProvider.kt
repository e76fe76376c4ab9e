package com.fenriro.sdk.core.domain

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.exifinterface.media.ExifInterface
import com.fenriro.sdk.core.data.FileMetadataRetriever
import com.fenriro.sdk.core.effects.ArEffectInfo
import com.fenriro.sdk.core.ext.getExtensionFromMimeType
import com.fenriro.sdk.core.ext.getMimeTypeByContentResolver
import com.fenriro.sdk.core.ext.obtainReadFileDescriptor
import com.fenriro.sdk.core.media.ReleasableObject
import com.fenriro.sdk.core.media.gallery.Empty
import com.fenriro.sdk.core.media.gallery.Picture
import com.fenriro.sdk.core.media.gallery.Video
import java.io.File
import kotlin.io.use

/**
 * Builds the effect calls for a user-chosen background. At most one descriptor is held open at a
 * time, and release must be called once the effect no longer needs the background.
 */
class BackgroundSeparationActionDataProvider(
    private val context: Context,
    override val effectInfo: ArEffectInfo,
    private val storageEffectsDir: String,
    private val imageConverter: ImageConverter
) : EffectPlayerActionDataProvider(), ReleasableObject {

    companion object {
        const val EFFECT_NAME = "Background"

        const val DEFAULT_BG_TEXTURE = "images/default_tex.png"

        private const val METHOD_SET_PICTURE = "setBgTexture"
        private const val METHOD_SET_PICTURE_BY_FD = "setBgTextureByFd"
        private const val METHOD_SET_VIDEO = "setBgVideoByFd"
        private const val METHOD_PLAY_VIDEO = "playVideo"
        private const val METHOD_PAUSE_VIDEO = "pauseVideo"
        private const val METHOD_STOP_VIDEO = "stopVideo"
        private const val METHOD_ROTATE = "rotateBg"

        private val ACCEPTED_IMAGE_FORMATS = listOf("jpg", "jpeg", "png")
    }

    /**
     * File descriptor of the current background data source. It is kept open here and
     * closed and nullified when a new background data source is provided or on [release].
     */
    private var currentPfd: ParcelFileDescriptor? = null

    /**
     * Image produced by [ImageConverter]; the converted file is deleted on [release].
     */
    private var cachedImage: Uri = Uri.EMPTY

    /**
     * Converts media file to lua script implementing its setting to background separation effect.
     *
     * @param params Set of [ArEffectActionParams.BackgroundFile] possible passed to this action.
     * It expectes [ArEffectActionParams.BackgroundFile] that contains [Picture] or [Video] but not
     * [Empty].
     *
     * @return For [Picture] result of converting to:
     * ```
     * [
     *   setBgTextureByFd(imageFileDescriptor),
     *   rotateBg(pictureRotationInDegrees)
     * ]
     * ```
     *
     * For [Video] result of converting to:
     * ```
     * [
     *   setBgVideoByFd(videoFileDescriptor),
     *   rotateBg(bgVideoRotationInDegrees)
     * ]
     * ```
     *
     * For [Empty], or when the file descriptor of [Picture] or [Video] can't be obtained,
     * returns the default texture and resetted rotation:
     * ```
     * [
     *   setBgTexture("storageEffectsDir/Background/images/default_tex.png"),
     *   rotateBg(0)
     * ]
     * ```
    */
    override fun doAction(params: ArEffectActionParams): List<String> {
        // A BackgroundFile holding Empty resets to the default texture, but any other params
        // produce no calls at all.
        if (params !is ArEffectActionParams.BackgroundFile) return emptyList()

        return when (params.resource) {
            is Video -> {
                val sourceUri = params.resource.sourceUri
                // The descriptor number is written into the call string, so the descriptor stays
                // open in currentPfd until the next background is set or release is called.
                val fd = getParcelFileDescriptor(sourceUri)?.fd
                if (fd != null) {
                    listOf(
                        "$METHOD_SET_VIDEO($fd)",
                        "$METHOD_ROTATE(${getVideoRotation(sourceUri)})",
                    )
                } else {
                    getDefaultBackgroundActionData()
                }
            }
            is Picture -> {
                val sourceUri = params.resource.sourceUri
                // A missing MIME type becomes an empty extension, which fails the check and sends
                // the picture to the converter.
                val isPictureSupportedByPngJpgFormat = getExtensionFromMimeType(sourceUri.getMimeTypeByContentResolver(context) ?: "")
                    .let { extension -> ACCEPTED_IMAGE_FORMATS.contains(extension) }
                val pictureUri = if (isPictureSupportedByPngJpgFormat) {
                    sourceUri
                } else {
                    imageConverter.convert(sourceUri)
                }
                // Uri.EMPTY here means there is no usable image, so the default texture is used.
                if (pictureUri == Uri.EMPTY) return getDefaultBackgroundActionData()
                // Reads rotation through its own short-lived descriptor, so currentPfd is not
                // touched.
                val rotation = getPictureRotation(pictureUri)
                val fd = getParcelFileDescriptor(pictureUri)?.fd
                if (fd != null) {
                    // This must follow getParcelFileDescriptor, because the release it calls would
                    // otherwise delete the file just converted. Only converted files are recorded,
                    // so release never deletes the user's source file.
                    if (sourceUri != pictureUri) cachedImage = pictureUri
                    return listOf(
                        "$METHOD_SET_PICTURE_BY_FD($fd)",
                        "$METHOD_ROTATE($rotation)",
                    )
                } else {
                    getDefaultBackgroundActionData()
                }
            }
            is Empty -> getDefaultBackgroundActionData()
        }
    }

    /**
     * Starts playing of video if Video is set to background.
     *
     * @param params Set of [ArEffectActionParams.BackgroundFile] possible passed to this action.
     * It expectes [ArEffectActionParams.BackgroundFile] but not [Empty] to return not empty list.
     *
     * @return `listOf('playVideo()')` if [params] represents [Video], for other [Empty] or
     * contained [SimpleGalleryResource] empty list.
     */
    override fun doOnStartRecording(params: ArEffectActionParams): List<String> {
        if (params !is ArEffectActionParams.BackgroundFile) return emptyList()

        // Only a video has playback to start; pictures need no call.
        return if (params.resource is Video) {
            listOf("$METHOD_PLAY_VIDEO()")
        } else {
            emptyList()
        }
    }

    /**
     * Pauses playing of video if Video is set to background.
     *
     * @param params Set of [ArEffectActionParams.BackgroundFile] possible passed to this action.
     * It expectes [ArEffectActionParams.BackgroundFile] but not [Empty] to return not empty list.
     *
     * @return `listOf('pauseVideo()')` if [params] represents [Video], for other [Empty] or
     * contained [SimpleGalleryResource] empty list.
     */
    override fun doOnStopRecording(params: ArEffectActionParams): List<String> {
        if (params !is ArEffectActionParams.BackgroundFile) return emptyList()

        return if (params.resource is Video) {
            listOf("$METHOD_PAUSE_VIDEO()")
        } else {
            emptyList()
        }
    }

    /**
     * Releases all acquired resources such as fd of passed background source and cached converted
     * [Picture].
     */
    override fun release() {
        // Descriptor numbers handed to the effect earlier become invalid after this close.
        currentPfd?.close()
        // Only files with a path are deleted, and only when a converted image was recorded.
        if (cachedImage != Uri.EMPTY) cachedImage.path?.let { File(it).delete() }
        cachedImage = Uri.EMPTY
        currentPfd = null
    }

    /**
     * Paths join as "<storageEffectsDir>/Background/images/default_tex.png". Rotation is reset to
     * 0 so an earlier background's rotation does not carry over.
     */
    private fun getDefaultBackgroundActionData(): List<String> {
        return listOf(
            "$METHOD_SET_PICTURE(\"$storageEffectsDir/$EFFECT_NAME/$DEFAULT_BG_TEXTURE\")",
            "$METHOD_ROTATE(0)",
        )
    }

    private fun getParcelFileDescriptor(uri: Uri): ParcelFileDescriptor? {
        // Closes the previous descriptor and deletes the previous converted image before opening a
        // new one. On failure, currentPfd is left null.
        release()
        val result = context.obtainReadFileDescriptor(uri)
        result?.let { currentPfd = it }
        return result
    }

    private fun getVideoRotation(uri: Uri): Int {
        // Falls back to 0 when metadata can't be read.
        return FileMetadataRetriever.getForUri(context, uri)?.videoRotationDegrees ?: 0
    }

    private fun getPictureRotation(uri: Uri): Int {
        // Falls back to 0 when the file can't be opened.
        val result = context.obtainReadFileDescriptor(uri)?.use {
            ExifInterface(it.fileDescriptor).rotationDegrees
        } ?: 0

        return result
    }

}
