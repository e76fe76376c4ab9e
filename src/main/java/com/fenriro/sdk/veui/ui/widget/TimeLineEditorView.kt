/*
 * Wraps a seek bar, a thumbnails strip and an effects strip inflated from one layout, and maps the
 * seek bar's pixel-based progress to a position measured in the same units as the duration. The
 * ratio between the two is set in setDuration once the view has a measured width, so
 * setProgressPosition and user drags only give meaningful values after that. Thumbnail requests
 * from the inner ThumbnailsView are relayed to this view's callback. Effect edits go through
 * TimelineEffectsViewHelper, using the position as a fraction of the duration, and the result is
 * pushed into the effects view's list.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.TimeLineEntryPosition
import com.fenriro.sdk.veui.domain.TimelineEffectsViewHelper
import com.fenriro.sdk.veui.ext.deepCopy
import kotlinx.android.synthetic.main.view_timeline_editor.view.*
import java.util.Stack

class TimeLineEditorView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attr, defStyle) {

    /**
     * Owners of the view should implement this interface in order to be notified about
     * internal events.
     */
    interface ActionCallback {

        val thumbAspect: Float

        fun onLoadThumbs(params: ThumbnailsView.ThumbParams)

        /**
         * Called with the new position as the user moves the timeline.
         */
        fun onProgressChanged(progress: Int)
        fun onUserStartTrackingTimeline()
        fun onUserStopTrackingTimeline()
    }

    var actionCallback: ActionCallback? = null

    private var duration = 0
    private var position = 0
    /**
     * Seek bar pixels per duration unit. For example, width 1000 and duration 20000 give 0.05, so
     * progress 500 maps to position 10000. It stays 0.0 until setDuration has run after layout.
     */
    private var widthToProgressRatio = 0.0
    private var timeEffectViewHelper = TimelineEffectsViewHelper()

    private val progressChangeCallback = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, touchedByUser: Boolean) {
            // Programmatic changes, such as those from setProgressPosition, are ignored, so the
            // owner is only told about user drags.
            if (!touchedByUser) return

            // With no ratio yet, the raw progress is used as the position.
            position = when (widthToProgressRatio) {
                0.0 -> progress
                else -> (progress / widthToProgressRatio).toInt()
            }

            // Callbacks fire only while this view and all its ancestors are visible and attached.
            if (isShown) {
                actionCallback?.onProgressChanged(position)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            if (isShown) {
                actionCallback?.onUserStartTrackingTimeline()
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            if (isShown) {
                actionCallback?.onUserStopTrackingTimeline()
            }
        }
    }

    init {
        // Inflates the children into this FrameLayout; the synthetic imports give access to them
        // by id below.
        context.getLayoutInflater().inflate(R.layout.view_timeline_editor, this)

        // Lets children draw outside their own bounds.
        clipChildren = false

        context.obtainStyledAttributes(attr, R.styleable.TimeLineEditorView).run {
            val thumbDrawableId = getResourceId(
                R.styleable.TimeLineEditorView_timeline_editor_seekbar_thumb,
                R.drawable.ic_editor_thumb
            )
            val thumbColorId = getResourceId(
                R.styleable.TimeLineEditorView_timeline_editor_seekbar_thumb_color,
                android.R.color.white
            )

            timelineThumbNailsView.run {
                updateLayoutParams {
                    height = getDimensionPixelSize(
                        R.styleable.TimeLineEditorView_timelineThumbnailsViewHeight,
                        context.resources.getDimensionPixelSize(R.dimen.timeline_overlay_height)
                    )
                }
            }

            timelineEffectsView.run {
                alpha = getFloat(
                    R.styleable.TimeLineEditorView_timelineEffectsViewAlpha,
                    1.0f
                )
            }

            timelineEffectsView.updateLayoutParams {
                height = getDimensionPixelSize(
                    R.styleable.TimeLineEditorView_timelineEffectsViewHeight,
                    context.resources.getDimensionPixelSize(R.dimen.timeline_overlay_height)
                )
            }

            val cornerRadius = getDimension(R.styleable.TimeLineEditorView_timelineCornerRadius, 0f)
            timelineThumbNailsView.cornerRadius = cornerRadius
            timelineEffectsView.setCornerRadius(cornerRadius)

            val thumbWidth = getDimensionPixelSize(
                R.styleable.TimeLineEditorView_timelineThumbWidth,
                context.resources.getDimensionPixelSize(R.dimen.timeline_editor_thumb_width)
            )
            val thumbHeight = getDimensionPixelSize(
                R.styleable.TimeLineEditorView_timelineThumbHeight,
                context.resources.getDimensionPixelSize(R.dimen.timeline_editor_thumb_height)
            )
            setupSeekbar(thumbDrawableId, thumbWidth, thumbHeight, thumbColorId)

            // The typed array is released only after every attribute above has been read; the
            // callback below does not use it.
            recycle()

            // Thumbnail requests from the inner view are forwarded to the owner. thumbAspect is
            // read on each access, so it falls back to 1.25 while no owner callback is set,
            // including when ThumbnailsView reads it in onSizeChanged.
            timelineThumbNailsView.actionCallback = object : ThumbnailsView.ActionCallback {
                override fun onLoadThumbs(params: ThumbnailsView.ThumbParams) {
                    this@TimeLineEditorView.actionCallback?.onLoadThumbs(params)
                }

                override val thumbAspect: Float
                    get() = actionCallback?.thumbAspect ?: 1.25f
            }
        }
    }

    private fun setupSeekbar(
        thumbDrawable: Int,
        thumbWidth: Int,
        thumbHeight: Int,
        thumbColor: Int,
    ) {
        // editor thumb slider
        timelineSeekBar.apply {
            // The drawable resource must inflate to a GradientDrawable, otherwise this cast throws
            // ClassCastException.
            val newThumb = ContextCompat.getDrawable(this@TimeLineEditorView.context, thumbDrawable) as GradientDrawable
            newThumb.setSize(thumbWidth, thumbHeight)
            newThumb.color =
                ColorStateList.valueOf(ContextCompat.getColor(this@TimeLineEditorView.context, thumbColor))
            thumb = newThumb

            setOnSeekBarChangeListener(progressChangeCallback)
        }

        // Half the thumb width becomes the left and right padding of all three children, so their
        // content shares the same horizontal inset.
        updateInternalPaddings(thumbWidth / 2)
    }

    private fun updateInternalPaddings(newPadding: Int) {
        listOf(
            timelineSeekBar,
            timelineThumbNailsView,
            timelineEffectsView
        ).forEach {
            it.updatePadding(
                left = newPadding,
                right = newPadding
            )
        }
    }

    fun setDuration(newDuration: Int) {
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            // The seek bar's max equals the measured width, giving one progress step per pixel.
            timelineSeekBar.max = measuredWidth
            duration = newDuration
            widthToProgressRatio =
                if (duration == 0) 0.0 else measuredWidth.toDouble() / duration
        } else {
            // Before layout, the update is deferred to the next layout pass; the listener removes
            // itself, so it runs once.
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
                    view.removeOnLayoutChangeListener(this)
                    timelineSeekBar.max = measuredWidth
                    duration = newDuration
                    widthToProgressRatio =
                        if (duration == 0) 0.0 else measuredWidth.toDouble() / duration
                }

            })
        }
    }

    fun setProgressPosition(newPosition: Int) {
        position = newPosition
        // Before setDuration the ratio is 0.0, so the seek bar stays at 0 whatever the position
        // is.
        timelineSeekBar.progress = (position * widthToProgressRatio).toInt()
    }

    fun updateEffect(newPosition: Int) {
        // The position is expressed as a fraction of the duration, for example 5000 of 20000 gives
        // 0.25.
        val offsetPercent = (newPosition * 1f) / duration
        timelineEffectsView.effectsList = timeEffectViewHelper.onTouchMove(
            offsetPercent, timelineEffectsView.effectsList
        )
    }

    fun startEffect(colorInt: Int) {
        // Uses the stored position rather than an argument. The helper is given a deep copy of the
        // current list, not the list the effects view holds.
        val offsetPercent = (position * 1f) / duration
        timelineEffectsView.effectsList = timeEffectViewHelper.onTouchDown(
            offsetPercent, colorInt, timelineEffectsView.effectsList.deepCopy()
        )
    }

    /**
     * Called as finger has been unpressed from timeline.
     */
    fun stopEffect() {
        // Only the helper is notified; the effects view's list is not reassigned here.
        timeEffectViewHelper.onTouchUp(timelineEffectsView.effectsList)
    }

    fun setThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        timelineThumbNailsView.setThumbsMeta(meta)
    }

    fun setThumbs(thumbs: List<Bitmap?>) {
        timelineThumbNailsView.setThumbs(thumbs)

    }

    fun removeLastOverlay() {
        timelineEffectsView.effectsList =
            timeEffectViewHelper.undoLastTimeEffect()
    }

    fun removeAllOverlays() {
        // Both the helper's history and the displayed list are emptied, so an undo afterwards
        // starts from an empty history.
        timeEffectViewHelper.effectsHistoryStack.clear()
        timelineEffectsView.effectsList = ArrayList()
    }

    fun getEffectsHistory(): Stack<ArrayList<TimeLineEntryPosition>> {
        // Returns the helper's own stack, not a copy, so changes made by the caller alter this
        // view's history.
        return timeEffectViewHelper.effectsHistoryStack
    }

    fun setEffectsHistory(history: Stack<ArrayList<TimeLineEntryPosition>>) {
        // The history is replaced first, then the displayed effects are rebuilt from it.
        timeEffectViewHelper.effectsHistoryStack = history
        timelineEffectsView.effectsList = timeEffectViewHelper.restoreTimeEffects()
    }

    fun setTimelineClickable(isClickable: Boolean) {
        // Disabling the seek bar stops user drags, so no tracking or progress callbacks come from
        // touches.
        timelineSeekBar.isEnabled = isClickable
    }
}
