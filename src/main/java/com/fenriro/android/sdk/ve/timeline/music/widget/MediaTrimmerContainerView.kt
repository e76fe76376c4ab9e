/*
 * Wraps a media trimmer view and a sound-wave view inflated from one layout, and floats a position
 * label over the trim pointer being dragged. Range changes from the trimmer pass through an
 * internal listener that first moves the label and then forwards to the listener the caller set;
 * ending a drag on either pointer hides the label. init applies the minimum range ratio and
 * initial trim positions right away when the view is already laid out, otherwise on the next
 * layout change, and isInitialized turns true only after that. Children are looked up by id on
 * each call rather than cached.
 */
package com.fenriro.android.sdk.ve.timeline.music.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Range
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.ViewCompat

import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.music.data.MusicTrimmerData
import com.fenriro.android.sdk.ve.timeline.music.widget.MediaTrimmerView.OnTrimmerChangeListener
import com.fenriro.android.sdk.ve.timeline.music.widget.MediaTrimmerView.OnTrimmerCursorChangeListener
import com.fenriro.sdk.core.domain.SoundRawData
import com.fenriro.sdk.core.ui.ext.layoutInflater

internal class MediaTrimmerContainerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Becomes true only once init has pushed the ratios into the trimmer, which may happen later,
     * during a layout pass.
     */
    var isInitialized = false
        private set

    /**
     * Caller's listener; while null, trimmer events still move or hide the label but go nowhere
     * else.
     */
    private var onTrimmerChangeListener: OnTrimmerChangeListener? = null
    /**
     * Attached to the trimmer in the init block, so label handling happens even before any outside
     * listener is set.
     */
    private val onTrimmerChangeListenerInternal = object : OnTrimmerChangeListener {

        override fun onRangeChanged(contentRange: Range<Float>, fromUser: Boolean) {
            // Moves the label first, then forwards the same range and fromUser flag unchanged.
            changeTrimmerPositionTextCoordinates(contentRange)
            onTrimmerChangeListener?.onRangeChanged(contentRange, fromUser)
        }

        override fun onStartTrackingLeftPointer() { onTrimmerChangeListener?.onStartTrackingLeftPointer() }

        override fun onStopTrackingLeftPointer() {
            // Hides the label when the drag ends; setTrimmerPositionText with non-null text shows
            // it again.
            findViewById<TextView>(R.id.audioTrimmerPositionTextView).visibility = View.GONE
            onTrimmerChangeListener?.onStopTrackingLeftPointer()
        }

        override fun onStartTrackingRightPointer() { onTrimmerChangeListener?.onStartTrackingRightPointer() }

        override fun onStopTrackingRightPointer() {
            findViewById<TextView>(R.id.audioTrimmerPositionTextView).visibility = View.GONE
            onTrimmerChangeListener?.onStopTrackingRightPointer()
        }
    }

    init {
        // Inflating into this makes the layout's children part of this view, which every
        // findViewById below relies on.
        context.layoutInflater.inflate(R.layout.view_media_trimmer_container, this)
        // Must follow inflation, otherwise the trimmer view would not exist yet.
        findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).onTrimmerChangeListener = onTrimmerChangeListenerInternal
    }

    @TrimmerMode
    val mode get() = findViewById<MediaTrimmerView>(R.id.mediaTrimmerView)?.mode ?: 0

    fun setOnTrimmerChangeListener(listener: OnTrimmerChangeListener) {
        onTrimmerChangeListener = listener
    }

    fun setOnTrimmerCursorChangeListener(listener: OnTrimmerCursorChangeListener) {
        findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).onTrimmerCursorChangeListener = listener
    }

    fun setContentData(data: SoundRawData?, totalDurationMs: Long) {
        findViewById<SoundWaveView>(R.id.audioSoundWaveView).setSoundData(data, totalDurationMs, totalDurationMs, 0)
    }

    fun setTrimPointersVisible(visible: Boolean) {
        findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).trimPointersVisible = visible
    }

    fun init(minRangeRatio: Float, progressRange: Range<Float>) {

        // Applies now only if a layout has finished and none is pending; otherwise the values are
        // applied in the next layout callback.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).setMinRangeRatio(minRangeRatio)
            findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).setTrimPositionsRatio(progressRange)

            isInitialized = true
        } else {
            // if view is not laid out yet
            this.addOnLayoutChangeListener(object : OnLayoutChangeListener {

                override fun onLayoutChange(
                        view: View,
                        left: Int, top: Int,
                        right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int,
                        oldRight: Int, oldBottom: Int
                ) {
                    // Removes itself first so the ratios are applied once, not on every later
                    // layout change.
                    view.removeOnLayoutChangeListener(this)
                    findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).setMinRangeRatio(minRangeRatio)
                    findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).setTrimPositionsRatio(progressRange)

                    isInitialized = true
                }
            })
        }
    }

    fun handleTrimmerData(trimmerData: MusicTrimmerData) {
        findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).handleTrimmerData(trimmerData)
    }

    fun setPlayerPositionRatio(positionRatio: Float) {
        // Safe call makes this a no-op when the trimmer is not found.
        findViewById<MediaTrimmerView>(R.id.mediaTrimmerView)?.setPlayerPosition(positionRatio)
    }

    fun getRangePositionsProgress(): Range<Float> = findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).getRangePositionsProgress()

    fun getPlayerPositionProgress(): Float = findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).getPlayerPositionProgress()

    fun setTrimmerPositionText(text: String?) {
        findViewById<TextView>(R.id.audioTrimmerPositionTextView).text = text
        // Null text hides the label; any non-null text, even empty, shows it.
        findViewById<TextView>(R.id.audioTrimmerPositionTextView).visibility = if (text == null) View.GONE else View.VISIBLE
    }

    fun setTrimmerPositionCoordinates(y: Float) {
        // Sets only the vertical position; the horizontal one follows the dragged pointer in
        // changeTrimmerPositionTextCoordinates.
        findViewById<TextView>(R.id.audioTrimmerPositionTextView).y = y
    }

    // Centers the position text over the trim pointer being dragged (1 - left, 2 - right)
    private fun changeTrimmerPositionTextCoordinates(contentRange: Range<Float>) {
        // Any other mode yields null, so the label keeps its current x.
        when(findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).mode) {
            1 -> contentRange.lower
            2 -> contentRange.upper
            else -> null
        }?.let { position ->
            val x = position / 100  * findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).contentAreaWidth +
                    findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).layoutParams.run {
                        // Adds the trimmer's start margin only when its layout params carry
                        // margins; otherwise 0.
                        if (this is MarginLayoutParams) MarginLayoutParamsCompat.getMarginStart(
                                this
                        ) else 0
                    } +
                    findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).contentAreaStart

            // Centers the label on x using integer half-width, e.g. position 25, content width
            // 800, margin 16, content start 24 gives 200 + 16 + 24 = 240; a label 61 wide gives
            // 240 - 30 = 210.
            findViewById<TextView>(R.id.audioTrimmerPositionTextView).x =
                    x - (findViewById<TextView>(R.id.audioTrimmerPositionTextView).width / 2)
        }
    }
}
