/*
 * Classifies a gallery video URI as valid, unsupported or broken by opening it with
 * FFmpegMediaExtractor, reading MIME and dimensions from its track format, and asking ExoPlayer's
 * MediaCodecUtil whether a decoder supports that size. Results are cached twice: per URI, and per
 * MIME-and-size pair, so files of the same format skip the decoder query. Neither map is ever
 * cleared. The extractor is released after each validation, whatever the outcome.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.util.Size

import com.fenriro.sdk.core.SupportedMediaResourceType
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil

import java.io.IOException

class VideoGalleryResourceValidator(
    private val context: Context
) : MediaDataGalleryValidator {

    /**
     * Keyed by the VideoInfo data class, so two entries match when both MIME and Size are equal.
     */
    private val videoInfoValidationResults = mutableMapOf<VideoInfo, MediaValidationResultType>()
    private val validationResults = mutableMapOf<Uri, MediaValidationResultType>()

    override fun getValidationResult(uri: Uri): MediaValidationResultType {
        val startTime = SystemClock.elapsedRealtime()
        // Uri.EMPTY is rejected without opening anything and without touching the cache.
        val result = if (uri == Uri.EMPTY) {
            MediaValidationResultType.UNSUPPORTED_FORMAT
        } else {
            // Every outcome is cached, including BROKEN_FILE, so a URI is validated at most once
            // per instance.
            validationResults.getOrPut(uri) {
                validateVideo(uri)
            }
        }
        Log.d("MediaGalleryValidator", "Validate video = $uri, result = $result, time = ${SystemClock.elapsedRealtime() - startTime}")
        return result
    }

    private fun validateVideo(uri: Uri): MediaValidationResultType {
        var extractor: FFmpegMediaExtractor? = null
        return try {
            // A null instance is turned into an IOException so it reaches the BROKEN_FILE branch.
            extractor = FFmpegMediaExtractor.getInstance(context, uri, true) ?: throw IOException("Failed to instantiate extractor")
            val videoInfo = getVideoInfo(extractor)
            if (videoInfo == null
                || SupportedMediaResourceType.findTypeByMimeType(videoInfo.mimeType) != SupportedMediaResourceType.VIDEO) {
                Log.w("MediaGalleryValidator", "Media = $uri is not supported: no info")
                MediaValidationResultType.UNSUPPORTED_FORMAT
            } else {
                videoInfoValidationResults.getOrPut(videoInfo) {
                    // Asks for a non-secure decoder that does not need tunneling; a null result
                    // falls to UNSUPPORTED_FORMAT.
                    val decoderInfo = MediaCodecUtil.getDecoderInfo(videoInfo.mimeType, false, false)
                    // A frame rate of -1.0 makes the check consider only width and height.
                    if (decoderInfo?.isVideoSizeAndRateSupportedV21(
                            videoInfo.size.width,
                            videoInfo.size.height, -1.0
                        ) == true
                    ) {
                        MediaValidationResultType.VALID_FILE
                    } else {
                        Log.w("MediaGalleryValidator", "Media = $uri is not supported: no decoder")
                        MediaValidationResultType.UNSUPPORTED_FORMAT
                    }
                }
            }
        } catch (e: IOException) {
            Log.w("MediaGalleryValidator", "Media = $uri is broken", e)
            MediaValidationResultType.BROKEN_FILE
        } catch (e: IllegalArgumentException) {
            Log.w("MediaGalleryValidator", "Media = $uri is broken", e)
            MediaValidationResultType.BROKEN_FILE
        } catch (e: MediaCodecUtil.DecoderQueryException) {
            // The file was readable here, so a failed decoder query counts as unsupported rather
            // than broken.
            Log.w("MediaGalleryValidator", "Media = $uri is not supported: DecoderQueryException", e)
            MediaValidationResultType.UNSUPPORTED_FORMAT
        } catch (e: ClassCastException) {
            Log.w("MediaGalleryValidator", "Media = $uri is broken", e)
            MediaValidationResultType.BROKEN_FILE
        } finally {
            // Runs on every path, including the early UNSUPPORTED_FORMAT return.
            extractor?.release()
        }
    }

    private fun getVideoInfo(extractor : FFmpegMediaExtractor): VideoInfo? {
        val mediaFormat = extractor.trackFormat
        // A track with no MIME gives null, which the caller reports as UNSUPPORTED_FORMAT.
        val mimeType = mediaFormat.getString(MediaFormat.KEY_MIME) ?: return null
        // A width or height stored with a non-integer type throws ClassCastException, which
        // validateVideo reports as BROKEN_FILE.
        val width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH)
        val height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT)
        return VideoInfo(mimeType, Size(width, height))
    }

    private data class VideoInfo(
        val mimeType: String,
        val size: Size
    )
}
