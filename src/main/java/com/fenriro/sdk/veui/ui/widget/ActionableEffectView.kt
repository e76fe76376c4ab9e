/*
 * Shows one effect as an image and title, and turns press gestures on it into start, stop and
 * download callbacks. The constructor reads scale factors, corner radius, title visibility, border
 * and download icon from XML attributes, with defaults from the companion. A press on an effect
 * that needs no download scales the image up, and only when that animation finishes uncancelled
 * does the callback get onStartEffect and the border appear. Release or cancel scales back down,
 * hides the border and reports onStopEffect. setEffect must be called before the first touch,
 * since the touch handler reads the lateinit effect.
 */
package com.fenriro.sdk.veui.ui.widget

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewPropertyAnimator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.shouldBeDownloaded
import com.fenriro.sdk.core.ui.ext.layoutInflater
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.veui.R
import kotlinx.android.synthetic.main.view_actionable_effect.view.*

/**
 * Base container view which supports tap/hold events per effect.
 * The holding event executes when user holds a touch until he released.
 */
class ActionableEffectView : ConstraintLayout {

    // Receives start, stop and download events; every call is skipped while it is null.
    var callback: ActionableViewCallback? = null

    constructor(context: Context, attr: AttributeSet?, defStyle: Int) : super(context, attr, defStyle) {
        context.layoutInflater.inflate(R.layout.view_actionable_effect, this)
        with(context.obtainStyledAttributes(attr, R.styleable.ActionableEffectView)) {
            // Scale the image grows to while held; 1.2 unless the attribute sets another value.
            scaleFactorAnimationChecked =
                getFloat(R.styleable.ActionableEffectView_actionable_effect_scale_checked, DEFAULT_CHECKED_SCALE)
            // Scale the image returns to on release; 1 by default.
            scaleFactorAnimationUnchecked =
                getFloat(R.styleable.ActionableEffectView_actionable_effect_scale_unchecked, DEFAULT_UNCHECKED_SCALE)

            effectImageView.setCornerRadius(
                getDimension(R.styleable.ActionableEffectView_actionable_effect_corner_radius, DEFAULT_RADIUS))

            effectTitleView.isVisible =
                getBoolean(R.styleable.ActionableEffectView_actionable_effect_title_visible, true)

            effectImageView.setBorderDrawable(
                getResourceId(R.styleable.ActionableEffectView_actionable_effect_border_drawable, 0)
            )

            effectDownloadBtn.setImageResource(
                getResourceId(
                    R.styleable.ActionableEffectView_actionable_effect_download_icon,
                    R.drawable.ic_default
                )
            )
            // Returns the TypedArray to the system; every attribute must be read before this
            // point.
            recycle()
        }
        // Lets the scaled effect image be drawn outside of the view bounds
        clipChildren = false

        setOnTouchListener { _, event ->
            handleTouchEvent(event)
        }
    }

    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)

    constructor(context: Context) : this(context, null, 0)

    // One shared instance serves every press, so the flag is reset when each animation starts.
    private inner class AnimatorStartEffectListener : Animator.AnimatorListener {
        var isCanceled = false

        override fun onAnimationStart(animation: Animator) {
            isCanceled = false
        }

        // Animator calls onAnimationEnd after onAnimationCancel too, so the flag keeps a cancelled
        // scale-up from starting the effect.
        override fun onAnimationEnd(animation: Animator) {
            if (!isCanceled) {
                callback?.onStartEffect(effect)
                effectImageView.drawBorder = true
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            effectStartAnimator = null
            isCanceled = true
        }

        override fun onAnimationRepeat(animation: Animator) = Unit
    }

    // Set only by setEffect; a touch before that throws on access.
    private lateinit var effect: Effect
    private var effectStartAnimator: ViewPropertyAnimator? = null

    private val animatorStartEffectListener = AnimatorStartEffectListener()

    private var scaleFactorAnimationChecked = 0f
    private var scaleFactorAnimationUnchecked = 0f

    /**
     * Sets new effect which is corresponded to this view.
     *
     * @param newEffect a new [Effect] which will be assigned to the view.
     */
    fun setEffect(newEffect: Effect) {
        effect = newEffect
        effectTitleView.text = effect.title
    }

    private fun handleTouchEvent(event: MotionEvent): Boolean {
        // Returning false declines the whole gesture, so no later events of it arrive while a
        // download runs.
        if (effect.isDownloading) {
            return false
        }
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (!effect.shouldBeDownloaded()) {
                    onEffectStartedInternal()
                }
                // Consuming the down event is what lets this view receive the matching up or
                // cancel.
                true
            }
            MotionEvent.ACTION_UP -> {
                // An effect that still needs a download is fetched on release instead of being
                // stopped.
                if (effect.shouldBeDownloaded()) {
                    callback?.onDownloadEffect(effect)
                } else {
                    onEffectStoppedInternal()
                    callback?.onStopEffect(effect)
                }
                true
            }
            // The parent took the gesture away, so the effect is stopped without any download.
            MotionEvent.ACTION_CANCEL -> {
                onEffectStoppedInternal()
                callback?.onStopEffect(effect)
                true
            }
            else -> false
        }
    }

    private fun onEffectStartedInternal() {
        // animate() returns the view's single ViewPropertyAnimator, so a new press replaces any
        // scale still running on it.
        effectStartAnimator = effectImageView.animate().apply {
            scaleX(scaleFactorAnimationChecked)
            scaleY(scaleFactorAnimationChecked)
            setDuration(ANIMATION_DURATION_MS)
            setListener(animatorStartEffectListener)
            start()
        }
    }

    private fun onEffectStoppedInternal() {
        effectImageView
            .animate()
            .apply {
                clearAnimation()
                scaleX(scaleFactorAnimationUnchecked)
                scaleY(scaleFactorAnimationUnchecked)
                setDuration(ANIMATION_DURATION_MS)
                // Clearing the listener keeps the end of this scale-down from reaching the start
                // listener and firing onStartEffect.
                setListener(null)
                // withEndAction runs only if the scale-down ends normally, so the border stays
                // when another press interrupts it.
                withEndAction {
                    effectImageView.drawBorder = false
                }
                start()
            }
    }

    companion object {
        private const val DEFAULT_UNCHECKED_SCALE = 1f
        private const val DEFAULT_CHECKED_SCALE = 1.2f
        private const val DEFAULT_RADIUS = 0f

        /**
         * Default animation duration of scale applying.
         */
        const val ANIMATION_DURATION_MS = 200L
    }
}
