/*
 * Draws a horizontal strip of video thumbnail tiles, scrolled by offset, inside a rounded clip
 * filled with a background colour. onSizeChanged derives the tile width from the view height and
 * the callback's aspect, and builds the rounded path. onDraw then lays out tiles starting from the
 * first visible index, centre-crops each bitmap to the tile ratio, and rotates and scales it by
 * thumbsRotation. setThumbs and the setters store state and invalidate, so each draw reads the
 * latest list, rotation, scale and colour.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.ext.toPx
import kotlin.math.roundToInt

class TimelineVideoView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * These scratch rects and the matrix are reused for every tile, so onDraw allocates nothing.
     */
    private val bitmapDestRect = RectF()
    private val srcCropRectF = RectF()
    private val srcCropRect = Rect()
    private val rectTransformationMatrix = Matrix()
    private val imageRect = RectF()
    private val cornersPath = Path()
    private val bgPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    /**
     * This bitmap is drawn when both a tile's bitmap and the first bitmap are null.
     */
    private val stubBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    private var images = emptyList<Bitmap?>()
    private var imageWidth = 0

    /**
     * Horizontal scroll in pixels; its setter does not invalidate, so the caller must request a
     * redraw after changing it.
     */
    var offset = 0.0
    var cornerRadius = 0f
        set(value) {
            field = value
            invalidate()
        }
    var actionCallback: ActionCallback? = null
    var thumbsRotation = Rotation.ROTATION_0
        set(value) {
            field = value
            // Keeps imageRect's swapped or unswapped size in step with the new rotation before the
            // next draw.
            updateImageRect(value)
            invalidate()
        }
    var imageScaleFactor = 1.0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var bgColor = Color.WHITE
        set(value) {
            if (field == value) return
            field = value
            bgPaint.color = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        canvas.clipPath(cornersPath)
        canvas.drawPath(cornersPath, bgPaint)

        val exactImageWidth = imageWidth * imageScaleFactor
        // With imageWidth 100, scale 1.0 and offset 250, the first index is 2 and relOffset is
        // -50, so tile 2 starts 50 px left of the view edge and tile 1 is drawn as well.
        val firstVisibleIndex = (offset / exactImageWidth).toInt()
        val relOffset = firstVisibleIndex * exactImageWidth - offset
        canvas.translate(relOffset.toFloat(), 0f)
        // The loop starts one tile before the first visible one and runs to the end of the list;
        // tiles past the right edge are clipped away.
        for (index in (firstVisibleIndex - 1).coerceAtLeast(0) until images.size) {
            val relIndex = index - firstVisibleIndex
            val tileLeft = relIndex * exactImageWidth
            bitmapDestRect.set(
                tileLeft.toFloat(),
                0f,
                (tileLeft + exactImageWidth).toFloat(),
                imageHeight.toFloat()
            )
            // Each tile's clip, rotation and scale are undone on restore, while the outer
            // translate and corner clip stay in place for all tiles.
            val canvasState = canvas.save()
            try {
                // A null entry falls back to the first thumbnail, then to the 1x1 stub.
                val bitmap = images[index] ?: images.first() ?: stubBitmap
                updateSrcCropRect(bitmap)
                // This must run before bitmapDestRect is rotated, because the clip and the pivot
                // use the unrotated tile.
                applyTransformations(canvas)
                // For 90 or 270 degrees this swaps the rect's width and height about its centre,
                // and the source crop is swapped the same way so both match the rotated canvas.
                bitmapDestRect.rotate(thumbsRotation.angle)
                srcCropRectF.set(srcCropRect)
                srcCropRectF.rotate(thumbsRotation.angle)
                srcCropRectF.roundOut(srcCropRect)
                canvas.drawBitmap(bitmap, srcCropRect, bitmapDestRect, bitmapPaint)
            } finally {
                canvas.restoreToCount(canvasState)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Tile width is height times aspect, or 1.25 without a callback, so an 80 px tall view
        // gives 100 px tiles; the aspect is read only here.
        imageWidth = (h * (actionCallback?.aspect ?: 1.25f)).roundToInt()
        updateImageRect(thumbsRotation)
        // The clip path is inset by 1.toPx on both sides and uses cornerRadius as it is at this
        // moment.
        cornersPath.apply {
            reset()
            addRoundRect(
                1.toPx.toFloat(),
                0f,
                (width - 1.toPx).toFloat(),
                height.toFloat(),
                cornerRadius,
                cornerRadius,
                Path.Direction.CW
            )
        }
    }

    fun setThumbs(thumbs: List<Bitmap?>) {
        images = thumbs
        invalidate()
    }

    /**
     * With rotation 0 both scales are 1. With 90, imageRect is height by width, so both axes scale
     * by imageWidth / height (for example 100/80 = 1.25), stretching the turned bitmap to cover
     * the tile.
     */
    private fun applyTransformations(canvas: Canvas) {
        val centerX = bitmapDestRect.centerX()
        val centerY = bitmapDestRect.centerY()
        canvas.clipRect(bitmapDestRect)
        canvas.rotate(thumbsRotation.angle.toFloat(), centerX, centerY)
        canvas.scale(
            imageWidth / imageRect.width(),
            imageRect.height() / imageHeight,
            centerX,
            centerY
        )
    }

    /**
     * Centre-crops the bitmap to the tile ratio imageWidth:imageHeight, ignoring imageScaleFactor.
     * For a 200x100 bitmap in a 125x100 tile, the width portion is (200-125)/200 = 0.375, giving
     * offsetX 37.5; the negative height portion clamps offsetY to 0, so the crop runs from 37,0 to
     * 162,100.
     */
    private fun updateSrcCropRect(bitmap: Bitmap) {
        // calculate portion of the image to crop to preserve ratio
        val bitmapHeight = bitmap.height.toDouble()
        val bitmapWidth = bitmap.width.toDouble()
        val destHeight = imageHeight.toDouble()
        val destWidth = imageWidth.toDouble()

        val scaledImageHeight = bitmapHeight * destWidth / bitmapWidth
        val scaledImageWidth = bitmapWidth * destHeight / bitmapHeight

        val hThumbPortion = ((scaledImageHeight - destHeight) / scaledImageHeight)
        val offsetY = (hThumbPortion * bitmapHeight / 2).coerceAtLeast(0.0)

        val wThumbPortion = ((scaledImageWidth - destWidth) / scaledImageWidth)
        val offsetX = (wThumbPortion * bitmapWidth / 2).coerceAtLeast(0.0)

        srcCropRect.set(
            offsetX.toInt(),
            offsetY.toInt(),
            (bitmapWidth - offsetX).toInt(),
            (bitmapHeight - offsetY).toInt()
        )
    }

    /**
     * Replaces the rect with the bounding box of itself rotated about its own centre; right angles
     * keep the centre and may swap width and height.
     */
    private fun RectF.rotate(degrees: Int) {
        rectTransformationMatrix.setRotate(degrees.toFloat(), centerX(), centerY())
        rectTransformationMatrix.mapRect(this)
    }

    /**
     * imageRect holds the tile size as the bitmap sees it, swapped when the angle is 90 or 270.
     */
    private fun updateImageRect(rotation: Rotation) {
        if (rotation.angle % 180 == 0) {
            imageRect.set(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())
        } else {
            imageRect.set(0f, 0f, imageHeight.toFloat(), imageWidth.toFloat())
        }
    }

    /**
     * Tiles always span the full view height.
     */
    private val imageHeight: Int
        get() = height

    /**
     * Supplies the tile width-to-height ratio that onSizeChanged reads.
     */
    interface ActionCallback {
        val aspect: Float
    }

    companion object {
        private const val HORIZONTAL_PADDING_DP = 1
        private const val TAG = "TimelineVideoView"
    }
}
