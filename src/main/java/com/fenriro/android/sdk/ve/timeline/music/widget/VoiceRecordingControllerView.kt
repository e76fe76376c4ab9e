/*
 * Inflates a bar of three buttons (close, reset and done), lays them out as a horizontal chain and
 * forwards each tap to one Callback method. The chain style comes from an XML attribute and
 * defaults to SPREAD. The show methods toggle INVISIBLE rather than GONE, so a hidden button keeps
 * its space and the other buttons stay where they are.
 */
package com.fenriro.android.sdk.ve.timeline.music.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.ext.buildHorizontalChain
import com.fenriro.sdk.veui.ui.ChainStyle

/**
 * View representing voice recording state controller.
 */
class VoiceRecordingControllerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    interface Callback {
        fun cancel()
        fun done()
        fun reset()
    }

    var callback: Callback? = null

    init {
        context.getLayoutInflater().inflate(R.layout.view_voice_recording_controller, this)

        // recycle runs inside apply, after getFromId has already used the int, so the TypedArray
        // is released only once it is no longer needed.
        val chainStyle = with(context.obtainStyledAttributes(attrs, R.styleable.VoiceRecordingControllerView)) {
            ChainStyle.getFromId(
                getInt(
                    R.styleable.VoiceRecordingControllerView_voice_recording_controller_icons_chain,
                    ChainStyle.SPREAD.id
                )
            ).apply { recycle() }
        }

        // Close and done are passed as the two outer ids, followed by all three ids in close,
        // reset, done order.
        buildHorizontalChain(
            chainStyle,
            findViewById<AppCompatImageView>(R.id.voiceRecordingControllerCloseButton).id,
            findViewById<AppCompatImageView>(R.id.voiceRecordingControllerDoneButton).id,
            *intArrayOf(
                findViewById<AppCompatImageView>(R.id.voiceRecordingControllerCloseButton).id,
                findViewById<TextView>(R.id.voiceRecordingControllerResetButton).id,
                findViewById<AppCompatImageView>(R.id.voiceRecordingControllerDoneButton).id
            )
        )

        setupClickListeners()
    }

    fun showCloseIcon(show: Boolean) {
        findViewById<AppCompatImageView>(R.id.voiceRecordingControllerCloseButton).isInvisible = !show
    }

    fun showResetIcon(show: Boolean) {
        findViewById<TextView>(R.id.voiceRecordingControllerResetButton).isInvisible = !show
    }

    fun showDoneIcon(show: Boolean) {
        findViewById<AppCompatImageView>(R.id.voiceRecordingControllerDoneButton).isInvisible = !show
    }

    /**
     * With callback left null, every tap does nothing.
     */
    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(R.id.voiceRecordingControllerCloseButton).setOneFirePerIntervalClickListener {
            callback?.cancel()
        }
        findViewById<AppCompatImageView>(R.id.voiceRecordingControllerDoneButton).setOneFirePerIntervalClickListener {
            callback?.done()
        }
        findViewById<TextView>(R.id.voiceRecordingControllerResetButton).setOneFirePerIntervalClickListener {
            callback?.reset()
        }
    }
}
