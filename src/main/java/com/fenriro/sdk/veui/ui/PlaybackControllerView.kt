/*
 * Provides a ConstraintLayout holding cancel, play and done buttons that are laid out as a
 * horizontal chain whose style is read from an XML attribute. Clicks go to an optional Callback.
 * Owners drive the display through play, which sets the play button's activated state, and through
 * showPlayIcon and showEditIcons, which toggle visibility. Hidden buttons become INVISIBLE rather
 * than GONE, so they keep their space in the chain.
 */
package com.fenriro.sdk.veui.ui

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import com.fenriro.sdk.core.ui.ext.layoutInflater
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ext.buildHorizontalChain
import kotlinx.android.synthetic.main.view_playback_controller.view.*

class PlaybackControllerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var callback: Callback? = null

    init {
        context.layoutInflater.inflate(R.layout.view_playback_controller, this)
        // The chain style falls back to SPREAD when the attribute is absent. recycle must stay
        // after the last read from the TypedArray.
        context.obtainStyledAttributes(attrs, R.styleable.PlaybackControllerView).run {
            val chainStyle = ChainStyle.getFromId(
                getInt(
                    R.styleable.PlaybackControllerView_playback_controller_icons_chain,
                    ChainStyle.SPREAD.id
                )
            )

            // The cancel and done ids are the chain ends, and all three button ids are passed as
            // members, with play in the middle.
            buildHorizontalChain(
                chainStyle,
                playbackControllerCancelButton.id,
                playbackControllerDoneButton.id,
                *intArrayOf(
                    playbackControllerCancelButton.id,
                    playbackControllerPlayButton.id,
                    playbackControllerDoneButton.id
                )
            )
            recycle()
        }

        // The button starts not activated until play(true) is called.
        playbackControllerPlayButton.isActivated = false
        setupClickListeners()
    }

    // This only changes the visual state and never calls the callback.
    fun play(play: Boolean) {
        playbackControllerPlayButton.isActivated = play
    }

    fun showPlayIcon(show: Boolean) {
        playbackControllerPlayButton.isInvisible = !show
    }

    fun showEditIcons(show: Boolean) {
        playbackControllerCancelButton.isInvisible = !show
        playbackControllerDoneButton.isInvisible = !show
    }

    private fun setupClickListeners() {
        // While callback is null, taps on any of the three buttons do nothing.
        playbackControllerPlayButton.setOneFirePerIntervalClickListener {
            callback?.switchPlayback()
        }

        playbackControllerCancelButton.setOneFirePerIntervalClickListener {
            callback?.cancel()
        }

        playbackControllerDoneButton.setOneFirePerIntervalClickListener {
            callback?.done()
        }
    }

    interface Callback {
        fun switchPlayback()
        fun cancel()
        fun done()
    }
}
