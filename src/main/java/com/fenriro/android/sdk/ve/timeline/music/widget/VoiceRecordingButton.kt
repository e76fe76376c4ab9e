/*
 * Inflates the button layout, reads the start and stop drawables and the icon size from XML
 * attributes, and shows the start look until play switches it. A tap while isRecording is true
 * asks the callback to stop. Otherwise the callback is asked to start at once when no animation
 * provider is set. With a provider, the button disables itself, shows the provider's view and runs
 * its animation, and only the animation's end reports the start. A tap never changes isRecording,
 * so the owner must call play to move between the two looks.
 */
package com.fenriro.android.sdk.ve.timeline.music.widget

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.sdk.core.data.AnimationProvider
import com.fenriro.sdk.core.ui.AnimatorCallback
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener

/**
 * Button that starts and stops voice recording, optionally after a timer animation.
 */
class VoiceRecordingButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface Callback {
        fun onStartVoiceRecording()
        fun onStopVoiceRecording()
    }

    var callback: Callback? = null
    private var animationProvider: AnimationProvider? = null
    private var animationView: View? = null
    var isRecording = false
    /**
     * Only the end event reports onStartVoiceRecording; a cancelled animation just restores the
     * button, so cancelling the countdown never starts a recording.
     */
    private val animatorCallback = object : AnimatorCallback {
        override fun onAnimationStart(animation: Animator) {
            findViewById<AppCompatImageView>(R.id.voiceRecordingIcon).isInvisible = true
        }

        override fun onAnimationEnd(animation: Animator) {
            callback?.onStartVoiceRecording()
            enableRecordingButton()
        }

        override fun onAnimationCancel(animation: Animator) {
            enableRecordingButton()
        }
    }
    @DrawableRes
    private val iconStart: Int
    @DrawableRes
    private val bgStart: Int
    @DrawableRes
    private val iconStop: Int
    @DrawableRes
    private val bgStop: Int
    /**
     * When the attribute is absent, getDimensionPixelSize returns the WRAP_CONTENT value, which is
     * then stored as a layout param, so the icon keeps its natural size.
     */
    private val iconWidth: Int
    private val iconHeight: Int

    init {
        context.getLayoutInflater().inflate(R.layout.view_voice_recording_button, this)

        with(context.obtainStyledAttributes(attrs, R.styleable.VoiceRecordingButton)) {
            iconStart = getResourceId(
                R.styleable.VoiceRecordingButton_voice_recording_btn_icon_start,
                R.drawable.ic_default
            )
            bgStart = getResourceId(
                R.styleable.VoiceRecordingButton_voice_recording_btn_bg_start,
                R.drawable.ic_default
            )
            iconStop = getResourceId(
                R.styleable.VoiceRecordingButton_voice_recording_btn_icon_stop,
                R.drawable.ic_pause
            )
            bgStop = getResourceId(
                R.styleable.VoiceRecordingButton_voice_recording_btn_bg_stop,
                R.drawable.ic_default
            )
            iconWidth = getDimensionPixelSize(
                R.styleable.VoiceRecordingButton_voice_recording_icon_width,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            iconHeight = getDimensionPixelSize(
                R.styleable.VoiceRecordingButton_voice_recording_icon_height,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Runs after the last attribute read, because the TypedArray must not be used after
            // recycle.
            recycle()
        }

        setBackgroundResource(bgStart)
        findViewById<AppCompatImageView>(R.id.voiceRecordingIcon).apply {
            setImageResource(iconStart)
            // Assigning layoutParams back, not just mutating them, makes the view request a new
            // layout with the new size.
            layoutParams = layoutParams.apply {
                width = iconWidth
                height = iconHeight
            }
        }

        setupClickListeners()
    }

    /**
     * Sets the state the click listener checks and swaps both background and icon; for example,
     * play(true) shows bgStop and iconStop, and the next tap asks to stop.
     */
    fun play(flag: Boolean) {
        isRecording = flag
        setBackgroundResource(if (flag) bgStop else bgStart)
        findViewById<AppCompatImageView>(R.id.voiceRecordingIcon).setImageResource(if (flag) iconStop else iconStart)
    }

    /**
     * The provider's view is added after the inflated children, so the FrameLayout draws it above
     * the icon, and the callback is registered so end and cancel events come back here.
     */
    fun setTimerAnimationProvider(animProvider: AnimationProvider?) {
        animationProvider = animProvider
        animationView = animationProvider?.provideView(context)
        animationProvider?.setCallback(animatorCallback)
        animationView?.let { addView(it) }
    }

    /**
     * Cancelling fires the provider's cancel path, which re-enables the button and hides the
     * animation view when a provider is set.
     */
    fun cleanState() {
        animationProvider?.cancel()
    }

    fun cancelTimerAnimation() {
        animationProvider?.cancel()
    }

    private fun setupClickListeners() {
        setOneFirePerIntervalClickListener {
            if (isRecording) {
                callback?.onStopVoiceRecording()
            } else {
                if(animationProvider == null){
                    callback?.onStartVoiceRecording()
                }else{
                    // A disabled view performs no click from touch, so repeated taps are ignored
                    // until the animation ends or is cancelled.
                    isEnabled = false
                    findViewById<AppCompatImageView>(R.id.voiceRecordingIcon).isInvisible = true
                    animationView?.isVisible = true
                    animationProvider?.animate()
                }
            }
        }
    }

    /**
     * Undoes the steps the click listener takes before animating: it enables the button, hides the
     * animation view and shows the icon again.
     */
    private fun enableRecordingButton(){
        isEnabled = true
        animationView?.isInvisible = true
        findViewById<AppCompatImageView>(R.id.voiceRecordingIcon).isVisible = true
    }
}
