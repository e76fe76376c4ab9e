/*
 * Draws a row of video thumbnails with a draggable pointer on top and turns the pointer's position
 * into a playback time. Each size change derives a thumbnail width from the height and tells
 * actionCallback how many thumbnails fill the width. Bitmaps then arrive through setThumbs and
 * range metadata through setThumbsMeta. The metadata shortens the last thumbnail of each range and
 * supplies the total duration, so touches report no position until it is set.
 */
package com.fenriro.sdk.veui.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.withTranslation
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.veui.R
import kotlin.math.roundToInt
import kotlin.math.roundToLong

internal class ThumbnailPickerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    private val imageHeight: Int
    private var imageBaseline = 0
    private var imageWidth: Int = 0

    private var imageAreaWidth: Float = 0f

    private var images: List<Bitmap> = emptyList()
    private var remainderParts = SparseArray<Double>()
    private var touchPositionOffset = 0f
    private var maxPosition = 0f
    private var currentPosition = 0f
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val bitmapDestRect = Rect()
    private val srcCropRect = Rect()
    private val stubBitmap =
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    private val pointerDrawable: Drawable

    var actionCallback: ActionCallback? = null

    private var thumbsMeta: ThumbCollectorThread.ResultVideoThumbsMeta? = null

    init {
        val styledAttributes =
            context.obtainStyledAttributes(attr, R.styleable.ThumbnailPickerView)

        imageHeight = styledAttributes.getDimensionPixelSize(
            R.styleable.ThumbnailPickerView_thumbnail_picker_image_height,
            context.resources.getDimensionPixelSize(R.dimen.thumbnail_picker_image_height)
        )

        pointerDrawable =
            styledAttributes.getDrawable(R.styleable.ThumbnailPickerView_thumbnail_picker_pointer)
                ?: resources.getDrawable(R.drawable.ic_thumbnail_picker_pointer, context.theme)

        styledAttributes.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Width is the height divided by 16/9: h = 90 gives 50.6, rounded to 51. The floor of 1
        // keeps the division by imageWidth below from dividing by zero.
        imageWidth = (h / DEFAULT_THUMBS_ASPECT).roundToInt().coerceAtLeast(1)
        pointerDrawable.setBounds(
            0,
            0,
            if (pointerDrawable.intrinsicWidth == -1) {
                imageWidth
            } else {
                pointerDrawable.intrinsicWidth
            },
            height
        )
        // Limits the pointer's left edge so the whole pointer stays inside the view.
        maxPosition = (w - pointerDrawable.bounds.width()).toFloat()
        imageAreaWidth = w.toFloat()

        imageBaseline = (h - imageHeight) / 2

        touchPositionOffset = pointerDrawable.bounds.width().toFloat() / 2

        // For example, w = 1080 and imageWidth = 51 give 21 whole pictures, plus one partly visible.
        var numberOfPictures = w / imageWidth

        if (imageWidth * numberOfPictures < w) {
            numberOfPictures++
        }

        actionCallback?.onLoadThumbs(numberOfPictures)
    }

    override fun onDraw(canvas: Canvas) {
        // offset sums the hidden parts of all earlier shortened thumbnails and pulls later
        // thumbnails left. A shortened thumbnail is still drawn at full width, and the next one
        // covers its tail. Example: with imageWidth 51 and a remainder of 0.4 at index 2, that
        // thumbnail spans 102..153, offset grows by 31, and index 3 starts at 122.
        var offset = 0

        var index = 0

        images.forEach { image ->
            val bitmap = image ?: stubBitmap
            val bitmapLeft = imageWidth * index++ - offset
            val remainderPart = remainderParts[index - 1] ?: 1.0
            offset += (imageWidth * (1 - remainderPart)).roundToInt()
            val bitmapRight = bitmapLeft + imageWidth

            if (bitmapRight > 0 && bitmapLeft < imageAreaWidth) {
                bitmapDestRect.set(
                    bitmapLeft,
                    imageBaseline,
                    bitmapRight,
                    imageBaseline + imageHeight
                )

                // Center-crop the bitmap to the destination rect
                val bitmapHeight = bitmap.height.toDouble()
                val bitmapWidth = bitmap.width.toDouble()
                val destHeight = bitmapDestRect.height().toDouble()
                val destWidth = bitmapDestRect.width().toDouble()
                // Example: a 160x90 bitmap drawn into a 51x90 rect gives scaledWidth 160, so 54.5
                // px is cropped from each side (source 54..105). The negative vertical crop is
                // clamped to 0.
                val scaledHeight = bitmapHeight * destWidth / bitmapWidth
                val scaledWidth = bitmapWidth * destHeight / bitmapHeight
                val verticalCropWidth =
                    ((scaledHeight - destHeight) / scaledHeight * bitmapHeight / 2).coerceAtLeast(0.0)
                val horizontalCropWidth =
                    ((scaledWidth - destWidth) / scaledWidth * bitmapWidth / 2).coerceAtLeast(0.0)
                srcCropRect.set(
                    horizontalCropWidth.toInt(),
                    verticalCropWidth.toInt(),
                    (bitmapWidth - horizontalCropWidth).toInt(),
                    (bitmapHeight - verticalCropWidth).toInt()
                )
                canvas.drawBitmap(bitmap, srcCropRect, bitmapDestRect, bitmapPaint)
            }
        }

        // A disabled picker still shows its thumbnails but hides the pointer.
        if (isEnabled) {
            with(canvas) {
                withTranslation(currentPosition) { pointerDrawable.draw(canvas) }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // -touchPositionOffset - means that position is the center of the touch pointer, not
        // its left edge
        if (!isEnabled) {
            // Touches are consumed even when disabled, so they never reach views below.
            return true
        }

        // Centres the pointer under the finger and clamps it to 0..maxPosition: with w = 1080, a
        // 51 px pointer and no padding, x = 1070 gives 1044.5, clamped to 1029.
        currentPosition =
            Math.min(Math.max(event.x - paddingLeft - touchPositionOffset, 0f), maxPosition)
        notifyPositionChanged()
        invalidate()
        return true
    }

    fun forceInvalidate() {
        // Reruns the size logic at the current size, which also requests thumbnails again through
        // onLoadThumbs.
        onSizeChanged(width, height, width, height)
    }

    fun setThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        thumbsMeta = meta

        // N'th image cannot be fully visible
        // So for N'th image we have to know how much of it will be seen during playback
        // We are calculating it here
        remainderParts.clear()

        // Keys are absolute indices of each range's last thumbnail: ranges of 3 and 4 thumbs give
        // keys 2 and 6. All other indices default to a full 1.0 in onDraw.
        var frame: Int = 0
        meta.videoRangesThumbsMeta.forEach { rangeMeta ->
            frame += rangeMeta.thumbsCount
            remainderParts.put(frame - 1, rangeMeta.lastThumbRemainderPart)
        }

        invalidate()
    }

    fun setThumbs(thumbs: List<Bitmap>) {
        images = thumbs
        invalidate()
    }

    private fun notifyPositionChanged() {
        val meta = thumbsMeta ?: return
        // Maps the pointer's left edge, as a fraction of the full width, onto the duration:
        // position 540 of 1080 with 10,000,000 µs gives 5,000,000 µs before conversion to
        // milliseconds.
        val thumbsStreamPos =
            (currentPosition / imageAreaWidth).toDouble() * meta.totalDurationMicroSec
        val positionMs = CoreTimeUtils.micro2milli(thumbsStreamPos.roundToLong())

        actionCallback?.onPositionChanged(positionMs)
    }

    interface ActionCallback {
        fun onPositionChanged(positionMs: Long)
        fun onLoadThumbs(imagesCountPerScreen: Int)
    }

    companion object {
        private const val DEFAULT_THUMBS_ASPECT = 16f / 9
    }
}
