package com.fenriro.sdk.ve.domain

import android.util.Size
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.VideoResolution
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.core.getForOrientation
import com.fenriro.sdk.core.isVerticalOrientation
import kotlin.LazyThreadSafetyMode
import kotlin.math.roundToInt

class VideoEditorSizeResolver(
    private val aspectRatioProvider: AspectRatioProvider
) : MediaSizeResolver {

    private val supportsFHD: Boolean
        get() = FenriroLicenseManager.license.supportsFHD

    override fun resolveSize(
        resolution: VideoResolution.Exact,
        aspectRatio: AspectRatio
    ): Size = provideForAspect(
        resolveByToken(resolution).size,
        aspectRatio
    )

    override fun resolveSize(
        resolution: Int,
        aspectRatio: AspectRatio
    ): Size = provideForAspect(resolution, aspectRatio)

    override fun resolveResolution(resolution: VideoResolution.Exact): VideoResolution.Exact =
        resolveByToken(resolution)

    /**
     * Without an FHD license, any resolution above HD is capped to HD. Lower ones pass unchanged.
     */
    private fun resolveByToken(resolution: VideoResolution.Exact): VideoResolution.Exact =
        if (!supportsFHD && resolution > VideoResolution.Exact.HD)
            VideoResolution.Exact.HD
        else
            resolution

    /**
     * Provides output size for required media
     * @param size - basic size for media
     * @param requiredAspectSettings - required media aspect ratio
     */
    private fun provideForAspect(size: Int, requiredAspectSettings: AspectRatio): Size {
        // use size as width for base and keep aspect ratio
        val width = size.toDouble()
        // A zero aspect counts as unset and is replaced by the provider's default aspect.
        val requiredAspect = requiredAspectSettings.aspect.takeIf { it != 0.0 }
            ?: aspectRatioProvider.provide().aspect
        // size for the default aspect settings of the same orientation
        val fallbackSize by lazy(LazyThreadSafetyMode.NONE) {
            val defaultAspectSettings = aspectRatioProvider.provide().getForOrientation(
                requiredAspectSettings.isVerticalOrientation
            )
            provideForAspect(size, defaultAspectSettings)
        }
        // With size 720, aspect 0.5625 gives 720x1280 and aspect 1.7778 gives 1280x720.
        val resultSize = when {
            // very narrow: keep the height of the default aspect
            requiredAspect <= 0.5 -> {
                val aspectedHeight = fallbackSize.height.toDouble()
                (requiredAspect * aspectedHeight) to aspectedHeight
            }
            // portrait
            requiredAspect < 1.0 -> width to (width / requiredAspect)
            // very wide: keep the width of the default aspect
            (requiredAspect >= 2) -> {
                val aspectedWidth = fallbackSize.width.toDouble()
                (aspectedWidth to (aspectedWidth / requiredAspect))
            }
            else -> (requiredAspect * width) to width
        }.run {
            // Odd dimensions are rounded up to even, so 721 becomes 722.
            Size(scaleToEven(first.roundToInt()), scaleToEven(second.roundToInt()))
        }

        // A zero width or height falls back to the size for the default aspect of the same
        // orientation.
        return if (resultSize.width == 0 || resultSize.height == 0) {
            // fallback if we are doing something wrong and have invalidSize as a result
            fallbackSize
        } else {
            resultSize
        }
    }

    /**
     * Rounds odd values up to the next even number.
     */
    private fun scaleToEven(value: Int) = if (value % 2 == 1) (value + 1) else value

}
