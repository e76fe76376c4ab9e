package com.fenriro.sdk.effects.ve.`object`

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.fenriro.sdk.core.effects.EffectRenderer
import java.io.File
import java.nio.FloatBuffer

/**
 * Plays the GIF file at [gifUri] in a loop into the rectangle of the render params (as
 * [BitmapRenderer] does), choosing the frame from the timeline time (object effects are drawn
 * with no local time) and the GIF's delays.
 */
class GifRenderer(gifUri: Uri, private val drawSize: Size) : EffectRenderer {

    private val decoder = StandardGifDecoder(SimpleBitmapProvider).apply {
        read(File(requireNotNull(gifUri.path) { "No GIF file: $gifUri" }).readBytes())
    }
    private val frameStartsMs: IntArray
    private val loopDurationMs: Int
    private var frameRenderer: BitmapRenderer? = null
    private var shownFrame = -1

    init {
        val count = decoder.frameCount
        require(count > 0) { "No frames in GIF $gifUri" }
        frameStartsMs = IntArray(count)
        var total = 0
        for (i in 0 until count) {
            frameStartsMs[i] = total
            total += decoder.getDelay(i).coerceAtLeast(MIN_FRAME_DELAY_MS)
        }
        loopDurationMs = total
    }

    /** The frame shown at [timeMs] of the effect's local time. */
    fun frameAt(timeMs: Long): Int {
        val inLoop = (timeMs % loopDurationMs).toInt()
        return frameStartsMs.indexOfLast { it <= inLoop }.coerceAtLeast(0)
    }

    override fun render(sourceTexture: Int, targetFb: Int, renderParams: FloatBuffer?, timeLocalSec: Float, timeGlobalSec: Float) {
        val frame = frameAt((timeGlobalSec * 1000).toLong())
        if (frame != shownFrame || frameRenderer == null) {
            frameRenderer?.release()
            frameRenderer = BitmapRenderer(decodeFrame(frame), drawSize)
            shownFrame = frame
        }
        frameRenderer?.render(sourceTexture, targetFb, renderParams, timeLocalSec, timeGlobalSec)
    }

    private fun decodeFrame(frame: Int): Bitmap {
        // Frames are decoded in order, as later frames draw over earlier ones.
        if (frame < decoder.currentFrameIndex) {
            decoder.resetFrameIndex()
        }
        var bitmap: Bitmap? = null
        while (decoder.currentFrameIndex < frame) {
            decoder.advance()
            bitmap = decoder.nextFrame
        }
        return requireNotNull(bitmap ?: decoder.nextFrame) { "Cannot decode GIF frame $frame" }
            .copy(Bitmap.Config.ARGB_8888, false)
    }

    override fun release() {
        frameRenderer?.release()
        frameRenderer = null
        decoder.clear()
    }

    private object SimpleBitmapProvider : GifDecoder.BitmapProvider {
        override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap = Bitmap.createBitmap(width, height, config)
        override fun release(bitmap: Bitmap) = bitmap.recycle()
        override fun obtainByteArray(size: Int) = ByteArray(size)
        override fun release(bytes: ByteArray) = Unit
        override fun obtainIntArray(size: Int) = IntArray(size)
        override fun release(array: IntArray) = Unit
    }

    private companion object {
        /** Delays below this are taken as this, as GIF players do. */
        const val MIN_FRAME_DELAY_MS = 20
    }
}
