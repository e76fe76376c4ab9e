package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import androidx.core.view.ViewCompat
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Base class for showing thumbnails from specified video. It will draw thumbnails
 * to full fill its bounds. Each thumbnail will represent video frame at particular
 * timestamp.
 *
 * Actual thumbnails are requested using [ActionCallback] interface and provided
 * with [setThumbs].
 */
class ThumbnailsView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attr, defStyle) {

    interface ActionCallback {

        /**
         * Defines the ideal thumbnail image aspect ratio relative to its height.
         * Eg., 1.77f would be for 16:9 aspect ratio. 1.25f - for 5:4 aspect ratio.
         */
        val thumbAspect: Float

        /**
         * This method will be called as thumbnails really needed. Implementation may
         * use provided params to extract actual frames for requested video.
         */
        fun onLoadThumbs(params: ThumbParams)
    }

    /**
     * @param imageWidth size of one thumbnail in horizontal orientation.
     * @param imageHeight size of one thumbnail vertical orientation.
     * @param numPerScreen amount of thumbnails fit the screen.
     */
    data class ThumbParams(val imageWidth: Int, val imageHeight: Int, val numPerScreen: Double)

    /**
     * This class will ask [ActionCallback] to provide new set of thumbnails
     * as soon as view size is changed.
     *
     * Actually view will ask [ActionCallback.onLoadThumbs] with the following parameters:
     * - imageHeight - view height
     * - imageWidth - set by [ActionCallback.thumbAspect] scaled to [imageHeight]
     * - numPerScreen - width / [imageWidth].
     *
     * Thumbnail [android.graphics.Bitmap] must be provided in the same oder requested
     * order. Thumbnails may have different size from requested, but in this case they will be
     * cropped to fit requested rect using uniform scaling to full fill target area (aka center crop).
     */
    var actionCallback: ActionCallback? = null

    private var thumbWidth = 1
    private var thumbHeight = 1
    private val srcCropRect = Rect()
    private val bitmapDestRect = Rect()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val remainderParts = SparseArray<Double>()
    private var cornersPath = Path()
    private val stubBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    private var thumbnails: List<Bitmap?> = emptyList()

    var cornerRadius: Float = 0f
        set(value) {
            field = value
            setupCornerPath()
            invalidate()
        }

    /**
     * Thumbnails are laid left to right, each one thumbWidth wide. A thumb that ends a range keeps
     * only its remainder part, so every later thumb moves left by the cut and draws over the
     * hidden tail. Example: width 100 and part 0.4 at index 2 means thumb 2 spans 200..300 and
     * thumb 3 spans 240..340.
     */
    override fun onDraw(canvas: Canvas) {
        // Clips to the rounded rect, which is rebuilt from the current bounds on each size change.
        canvas.clipPath(cornersPath)

        var markersCut = 0
        // total width cut off the previous thumbs by their remainder parts
        thumbnails.forEachIndexed { index, thumb ->
            val bitmap = thumb ?: stubBitmap
            val bitmapLeft = (thumbWidth * index) - markersCut
            // Indexes without an entry are full thumbs and cut nothing.
            val remainderPart = remainderParts.get(index) ?: 1.0
            val bitmapRight = bitmapLeft + thumbWidth
            markersCut += (thumbWidth - (thumbWidth * remainderPart).roundToInt())

            // Thumbs lying wholly outside the view are skipped.
            if (bitmapRight > 0 && bitmapLeft < width) {
                bitmapDestRect.set(bitmapLeft, 0, bitmapRight, thumbHeight)
                updateSrcCropRect(bitmap)
                canvas.drawBitmap(bitmap, srcCropRect, bitmapDestRect, paint)
            }
        }
    }

    @Suppress("MagicNumber")
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        thumbHeight = h
        // Height 80 with the default aspect 1.25 gives width 100. Until the first size change both
        // values stay at 1.
        thumbWidth = (thumbHeight * (actionCallback?.thumbAspect ?: 1.25f)).roundToInt()

        actionCallback?.onLoadThumbs(
            ThumbParams(
                imageHeight = thumbHeight,
                imageWidth = thumbWidth,
                numPerScreen = w / thumbWidth.toDouble()
            )
        )

        setupCornerPath()
    }

    fun setThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        // Before layout the update waits for the next layout pass. The listener removes itself, so
        // it runs only once.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {

            remainderParts.clear()
            var currentIndex = 0
            // Each remainder is keyed by the running index of the last thumb in its range. Ranges
            // of 3 and 2 thumbs give keys 2 and 4.
            meta.videoRangesThumbsMeta.forEach {
                currentIndex += it.thumbsCount
                remainderParts.put(currentIndex - 1, it.lastThumbRemainderPart)
            }
            invalidate()

        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)

                    remainderParts.clear()
                    var currentIndex = 0
                    meta.videoRangesThumbsMeta.forEach {
                        currentIndex += it.thumbsCount
                        remainderParts.put(currentIndex - 1, it.lastThumbRemainderPart)
                    }
                    invalidate()
                }
            })
        }
    }

    /**
     * Bitmaps are drawn in list order. The same wait-for-layout rule as setThumbsMeta applies.
     */
    fun setThumbs(thumbs: List<Bitmap?>) {
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            thumbnails = thumbs
            invalidate()
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    thumbnails = thumbs
                    invalidate()
                }
            })
        }
    }

    private fun setupCornerPath() {
        cornersPath.reset()
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        cornersPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
    }

    /**
     * Picks a centered source rect with the target's aspect, so the bitmap fills the thumb
     * uniformly. At most one of cropX and cropY is positive, and both are 0 when the aspects
     * match. Example: a 160x90 bitmap into 100x80 gives cropX about 23 and cropY 0, so the source
     * is 23..137 by 0..90.
     */
    @Suppress("MagicNumber")
    private fun updateSrcCropRect(bitmap: Bitmap) {
        // crop by parent height with respect to bitmap aspect ratio
        val bitmapAspectRatio = bitmap.width / bitmap.height.toDouble()
        val scaledHeight = thumbWidth / bitmapAspectRatio
        val scaledWidth = thumbHeight * bitmapAspectRatio

        // uniform scale to full fill
        val availableVerticalOverflow = scaledHeight - thumbHeight
        val cropY = (availableVerticalOverflow / scaledHeight * bitmap.height / 2).coerceAtLeast(0.0)
        val availableHorizontalOverflow = scaledWidth - thumbWidth
        val cropX = (availableHorizontalOverflow / scaledWidth * bitmap.width / 2).coerceAtLeast(0.0)
        srcCropRect.set(cropX.toInt(), cropY.toInt(), (bitmap.width - cropX).toInt(), (bitmap.height - cropY).toInt())
    }
}
