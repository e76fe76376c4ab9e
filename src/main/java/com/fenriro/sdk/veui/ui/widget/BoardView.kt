/*
 * Hosts the draggable overlay effects (text, stickers, interaction images and blur shapes) on top
 * of a video viewport, and converts their positions between video coordinates and on-screen
 * pixels. setEffects reconciles the child views against a new effect set: it removes views whose
 * effect is gone, updates or creates the rest, then orders them by creation time. Each effect is
 * stored as a view tag and looked up by equality. Gesture callbacks move, scale and rotate one
 * view at a time and report the result through OnActionCallback in video coordinates. The host
 * must set onActionCallback and screenViewport before effects can be laid out, because every
 * conversion reads getVideoSize and the viewport size.
 */
package com.fenriro.sdk.veui.ui.widget

import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ext.intValue
import com.fenriro.sdk.core.gl.GlViewport
import com.fenriro.sdk.core.ui.ext.animate
import com.fenriro.sdk.core.ui.ext.animateAlpha
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.sameHiRes
import com.fenriro.sdk.veui.ui.widget.blur.BlurEffectView
import com.fenriro.sdk.veui.ui.widget.gestures.MultiTouchGestureDetector
import kotlin.LazyThreadSafetyMode
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Container for all effects - user can put stickers/text effects/etc. and move them.
 */
class BoardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    companion object {
        /**
         * Scale applied to a view while it is dragged over the delete button; its previous scale
         * is restored if it is dragged back out.
         */
        private const val SCALE_FACTOR_DELETE = 0.5f
    }

    /**
     * Receives every user action and supplies the video size; most coordinate math goes through
     * requireActionCallback and throws if this is null.
     */
    var onActionCallback: OnActionCallback? = null
    private var imageLoader: ImageLoader? = null
    /**
     * Screen rectangle the video is drawn into. Setting it re-lays out the board, so onLayout
     * updates the clip, and rebuilds effect sizes and positions for the new viewport.
     */
    var screenViewport: GlViewport? = null
        set(value) {
            field = value
            requestLayout()
            updateEffectsView()
        }

    /**
     * When false, effect views ignore touches and return false from their touch listener.
     */
    var isGesturesEnabled = true

    /**
     * Last effect set passed to setEffects, kept so updateEffectsView can rebuild the views after
     * the viewport changes.
     */
    private var objectEffects: Set<ObjectEffect> = emptySet()
    /**
     * Two entries, inactive then active, filled in init; the lazy animator below reads both on
     * first use.
     */
    private var backgroundColors: IntArray = intArrayOf()
    /**
     * Created on first use and then reused. Each animateChangeBackgroundColor call replaces its
     * start and end values.
     */
    private val backgroundColorAnimator by lazy(LazyThreadSafetyMode.NONE) {
        ValueAnimator().apply {
            setIntValues(backgroundColors[0], backgroundColors[1])
            setEvaluator(ArgbEvaluator())
            addUpdateListener { animator ->
                setBackgroundColor(animator.animatedValue as Int)
            }
            duration = 250
        }
    }

    /**
     * Screen-space bounds of the delete image, widened on every side by the padding dimension. The
     * bounds are computed once, on first access during a drag, and reused after that. onMove
     * compares them against the raw touch point.
     */
    private val deleteBtnRect: Rect by lazy(LazyThreadSafetyMode.NONE) {
        val xy = intArrayOf(0, 0)
        val delta = resources.getDimensionPixelSize(R.dimen.board_delete_btn_padding)
        findViewById<ImageView>(R.id.editorBoardDeleteImage).getLocationOnScreen(xy)
        Rect(
            xy[0] - delta,
            xy[1] - delta,
            xy[0] + findViewById<ImageView>(R.id.editorBoardDeleteImage).width + delta,
            xy[1] + findViewById<ImageView>(R.id.editorBoardDeleteImage).height +
                    delta
        )
    }

    /**
     * The view currently being manipulated. Touch listeners on other views are ignored while this
     * is set, so only one effect is handled at a time.
     */
    private var currentViewInTouch: View? = null

    /**
     * Gesture handler for one image-based effect view. It applies move, scale and rotate directly
     * to the view and reports the new position to onActionCallback.
     */
    private inner class GestureCallback(private val view: View) :
        MultiTouchGestureDetector.ActionCallback {

        /**
         * Scale and rotate flags block the delete action, so a pinch or twist that passes over the
         * delete button does not remove the effect.
         */
        private var isScaleGestureInProgress = false
        private var isRotateGestureInProgress = false
        /**
         * True while the last move left the touch point inside the delete rectangle; onEnd deletes
         * the view if it is still true.
         */
        private var isDeleteAction: Boolean = false
        /**
         * Scale the view had before it entered the delete rectangle, restored when it leaves.
         */
        private var scaleBeforeDelete: Float = 1f

        private val isDeleteActionAllowed: Boolean
            get() = !isScaleGestureInProgress && !isRotateGestureInProgress

        /**
         * Activates the board background, claims the touch for this view, and shows the delete
         * button unless a scale or rotate is already running.
         */
        override fun onStart() {
            animateChangeBackgroundColor(true)
            currentViewInTouch = view

            view.getEffect()?.let { onActionCallback?.onStartAction(it) }

            animateDeleteButton(isDeleteActionAllowed)
            isDeleteAction = false

            // The view is raised first and the delete image after it, so the delete image stays
            // drawn above the dragged effect.
            view.bringToFront()
            findViewById<ImageView>(R.id.editorBoardDeleteImage).bringToFront()
        }

        /**
         * Restores the idle background, releases the touch lock and hides the delete button. A
         * pending delete removes the view and reports onDelete instead of onEndAction.
         */
        override fun onEnd() {
            animateChangeBackgroundColor(false)
            currentViewInTouch = null

            animateDeleteButton(false)

            if (isDeleteAction) {
                deleteEffect(view)
                return
            }

            // Without a viewport no coordinates can be computed, so onEndAction is skipped.
            val screenViewport = screenViewport ?: return
            view.getEffect()
                ?.let { onActionCallback?.onEndAction(it, calculateNewCoordinatesParams(screenViewport)) }
        }

        override fun onScaleStart() {
            isScaleGestureInProgress = true
            animateDeleteButton(isDeleteActionAllowed)
        }

        override fun onScaleEnd() {
            isScaleGestureInProgress = false
            animateDeleteButton(isDeleteActionAllowed)
        }

        override fun onRotateStart() {
            isRotateGestureInProgress = true
            animateDeleteButton(isDeleteActionAllowed)
        }

        override fun onRotateEnd() {
            isRotateGestureInProgress = false
            animateDeleteButton(isDeleteActionAllowed)
        }

        override fun onClick() {
            view.getEffect()?.let { onActionCallback?.onClick(it) }
        }

        /**
         * Multiplies the current scale by the gesture factor and clamps it. For example, scaleX
         * 3.5 with factor 1.5 gives 5.25, which a text effect clamps to 4.0 and any other effect
         * keeps.
         */
        override fun onScale(scale: Float) {
            val (minScale, maxScale) = when (view.getEffect()) {
                is ObjectEffect.TextEffect -> {
                    // Text effects use a narrower scale range.
                    0.05f to 4.0f
                }

                else -> {
                    // Scale range for stickers, interaction images and any other non-text effect.
                    0.2f to 10.0f
                }
            }

            view.scaleX = max(minScale, min(view.scaleX * scale, maxScale))
            // Scale is kept uniform, so the view's aspect ratio never changes.
            view.scaleY = view.scaleX
        }

        /**
         * fromX and fromY are treated as a movement delta. mapVectors applies the view's scale and
         * rotation but not its translation, so the delta is turned into parent movement before
         * being added to x and y.
         */
        override fun onMove(fromX: Float, fromY: Float, toX: Float, toY: Float) {
            val xy = floatArrayOf(fromX, fromY)
            view.matrix.mapVectors(xy)
            view.x += xy[0]
            view.y += xy[1]

            // The delete hit test uses the raw touch point toX, toY rather than the view bounds.
            // It is only active when the delete button is configured visible and no scale or
            // rotate is running.
            val isViewInDeleteRect = deleteButtonVisible &&
                    deleteBtnRect.contains(toX.roundToInt(), toY.roundToInt()) &&
                    isDeleteActionAllowed

            // On entering the rectangle the current scale is saved once and the view shrinks. On
            // leaving, the saved scale comes back. Otherwise the scale is left as it is.
            val scale = if (isViewInDeleteRect) {
                if (!isDeleteAction) scaleBeforeDelete = view.scaleX
                SCALE_FACTOR_DELETE
            } else if (isDeleteAction) {
                scaleBeforeDelete
            } else {
                view.scaleX
            }
            view.scaleX = scale
            view.scaleY = scale
            isDeleteAction = isViewInDeleteRect

            // Tints the delete image with the active or inactive colour, chosen by indexing the
            // two-element colour array with isDeleteAction.intValue().
            findViewById<ImageView>(R.id.editorBoardDeleteImage).setColorFilter(
                deleteBtnColors[isDeleteAction.intValue()],
                PorterDuff.Mode.MULTIPLY
            )

            val screenViewport = screenViewport ?: return
            view.getEffect()
                ?.let { onActionCallback?.onMove(it, calculateNewCoordinatesParams(screenViewport)) }
        }

        /**
         * Rotation is added to the current angle, so repeated events accumulate.
         */
        override fun onRotate(degrees: Float) {
            view.rotation += degrees
        }

        /**
         * @return View's new parameters (coordinates, scale, rotation, etc.) using FrameLayout/view size.
         */
        private fun calculateNewCoordinatesParams(screenViewport: GlViewport) =
            this@BoardView.calculateNewCoordinatesParams(
                screenViewport,
                view.width, view.height, view.x, view.y, view.scaleX, view.rotation
            )
    }

    /**
     * Handler for blur shapes, whose move and resize logic lives in BlurEffectView; this class
     * only reports the results.
     */
    private inner class BlurGestureCallback(private val view: BlurEffectView) :
        BlurEffectView.ActionCallback {
        /**
         * Unlike GestureCallback, it does not set currentViewInTouch or show the delete button, so
         * blur shapes cannot be deleted by dragging.
         */
        override fun onStart() {
            animateChangeBackgroundColor(true)
            view.getEffect()?.let { onActionCallback?.onStartAction(it) }
        }

        override fun onEnd() {
            animateChangeBackgroundColor(false)
            val screenViewport = screenViewport ?: return
            view.getEffect()?.let {
                onActionCallback?.onEndAction(
                    it,
                    calculateNewCoordinatesParams(screenViewport)
                )
            }
        }

        override fun onClick() {
            view.getEffect()?.let { onActionCallback?.onClick(it) }
        }

        /**
         * Each change is reported through onMove, with the content size of the blur view in place
         * of the view's own width and height.
         */
        override fun onChange() {
            val screenViewport = screenViewport ?: return
            view.getEffect()?.let {
                onActionCallback?.onMove(
                    it,
                    calculateNewCoordinatesParams(screenViewport)
                )
            }
        }

        /**
         * @return View's new parameters (coordinates, scale, rotation, etc.) using FrameLayout/view size.
         */
        private fun calculateNewCoordinatesParams(screenViewport: GlViewport) =
            this@BoardView.calculateNewCoordinatesParams(
                screenViewport,
                view.contentWidth, view.contentHeight, view.x, view.y, view.scaleX, view.rotation
            )
    }

    /**
     * Reused on each layout so no new Rect is allocated per pass.
     */
    private val clipRect = Rect()
    /**
     * Inactive and active tint for the delete image, read from styled attributes; each defaults to
     * 0 when the attribute is absent.
     */
    private val deleteBtnColors: IntArray
    /**
     * When false, animateDeleteButton does nothing and onMove never flags a delete, so effects
     * cannot be removed by dragging.
     */
    private val deleteButtonVisible: Boolean

    init {
        // Forced left-to-right so view.x and view.y are always measured from the left edge,
        // matching the video coordinate conversion.
        layoutDirection = LAYOUT_DIRECTION_LTR
        // The inflated layout supplies the delete image that later code looks up by id.
        inflate(context, R.layout.view_editor_board, this)

        context.obtainStyledAttributes(attrs, R.styleable.BoardView).apply {
            backgroundColors = intArrayOf(
                this.getColor(R.styleable.BoardView_editor_board_background_color_inactive, 0),
                this.getColor(R.styleable.BoardView_editor_board_background_color_active, 0)
            )
            deleteBtnColors = intArrayOf(
                this.getColor(R.styleable.BoardView_editor_board_delete_button_color_inactive, 0),
                this.getColor(R.styleable.BoardView_editor_board_delete_button_color_active, 0)
            )

            val image = getResourceId(
                R.styleable.BoardView_editor_board_icon_delete, R.drawable.ic_default
            )
            // The delete icon falls back to the default drawable when the attribute is not set.
            findViewById<ImageView>(R.id.editorBoardDeleteImage).setImageResource(image)

            deleteButtonVisible = getBoolean(
                R.styleable.BoardView_editor_board_delete_visible, true
            )
        }.recycle()
    }

    /**
     * Each effect view carries its ObjectEffect as a tag. The delete image has no tag, so this
     * returns null for it, and that is how later code tells it apart.
     */
    private fun View.getEffect() = getTag(R.id.tag_object_effect) as? ObjectEffect
    private fun View.setEffect(effect: ObjectEffect?) {
        setTag(R.id.tag_object_effect, effect)
    }

    /**
     * Throws IllegalStateException when no callback is set; every path that needs the video size
     * goes through this.
     */
    private val requireActionCallback: OnActionCallback
        get() = onActionCallback ?: error("Callback must not be null")

    /**
     * Limits drawing to the viewport rectangle so effects dragged outside the video area are cut
     * off. Without a viewport, the clip is left unchanged.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val (x, y, width, height) = screenViewport ?: return
        clipRect.set(x, y, x + width, y + height)
        clipBounds = clipRect
    }

    fun setImageLoader(imageLoader: ImageLoader) {
        this.imageLoader = imageLoader
    }

    /**
     * Adds new or updates current effects.
     */
    fun setEffects(objectEffects: Set<ObjectEffect>) {
        // Effects can only be placed once the board has a size, because setCoordinates reads this
        // view's width and height. Before that, the work is deferred to the next layout.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            // Stored before the viewport check so a later screenViewport assignment can still
            // build these effects through updateEffectsView.
            this.objectEffects = objectEffects.toSet()
            val screenViewport = screenViewport ?: return

            // Views whose effect is no longer in the set are dropped first, then each remaining
            // effect is updated or given a new view.
            removeOldEffects(children, objectEffects)
            objectEffects.forEach {
                when (it) {
                    is ObjectEffect.TextEffect -> {
                        setTextEffect(it)
                    }

                    is ObjectEffect.StickerEffect -> {
                        setStickerEffect(it)
                    }

                    is ObjectEffect.InteractionEffect -> {
                        setInteractionEffect(it)
                    }

                    is ObjectEffect.BlurEffect -> {
                        setBlurEffect(it)
                    }
                }
            }
            // Assigns z values 0, 1, 2… in creation order so newer effects draw above older ones.
            // The untagged delete image sorts first, since sortedBy puts null keys first, and
            // keeps its own z.
            var z = 0F
            children.sortedBy { it.getEffect()?.creationTimestampMs }.forEach {
                val effect = it.getEffect()
                if (effect == null) {
                    // DON'T change z index for delete view
                } else {
                    it.z = z++
                }
            }
        } else {
            // Deferred path: runs the same reconciliation once, on the first layout change after
            // this call.
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removing itself first makes this a one-shot listener, so later layouts do
                    // not re-apply an old effect set.
                    view.removeOnLayoutChangeListener(this)
                    this@BoardView.objectEffects = objectEffects.toSet()
                    val screenViewport = screenViewport ?: return

                    removeOldEffects(children, objectEffects)
                    objectEffects.forEach {
                        when (it) {
                            is ObjectEffect.TextEffect -> {
                                setTextEffect(it)
                            }

                            is ObjectEffect.StickerEffect -> {
                                setStickerEffect(it)
                            }

                            is ObjectEffect.InteractionEffect -> {
                                setInteractionEffect(it)
                            }

                            is ObjectEffect.BlurEffect -> {
                                setBlurEffect(it)
                            }
                        }
                    }
                    var z = 0F
                    children.sortedBy { it.getEffect()?.creationTimestampMs }.forEach {
                        val effect = it.getEffect()
                        if (effect == null) {
                            // DON'T change z index for delete view
                        } else {
                            it.z = z++
                        }
                    }
                }
            }
            )
        }
    }

    /**
     * Shows only the effects whose timeline window includes the position, bounds inclusive. For
     * example, start 1000 and duration 2000 is visible from 1000 through 3000 ms.
     */
    fun setPosition(positionMs: Long) {
        children.filterNot { it.id == findViewById<ImageView>(R.id.editorBoardDeleteImage).id }.mapNotNull {
            val effect = it.getEffect() ?: return@mapNotNull null
            Pair(it, effect)
        }.forEach { (view, effect) ->
            view.isVisible = positionMs in LongRange(
                effect.startOnTimelineMs, effect.startOnTimelineMs + effect.effectDurationMs
            )
        }
    }

    /**
     * New effect views start hidden until setPosition makes them visible for the current playback
     * time.
     */
    private fun createInteractionEffectView(
        interactionEffect: ObjectEffect.InteractionEffect,
        isVisible: Boolean = false
    ): ImageView = ImageView(context).apply {
        id = generateViewId()
        setEffect(interactionEffect)
        layoutParams = createViewLayoutParams(interactionEffect)
        setImageBitmap(interactionEffect.bitmap)
        setCoordinates(this, interactionEffect.coordinatesParams)
        addGestureListener(this)
        this.isVisible = isVisible
    }

    private fun createTextEffectView(textEffect: ObjectEffect.TextEffect, isVisible: Boolean = false): ImageView =
        ImageView(context).apply {
            id = generateViewId()
            setEffect(textEffect)
            layoutParams = createViewLayoutParams(textEffect)
            setImageBitmap(textEffect.bitmap)
            setCoordinates(this, textEffect.coordinatesParams)
            addGestureListener(this)
            this.isVisible = isVisible
        }

    private fun createStickerEffectView(stickerEffect: ObjectEffect.StickerEffect, isVisible: Boolean = false): ImageView =
        ImageView(context).apply {
            id = generateViewId()
            setEffect(stickerEffect)
            layoutParams = createViewLayoutParams(stickerEffect)
            // The sticker image is loaded asynchronously through the loader at the effect's width
            // and height in video units, rounded. Nothing is loaded if no loader has been set.
            imageLoader?.loadSticker(
                this,
                stickerEffect.uri,
                stickerEffect.isHiRes,
                stickerEffect.coordinatesParams.width.roundToInt(),
                stickerEffect.coordinatesParams.height.roundToInt()
            )
            setCoordinates(this, stickerEffect.coordinatesParams)
            addGestureListener(this)
            this.isVisible = isVisible
        }

    /**
     * Blur views get their style from the blurEffectViewStyle theme attribute and map the effect's
     * shape type to a border type.
     */
    private fun createBlurEffect(blurEffect: ObjectEffect.BlurEffect): BlurEffectView =
        BlurEffectView(
            ContextThemeWrapper(context, context.getResIdFromAttr(R.attr.blurEffectViewStyle)),
            when (blurEffect.type) {
                is ObjectEffect.BlurEffect.ShapeType.Circle -> BlurEffectView.BorderType.Circle
                is ObjectEffect.BlurEffect.ShapeType.Square -> BlurEffectView.BorderType.Square
            },
            createViewLayoutParams(blurEffect)
        ).apply {
            id = generateViewId()
            setEffect(blurEffect)
            // Only position is applied; scale and rotation are left to BlurEffectView itself.
            setCoordinates(this, blurEffect.coordinatesParams, false, false)
            isVisible = false
            actionCallback = BlurGestureCallback(this)
            isSelected = blurEffect.selected
        }

    /**
     * Converts video coordinates to a view position. Does nothing without a viewport, and needs a
     * callback for the video size.
     */
    private fun setCoordinates(
        view: View, coordinatesParams: ObjectEffectCoordinatesParams,
        setScale: Boolean = true, setRotation: Boolean = true,
    ) {
        // Only the viewport's width and height are used below; its x and y are not.
        val (screenViewportX, screenViewportY, screenViewportWidth, screenViewportHeight) =
            screenViewport ?: return
        val (videoWidth, videoHeight) = requireActionCallback.getVideoSize().let {
            it.width.toFloat() to it.height.toFloat()
        }
        val (surfaceWidth, surfaceHeight) =
            screenViewportWidth.toFloat() to screenViewportHeight.toFloat()

        // Size difference between the viewport and the board, in video coordinates.
        val dW = videoWidth - width * videoWidth / surfaceWidth
        val dH = videoHeight - height * videoHeight / surfaceHeight

        view.x = (coordinatesParams.x - dW / 2) / videoWidth * surfaceWidth
        view.y = (coordinatesParams.y - dH / 2) / videoHeight * surfaceHeight
        if (setScale) {
            view.scaleX = coordinatesParams.scale
            view.scaleY = coordinatesParams.scale
        }
        if (setRotation) {
            view.rotation = coordinatesParams.rotation
        }
    }

    /**
     * Kept so a new show or hide can cancel a fade that is still running.
     */
    private var deleteImageAnimatorSet: AnimatorSet? = null

    /**
     * Fades the delete image in or out over 250 ms. It is made visible when a fade-in starts and
     * set invisible, keeping its layout space, when a fade-out ends.
     */
    private fun animateDeleteButton(show: Boolean) {
        if (!deleteButtonVisible) return

        deleteImageAnimatorSet?.cancel()

        val deleteImage = findViewById<ImageView>(R.id.editorBoardDeleteImage)
        deleteImageAnimatorSet = animate(
            findViewById<ImageView>(R.id.editorBoardDeleteImage).animateAlpha(if (show) 1.0f else 0.0f),
            duration = 250L,
            onStart = { if (show) deleteImage.isVisible = true },
            onEnd = { if (!show) deleteImage.isInvisible = true },
        )
    }

    /**
     * Starts from the colour currently shown, so reversing mid-animation continues smoothly
     * instead of jumping.
     */
    private fun animateChangeBackgroundColor(show: Boolean) {
        backgroundColorAnimator.apply {
            val startColor = animatedValue as Int
            val endColor = backgroundColors[show.intValue()]

            cancel()
            setIntValues(startColor, endColor)
            start()
        }
    }

    /**
     * Converts the view position and size from screen coordinates to video coordinates.
     *
     * @param newWidth  view width after applied all changes
     * @param newHeight view height after applied all changes
     */
    private fun calculateNewCoordinatesParams(
        screenViewport: GlViewport,
        newWidth: Int,
        newHeight: Int,
        newX: Float, newY: Float, newScale: Float = 0f, newRotation: Float = 0f
    ): ObjectEffectCoordinatesParams {

        // Inverse of setCoordinates: with the example numbers there, x 70 px maps back to
        // 70·1920/960 − 80/2 = 100.
        val (videoWidth, videoHeight) = requireActionCallback.getVideoSize().let {
            it.width.toFloat() to it.height.toFloat()
        }
        val (screenViewportWidth, screenViewportHeight) = screenViewport.width.toFloat() to screenViewport.height.toFloat()

        // Size difference between the viewport and the board, in video coordinates.
        val dW = videoWidth - width * videoWidth / screenViewportWidth
        val dH = videoHeight - height * videoHeight / screenViewportHeight

        // Width and height are scaled by the same video-to-viewport ratio as the position, without
        // applying the view's scale.
        return ObjectEffectCoordinatesParams(
            x = newX * videoWidth / screenViewportWidth + dW / 2,
            y = newY * videoHeight / screenViewportHeight + dH / 2,
            newWidth * videoWidth / screenViewportWidth,
            newHeight * videoHeight / screenViewportHeight,
            newScale,
            newRotation
        )
    }

    /**
     * Sizes an effect view in pixels from its video-unit size. For example, width 480 in 1920-wide
     * video on a 960-wide viewport gives 240 px. Throws if screenViewport is null.
     */
    private fun createViewLayoutParams(effect: ObjectEffect): LayoutParams {
        val screenViewport = requireNotNull(screenViewport)

        var (screenWidth, screenHeight) = screenViewport.width.toFloat() to screenViewport.height.toFloat()
        val (videoW, videoH) = requireActionCallback.getVideoSize().run { width to height }

        return LayoutParams(
            (effect.coordinatesParams.width / videoW * screenWidth).roundToInt(),
            (effect.coordinatesParams.height / videoH * screenHeight).roundToInt()
        )
    }

    /**
     * No view layout params(x,y, scale, rotation will be changed)
     */
    private fun removeOldEffects(views: Sequence<View>, newEffects: Set<ObjectEffect>) {
        // Children are copied first because removing views while walking the live children
        // sequence would disturb the iteration.
        val viewsCopy = ArrayList<View>().apply { views.forEach { add(it) } }
        for (child in viewsCopy) {
            if (child.id == findViewById<ImageView>(R.id.editorBoardDeleteImage).id) continue
            val effect = child.getEffect()
            // Matching uses equality with the stored tag, so an effect that no longer compares
            // equal loses its view here and gets a new one.
            if (!newEffects.contains(effect)) {
                removeView(child)
            }
        }
    }

    private fun setTextEffect(textEffect: ObjectEffect.TextEffect) {
        var view: ImageView? = children.find { it.getEffect() == textEffect } as? ImageView
        // Text that became empty removes its view and reports onDelete instead of showing a blank
        // bitmap.
        if (textEffect.appearanceParams.text.isEmpty()) {
            view?.let { deleteEffect(it) }
            return
        }

        // Update exist or create new
        if (view != null) {
            // An existing view takes the new bitmap and tag, then has its size and position
            // recomputed, because the new bitmap may have different dimensions.
            view.setImageBitmap(textEffect.bitmap)
            view.setEffect(textEffect)

            // update view for new bitmap
            view.layoutParams = createViewLayoutParams(textEffect)
            setCoordinates(view, textEffect.coordinatesParams)
        } else {
            addView(createTextEffectView(textEffect))
        }
    }

    private fun setStickerEffect(stickerEffect: ObjectEffect.StickerEffect) {
        val imageView = children.find { it.getEffect() == stickerEffect } as? ImageView
        if (imageView != null) {
            // update
            val prevSticker = imageView.getEffect() as ObjectEffect.StickerEffect
            // The sticker image is reloaded only when the previous and new effects differ
            // according to sameHiRes; the tag is replaced either way.
            if (!prevSticker.sameHiRes(stickerEffect)) {
                imageLoader?.loadSticker(
                    imageView,
                    stickerEffect.uri,
                    stickerEffect.isHiRes,
                    stickerEffect.coordinatesParams.width.roundToInt(),
                    stickerEffect.coordinatesParams.height.roundToInt()
                )
            }
            imageView.setEffect(stickerEffect)
        } else {
            // create
            addView(createStickerEffectView(stickerEffect))
        }
    }

    /**
     * Existing interaction views are left untouched; only missing ones are created.
     */
    private fun setInteractionEffect(interactionEffect: ObjectEffect.InteractionEffect) {
        val view = children.find { it.getEffect() == interactionEffect } as? ImageView
        if (view == null) {
            addView(createInteractionEffectView(interactionEffect))
        }
    }

    private fun setBlurEffect(blurEffect: ObjectEffect.BlurEffect) {
        val view = children.find { it.getEffect() == blurEffect } as? BlurEffectView
        if (view != null) {
            view.isSelected = blurEffect.selected
            view.setEffect(blurEffect)
        } else {
            addView(createBlurEffect(blurEffect))
        }
    }

    /**
     * Removes the view before reporting, so onDelete sees the board without it.
     */
    private fun deleteEffect(view: View) {
        removeView(view)
        view.getEffect()?.let { onActionCallback?.onDelete(it) }
    }

    /**
     * Attaches a gesture detector to each movable view. The listener returns true only for the
     * view holding the current touch, or for any view when none does.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun addGestureListener(
        view: View, actionConfig: MultiTouchGestureDetector.ActionConfig = MultiTouchGestureDetector.ActionConfig()
    ) {
        val gestureDetector = MultiTouchGestureDetector(GestureCallback(view), actionConfig)
        view.setOnTouchListener { v, event ->
            if (!isGesturesEnabled) return@setOnTouchListener false
            val isCurrentViewActive = currentViewInTouch == null || currentViewInTouch == v
            if (isCurrentViewActive) {
                gestureDetector.onTouchEvent(event)
            }
            return@setOnTouchListener isCurrentViewActive
        }
    }

    /**
     * On ACTION_DOWN anywhere on the board, onPointerUp checks for a tap on empty space; the event
     * is then handled as usual.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (MotionEvent.ACTION_DOWN == event?.actionMasked) {
            onPointerUp(event)
        }
        return super.onTouchEvent(event)
    }

    /**
     * Tests the touch point against each child's hit rectangle, the delete image included, and
     * reports onClick(null) only when no child contains the point.
     */
    private fun onPointerUp(e: MotionEvent) {
        val (x, y) = e.x.toInt() to e.y.toInt()
        val rect = Rect()
        val hitView = children.firstOrNull {
            it.getHitRect(rect)
            rect.contains(x, y)
        }

        if (hitView == null) {
            onActionCallback?.onClick(null)
        }
    }

    /**
     * Updates size and coordinates of the effect views.
     * Adds a view for each effect in [objectEffects] that has none.
     */
    private fun updateEffectsView() {
        // Image views get new layout params and full coordinates. Blur views are resized through
        // changeSize and only repositioned, with their scale and rotation kept.
        objectEffects.forEach { effect ->
            val view = children.find { it.getEffect() == effect }
            if (view != null) {
                if (view is ImageView) {
                    view.layoutParams = createViewLayoutParams(effect)
                    setCoordinates(view, effect.coordinatesParams)
                } else if (view is BlurEffectView) {
                    view.changeSize(createViewLayoutParams(effect))
                    setCoordinates(view, effect.coordinatesParams, setRotation = false, setScale = false)
                }
            } else {
                val newView = when (effect) {
                    is ObjectEffect.TextEffect -> createTextEffectView(effect)
                    is ObjectEffect.StickerEffect -> createStickerEffectView(effect)
                    is ObjectEffect.InteractionEffect -> createInteractionEffectView(effect)
                    is ObjectEffect.BlurEffect -> createBlurEffect(effect)
                }
                addView(newView)
            }
        }
    }

    /**
     * Bridge to the host: receives gesture results in video coordinates and supplies the video
     * size used by every conversion.
     */
    interface OnActionCallback {

        fun onDelete(effect: ObjectEffect)
        fun onStartAction(effect: ObjectEffect)
        fun onEndAction(effect: ObjectEffect, coordinatesParams: ObjectEffectCoordinatesParams)
        fun onMove(effect: ObjectEffect, coordinatesParams: ObjectEffectCoordinatesParams)
        fun onClick(effect: ObjectEffect?)

        /**
         * Called on each coordinate conversion. A zero dimension would make those divisions
         * produce infinite or NaN positions.
         */
        fun getVideoSize(): Size
    }
}
