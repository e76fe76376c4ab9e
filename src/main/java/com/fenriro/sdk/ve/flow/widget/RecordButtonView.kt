/*
 * Shows a round record button as two centred images stacked in a FrameLayout: a ring image read
 * from XML and an inner image that gets swapped for animated vector drawables. Each public animate
 * method loads one inner animation resource and passes it to animateView, which starts it and
 * forwards its start and end events to the caller's callbacks. The ring is added before the inner
 * image, so the inner image draws on top. Only the inner image ever changes after construction.
 */
package com.fenriro.sdk.ve.flow.widget

import android.content.Context
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.fenriro.sdk.ve.flow.R

/**
 * Children are built in init, so the ring and inner images exist before any animate method can be
 * called.
 */
class RecordButtonView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttrs) {

    private lateinit var ringView: AppCompatImageView
    private lateinit var innerView: AppCompatImageView
    /**
     * Holds a drawable resource id, replaced in init by the XML attribute when one is set.
     */
    private var ringDrawable = R.drawable.ic_default

    init {
        this.isFocusable = true
        this.isClickable = true

        // The TypedArray must be recycled after reading, so both attributes are read inside this
        // block before recycle runs.
        context.obtainStyledAttributes(attributeSet, R.styleable.RecordButtonView).run {
            // If recordButtonSize is not set, the size is 0 and the view asks for 0 by 0 pixels.
            val size = getDimensionPixelSize(R.styleable.RecordButtonView_recordButtonSize, 0)
            layoutParams = ViewGroup.LayoutParams(size, size)

            ringDrawable = getResourceId(R.styleable.RecordButtonView_recordButtonRingDrawable, R.drawable.ic_default)

            recycle()
        }

        innerView = AppCompatImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            setImageResource(R.drawable.ic_rec_btn_video_recording)
        }

        ringView = AppCompatImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            setImageResource(ringDrawable)
        }

        // Adding the ring first puts it underneath, so the inner image covers its centre.
        addView(ringView)
        addView(innerView)
    }

    fun reset() {}

    /**
     * The callback fires only when the capture animation ends, not when it starts.
     */
    fun animateTakePhoto(onEndCallback: () -> Unit) {
        innerView.setImageResource(R.drawable.anim_rec_btn_photo_capturing)
        animateView(
            innerView,
            doOnEnd = { onEndCallback() },
        )
    }

    fun animateStartPhotoCapturing() {
        innerView.setImageResource(R.drawable.anim_rec_btn_photo_capturing_start)
        animateView(innerView)
    }

    /**
     * The callback defaults to a no-op for callers that don't need the end event.
     */
    fun animateStopPhotoCapturing(onEndCallback: () -> Unit = {}) {
        innerView.setImageResource(R.drawable.anim_rec_btn_photo_capturing_stop)
        animateView(
            innerView,
            doOnEnd = { onEndCallback() },
        )
    }

    fun animateStartVideoRecord(onEndCallback: () -> Unit) {
        innerView.setImageResource(R.drawable.anim_rec_btn_video_recording_start)
        animateView(
            innerView,
            doOnEnd = { onEndCallback() },
        )
    }

    /**
     * The callback runs twice: with false when the animation starts and with true when it ends.
     */
    fun animateStopVideoRecord(onEndCallback: (Boolean) -> Unit) {
        innerView.setImageResource(R.drawable.anim_rec_btn_video_recording_stop)
        animateView(
            innerView,
            doOnStart = { onEndCallback(false) },
            doOnEnd = { onEndCallback(true) },
        )
    }

    /**
     * Works on whatever drawable the image view holds right now, so the caller must set the new
     * resource first. If that drawable is neither animated vector type, nothing starts and neither
     * callback ever runs.
     */
    private fun animateView(
        view: AppCompatImageView,
        doOnStart: () -> Any = {},
        doOnEnd: () -> Any = {}
    ) {
        val drawable = view.drawable
        when (drawable) {
            is AnimatedVectorDrawableCompat -> {
                drawable.apply {
                    // Clears callbacks registered earlier on this drawable, so only this call's
                    // doOnStart and doOnEnd fire.
                    clearAnimationCallbacks()
                    registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                        override fun onAnimationStart(drawable: Drawable?) {
                            doOnStart()
                        }

                        override fun onAnimationEnd(drawable: Drawable?) {
                            doOnEnd()
                        }
                    })
                    start()
                }
            }
            is AnimatedVectorDrawable -> {
                drawable.apply {
                    clearAnimationCallbacks()
                    registerAnimationCallback(object : Animatable2.AnimationCallback() {
                        override fun onAnimationStart(drawable: Drawable?) {
                            doOnStart()
                        }

                        override fun onAnimationEnd(drawable: Drawable?) {
                            doOnEnd()
                        }
                    })
                    start()
                }
            }
        }
    }
}
