package com.fenriro.sdk.ve.effects.watermark

import android.graphics.Bitmap
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.effects.ve.`object`.BitmapRenderer
import java.util.UUID
import kotlin.math.roundToInt

/**
 * VisualEffectDrawable that provides a bitmap of the watermark and renders it
 * using BitmapRenderer.
 */
class WatermarkObjectDrawable(private val initialBitmap: Bitmap, private val alignment: WatermarkAlignment) : VisualEffectDrawable {

    companion object {
        /**
         * The watermark's longer side is scaled to a quarter of the video's matching side.
         */
        private const val MAX_SIDE_RATIO = 0.25f
    }

    private lateinit var drawBitmap: Bitmap
    private lateinit var params: RenderParamsProvider

    override val uuid: UUID = UUID.randomUUID()

    override val type: Int = 5
    override val cacheKey: String
        get() = initialBitmap.toString()

    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        // The watermark is built once, for the drawSize of the first call. Later calls with
        // another size reuse that bitmap and params.
        if (!this::drawBitmap.isInitialized) {
            val createdWatermark = createWatermark(initialBitmap, alignment, drawSize)
            drawBitmap = createdWatermark.first
            // createScaledBitmap can return the same instance when the size is unchanged, so
            // recycling it then would break drawBitmap.
            if (drawBitmap != initialBitmap) {
                initialBitmap.recycle()
            }
            params = createdWatermark.second
        }

        return BitmapRenderer(drawBitmap, drawSize)
    }

    /**
     * This throws if it is called before createEffectRenderer has set params.
     */
    override val renderParamsProvider get() = params

    /**
     *  Scales the initial bitmap relative to the video size and creates RectParams
     *  for the scaled bitmap using the alignment.
     */
    private fun createWatermark(bitmap: Bitmap, watermarkAlignment: WatermarkAlignment, videoSize: Size): Pair<Bitmap, RenderParamsProvider> {
        // defines max side of watermark which corresponds to width or height of video
        val (maxSide, maxDimensionOfBitmap) = Math.max(bitmap.width, bitmap.height).let {
            // A square bitmap takes the width branch. For a 400x200 bitmap and a 1080x1920 video,
            // maxSide is 270 and the ratio is 0.675, which gives 270x135.
            if (it == bitmap.width) {
                videoSize.width * MAX_SIDE_RATIO to bitmap.width
            } else {
                videoSize.height * MAX_SIDE_RATIO to bitmap.height
            }
        }

        // defines ratio to make our side of watermark equal to maxSide
        val ratio = maxSide / maxDimensionOfBitmap

        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).roundToInt(), (bitmap.height * ratio).roundToInt(), true)

        return scaledBitmap to watermarkAlignment.rectParams(videoSize, Size(scaledBitmap.width, scaledBitmap.height))
    }
}
