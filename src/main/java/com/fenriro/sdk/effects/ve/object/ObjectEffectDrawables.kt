package com.fenriro.sdk.effects.ve.`object`

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RectParams
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import java.util.UUID

/**
 * An object effect drawn from a bitmap into the rectangle of [rectParams] (video pixels): text
 * (type 7) or captions (type 10).
 */
class BitmapObjectDrawable(
    override val uuid: UUID,
    override val type: Int,
    private val bitmap: Bitmap,
    private val rectParams: RectParams
) : VisualEffectDrawable {
    override val cacheKey: String = uuid.toString()
    override val renderParamsProvider: RenderParamsProvider = rectParams

    override fun createEffectRenderer(effectSize: Size): EffectRenderer = BitmapRenderer(bitmap, effectSize)
}

/**
 * A GIF sticker (type 2) played in a loop in the rectangle of [rectParams] (video pixels), read
 * from the file at [gifUri].
 */
class GifObjectDrawable(
    override val uuid: UUID,
    val gifUri: Uri,
    private val rectParams: RectParams
) : VisualEffectDrawable {
    override val type: Int = 2
    override val cacheKey: String = uuid.toString()
    override val renderParamsProvider: RenderParamsProvider = rectParams

    override fun createEffectRenderer(effectSize: Size): EffectRenderer = GifRenderer(gifUri, effectSize)
}

/**
 * A blur (type 6) of the video under [maskBitmap]'s opaque part, placed in the rectangle of
 * [rectParams] (video pixels); [squareSize] is the side in pixels of the blur's sampling square.
 */
class BlurObjectDrawable(
    override val uuid: UUID,
    private val maskBitmap: Bitmap,
    private val rectParams: RectParams,
    val squareSize: Int
) : VisualEffectDrawable {
    override val type: Int = 6
    override val cacheKey: String = uuid.toString()
    override val renderParamsProvider: RenderParamsProvider = rectParams

    override fun createEffectRenderer(effectSize: Size): EffectRenderer = BlurRenderer(maskBitmap, squareSize, effectSize)
}
