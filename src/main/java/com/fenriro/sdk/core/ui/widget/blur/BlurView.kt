package com.fenriro.sdk.core.ui.widget.blur

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import com.fenriro.sdk.core.ui.R
import org.koin.java.KoinJavaComponent
import kotlin.math.max

class BlurView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    /**
     * Color of the overlay drawn on top of the blurred image
     */
    private var overlayColor = ContextCompat.getColor(context, R.color.blur_view_default_color)

    /**
     * Blur radius
     */
    private var blurRadius: Float

    /**
     * Blur algorithm implementation
     */
    private var blurImpl: IBlur? = null

    /**
     * Down sample factor
     */
    private var downSampleFactor = DEFAULT_DOWN_SAMPLE_FACTOR

    /**
     * Dirty flag
     */
    private var dirty = false
    private var isRendering = false

    /**
     * Activity decor view that is captured for blurring
     */
    private var decorView: View? = null

    /**
     * Paint
     */
    private val paint = Paint()

    private var bitmapToBlur: Bitmap? = null
    private var blurringCanvas: Canvas? = null
    private var blurredBitmap: Bitmap? = null


    init {
        blurRadius = context.resources.getDimension(R.dimen.blur_view_default_radius)
        with(context.obtainStyledAttributes(attr, R.styleable.BlurView)) {
            blurRadius = getDimension(R.styleable.BlurView_blur_radius, blurRadius)
            downSampleFactor = getFloat(
                R.styleable.BlurView_downsample_factor,
                DEFAULT_DOWN_SAMPLE_FACTOR
            )
            overlayColor = getColor(R.styleable.BlurView_overlay_color, overlayColor)
            recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A fresh IBlur is resolved from Koin on each attach, and detach releases it.
        blurImpl = getBlurImpl()

        decorView = getActivityDecorView()
        decorView?.viewTreeObserver?.addOnPreDrawListener(preDrawListener)
    }

    override fun onDetachedFromWindow() {
        // Unregisters before recycling, so the listener cannot run against released bitmaps.
        decorView?.viewTreeObserver?.removeOnPreDrawListener(preDrawListener)
        release()
        blurImpl = null
        bitmapToBlur = null
        super.onDetachedFromWindow()
    }

    override fun draw(canvas: Canvas) {
        // While the pre-draw listener renders the decor into blurringCanvas, this view is part of
        // that hierarchy. Skipping its own draw keeps the previous blurred frame and overlay out
        // of the captured source.
        if (isRendering) {
            return
        }
        super.draw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // srcRect and dstRect keep left and top at 0. The small blurred bitmap is stretched over
        // the whole view.
        blurredBitmap?.let {
            srcRect.right = it.width
            srcRect.bottom = it.height
            dstRect.right = width
            dstRect.bottom = height
            canvas.drawBitmap(it, srcRect, dstRect, null)
        }
        // Overlay color on top of the blurred image
        paint.color = overlayColor
        canvas.drawRect(dstRect, paint)
    }

    /**
     * Renders the decor view into the downscaled bitmap and blurs it before each draw
     */
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        val prevBlurredBitmap = this.blurredBitmap
        val decor = decorView
        // Not attached to a window
        if (decor == null) {
            return@OnPreDrawListener true
        }
        if (!isShown || !prepare()) {
            // skip not visible for optimization
            return@OnPreDrawListener true
        }

        val blurringCanvas = blurringCanvas ?: return@OnPreDrawListener true
        val bitmapToBlur = bitmapToBlur ?: return@OnPreDrawListener true
        val blurredBitmap = this.blurredBitmap ?: return@OnPreDrawListener true

        // prepare may have recreated blurredBitmap, then the view has to be redrawn
        val update = blurredBitmap != prevBlurredBitmap
        // x and y become this view's offset inside the decor. For example, decor at (0, 24) and
        // view at (100, 224) on screen gives x = 100, y = 200.
        decor.getLocationOnScreen(mDecorInputWindowLocation)
        val left = -mDecorInputWindowLocation[0]
        val top = -mDecorInputWindowLocation[1]
        getLocationOnScreen(mDecorInputWindowLocation)
        val x = left + mDecorInputWindowLocation[0]
        val y = top + mDecorInputWindowLocation[1]

        // Cleaning up
        bitmapToBlur.eraseColor(overlayColor and 0xFFFFFF)

        val restoreCount = blurringCanvas.save()
        isRendering = true
        // scale the view size down to the bitmap size
        blurringCanvas.scale(
            bitmapToBlur.width * 1f / width,
            bitmapToBlur.height * 1f / height
        )
        // Translation comes after scaling, so it is given in view pixels and then shrunk with the
        // rest. Only the region under this view lands in the bitmap.
        blurringCanvas.translate(-x.toFloat(), -y.toFloat())
        if (decor.background != null) {
            decor.background.draw(blurringCanvas)
        }

        decor.draw(blurringCanvas)
        isRendering = false
        blurringCanvas.restoreToCount(restoreCount)

        // Start blur
        blur(bitmapToBlur, blurredBitmap)

        // Invalidates only when prepare() swapped in a new blurredBitmap.
        if (update) {
            invalidate()
        }
        true
    }

    /**
     * Allocates the bitmaps for the current size and prepares the blur implementation
     * @return false if blurring is disabled or there is no bitmap to blur; true otherwise
     */
    private fun prepare(): Boolean {
        if (blurRadius == 0f) {
            release()
            return false
        }

        var downSampleFactor = downSampleFactor
        // Caps the radius at MAX_BLUR_RADIUS and raises the down-sampling to make up for it. For
        // example, radius 200 with factor 4 gives 50, so the factor becomes 8 and the radius 25.
        var radius = blurRadius / downSampleFactor
        if (radius > MAX_BLUR_RADIUS) {
            downSampleFactor = downSampleFactor * radius / MAX_BLUR_RADIUS
            radius = MAX_BLUR_RADIUS
        }
        // Use downSampleFactor to scale the view size
        val scaledWidth = max(1, (width / downSampleFactor).toInt())
        val scaledHeight = max(1, (height / downSampleFactor).toInt())

        // Check the sizes
        var isNotBitmapchanged = bitmapToBlur != null && blurringCanvas != null
        if (isNotBitmapchanged) {
            isNotBitmapchanged =
                blurredBitmap?.let { it.width == scaledWidth && it.height == scaledHeight } == true
        }
        // If the size has changed, create new bitmaps and a new blurringCanvas
        if (!isNotBitmapchanged) {
            // New bitmaps mean blurImpl must be prepared again for them.
            dirty = true
            releaseBitmap()
            bitmapToBlur = Bitmap.createBitmap(
                scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888
            )
            blurringCanvas = bitmapToBlur?.let { Canvas(it) }
            blurredBitmap = Bitmap.createBitmap(
                scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888
            )
        }
        if (dirty) {
            val bitmapToBlur = bitmapToBlur ?: return false
            blurImpl?.prepare(bitmapToBlur, radius)
            dirty = false
        }
        return true
    }

    private fun release() {
        // Release the Allocation cache
        releaseBitmap()
        blurImpl?.release()
    }

    private fun blur(bitmapToBlur: Bitmap, blurredBitmap: Bitmap) {
        blurImpl?.blur(bitmapToBlur, blurredBitmap)
    }

    /**
     * Recycles both bitmaps; they are allocated again on the next prepare call
     */
    private fun releaseBitmap() {
        if (bitmapToBlur != null) {
            bitmapToBlur?.recycle()
        }

        if (blurredBitmap != null) {
            blurredBitmap?.recycle()
        }
    }

    /**
     * @return the decor view of the Activity that this view is in, or null.
     */
    private fun getActivityDecorView(): View? {
        var ctx = context
        // Unwraps ContextWrapper layers until an Activity is found. It stops at the first context
        // that is neither an Activity nor a wrapper.
        while (ctx != null && ctx !is Activity && ctx is ContextWrapper) {
            ctx = ctx.baseContext
        }
        return if (ctx is Activity) {
            ctx.window.decorView
        } else {
            null
        }
    }

    private fun getBlurImpl(): IBlur {
        return KoinJavaComponent.inject<IBlur>(IBlur::class.java).value
    }

    /**
     * Reused for every location lookup, so no array is allocated per frame.
     */
    private val mDecorInputWindowLocation = IntArray(2)
    /**
     * Source rect of the blurred bitmap
     */
    private val srcRect = Rect()

    /**
     * Destination rect in the view
     */
    private val dstRect = Rect()

    companion object {
        private const val MAX_BLUR_RADIUS = 25.0f
        private const val DEFAULT_DOWN_SAMPLE_FACTOR = 4.0f
    }
}
