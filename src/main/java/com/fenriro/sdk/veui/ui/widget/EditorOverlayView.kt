/*
 * Hosts the editor's overlay above the player surface and turns taps, seek bar moves and timeline
 * gestures into Callback calls, while the host pushes effects, thumbnails, positions and feature
 * flags back in through setters. One integer, viewState, decides what is shown: applyState writes
 * it and then sets the action views, the colour panel, the effects panel, the undo button, the
 * playback controls and the board's gestures from it, so a new panel has to be handled there. A
 * panel is entered through openEffects and left through done, cancel or reset, each of which
 * switches to the normal state before telling the callback. Thumbnails arrive one at a time in
 * notifyThumbUpdated and collect in a list that a new thumbsMeta clears.
 */
package com.fenriro.sdk.veui.ui.widget

import android.animation.Animator
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.gl.GlViewport
import com.fenriro.sdk.core.ui.CheckableArEffectsAdapter
import com.fenriro.sdk.core.ui.ext.animate
import com.fenriro.sdk.core.ui.ext.animateAlpha
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.databinding.ViewEditorOverlayBinding
import com.fenriro.sdk.veui.domain.TimeLineEntryPosition
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.ui.ActionableEffectsAdapter
import com.fenriro.sdk.veui.ui.EffectsData
import com.fenriro.sdk.veui.ui.Offset
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import com.fenriro.sdk.veui.ui.RecyclerViewLinearOffsetDecoration
import kotlinx.android.synthetic.main.view_editor_actions.view.*
import java.util.Stack

/**
 * The editor's screen over the player surface: the action buttons, the board of object
 * effects, and the panels of colour effects and of press-and-hold visual, mask and time
 * effects with their timeline and playback controls.
 *
 * [viewState] is [STATE_NORMAL] with the action buttons, the effect type id of the open panel
 * ([COLOR_EFFECT_ID], [MASK_EFFECT_ID], [VISUAL_EFFECT_ID], [TIME_EFFECT_ID]) or
 * [STATE_TEXT_EDITOR] while a text or interaction editor covers the screen.
 */
class EditorOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Implemented by the host. Every call into it goes through the nullable callback, so with none
     * set, taps and seeks only change this view.
     */
    interface Callback {
        fun onBack()
        fun onConfirmCancelVisualOrTimeEffects()
        /**
         * Receives the type id of the panel or editor being left. That id is read before the state
         * switches back to normal.
         */
        fun onCancel(effectTypeId: Int)
        /**
         * Receives the id of the panel that was open when done was pressed. The overlay is already
         * back in the normal state when this is called.
         */
        fun onDone(effectTypeId: Int)
        fun onOpenEffects(effectTypeId: Int)
        fun onOpenStickers()
        fun onOpenText()
        fun onOpenCaptions()
        fun onNext()
        fun onEditMusic()
        fun onColorEffectChecked(checkableEffect: CheckableArEffect)
        fun onTimeLinePositionChanged(position: Int)
        fun onStopTrackingTimeline()
        fun onStartTrackingTimeline()
        fun onUndo()
        fun onTogglePlay()
        fun onOpenInteractions()
        fun onOpenBlur()
        fun onTrimVideo()
        fun onLoadThumbs(params: ThumbnailsView.ThumbParams)
        /**
         * Asked each time the timeline reads its thumb aspect. Without a callback, the timeline
         * gets DEFAULT_THUMB_ASPECT instead.
         */
        fun getThumbAspect(): Float
        /**
         * Gets the seek bar progress divided by LUT_INTENSITY_MAX, so the value runs from 0 to 1.
         * It is called only for moves made by the user.
         */
        fun onLutIntensityChanged(value: Float)
        fun getVideoSize(): Size
    }

    /**
     * Inflated into this layout as the object is built, so every bound view exists before the init
     * block runs.
     */
    private val binding = ViewEditorOverlayBinding.inflate(LayoutInflater.from(context), this)

    var callback: Callback? = null

    /**
     * Only applyState writes it. The effect ids double as state values, so the state of an open
     * panel equals the id passed to onOpenEffects, onDone and onCancel.
     */
    var viewState: Int = STATE_NORMAL
        private set

    val isNormalState: Boolean
        get() = viewState == STATE_NORMAL
    val isColorState: Boolean
        get() = viewState == COLOR_EFFECT_ID
    val isTextEditorState: Boolean
        get() = viewState == STATE_TEXT_EDITOR
    /**
     * Includes mask effects but not colour effects. Only these three panels get the timeline list,
     * the undo button and the play icon.
     */
    val isVisualOrTimeEffectsState: Boolean
        get() = viewState == MASK_EFFECT_ID || viewState == VISUAL_EFFECT_ID || viewState == TIME_EFFECT_ID

    /**
     * True from the start to the end of a fade started by showActions, and set nowhere else.
     */
    var isAnimationInProgress = false
        private set

    val surfaceHolder: SurfaceHolder
        get() = binding.editorSurfaceView.holder

    /**
     * The overlays recorded on the effects timeline, one list a step.
     */
    val videoEffectsHistory: Stack<ArrayList<TimeLineEntryPosition>>
        get() = binding.editorTimeLineView.getEffectsHistory()

    /**
     * The views of the normal state, hidden while a panel, an editor or a board gesture is on.
     */
    internal val actionViews: List<View>
        get() = listOf(binding.editorActionsView, binding.editorBackView, binding.editorTrimBtn)

    /**
     * Holds the list of the mask, visual or time panel. applyState empties it whenever the new
     * state is not one of those panels.
     */
    private val effectsAdapter = ActionableEffectsAdapter()
    private val colorEffectsAdapter = CheckableArEffectsAdapter(R.layout.item_editor_lut)
    /**
     * Filled by index in notifyThumbUpdated. A new thumbsMeta clears it, so the next collection
     * starts from an empty strip.
     */
    private val thumbs = ArrayList<Bitmap?>()
    /**
     * The fade that is running, if any. It is cancelled before a new fade starts, so two fades
     * never drive the same views.
     */
    private var actionsAnimator: Animator? = null
    /**
     * Null until the config viewer is first shown. After that it is kept and reused.
     */
    private var configViewerParentView: View? = null

    var actionEffectCallback: ActionableViewCallback?
        get() = effectsAdapter.effectCallback
        set(value) {
            effectsAdapter.effectCallback = value
        }

    var boardCallback: BoardView.OnActionCallback?
        get() = binding.editorBoardView.onActionCallback
        set(value) {
            binding.editorBoardView.onActionCallback = value
        }

    var closeButtonState: EditorCloseButtonState = EditorCloseButtonState.NORMAL
        set(value) {
            field = value
            binding.editorBackView.setImageResource(
                when (value) {
                    EditorCloseButtonState.NORMAL -> R.drawable.ic_editor_back
                    EditorCloseButtonState.DRAFTS -> R.drawable.ic_editor_close_drafts
                }
            )
        }

    /**
     * Setting null still clears the collected thumbs but leaves the timeline's meta as it was.
     */
    var thumbsMeta: ThumbCollectorThread.ResultVideoThumbsMeta? = null
        set(value) {
            field = value
            thumbs.clear()
            value?.let { binding.editorTimeLineView.setThumbsMeta(it) }
        }

    /**
     * The editor's settings as text, shown by the config viewer.
     */
    var config: String? = null
        set(value) {
            field = value
            // Before the viewer is first shown there is no view to update; showConfigViewer copies
            // the value when it opens.
            configViewerParentView?.findViewById<TextView>(R.id.editorConfigViewerText)?.text = value
        }

    var supportsConfigView = false
        set(value) {
            field = value
            binding.editorActionsView.setSupportsConfigView(value)
        }
    var supportsTimeEffects = false
        set(value) {
            field = value
            binding.editorActionsView.setSupportsTimeEffects(value)
        }
    var supportsVisualEffects = false
        set(value) {
            field = value
            binding.editorActionsView.setSupportsVisualEffects(value)
        }
    var supportsMaskEffects = false
        set(value) {
            field = value
            binding.editorActionsView.setSupportsMaskEffects(value)
        }
    var supportsMusicMixer = false
        set(value) {
            field = value
            binding.editorActionsView.setSupportsMusicMixer(value)
        }
    var supportsCaptions = false
        set(value) {
            field = value
            binding.editorActionsView.setSupportsCaptions(value)
        }
    var supportsColorEffects = false
        set(value) {
            field = value
            binding.editorActionsView.setSupportsColorEffects(value)
        }
    var supportsTextOnVideo = false
        set(value) {
            field = value
            binding.editorActionsView.setSupportsTextOnVideo(value)
        }
    var supportsInteractions = false
        set(value) {
            field = value
            binding.editorActionsView.setSupportsInteractions(value)
        }
    var supportsStickersInteractions = false
        set(value) {
            field = value
            binding.editorActionsView.setSupportsStickers(value)
        }
    var supportsBlurEffects = false
        set(value) {
            field = value
            binding.editorActionsView.setSupportsBlurEffects(value)
        }

    var colorEffectsApplied = false
        set(value) {
            field = value
            binding.editorActionsView.setColorEffectsApplied(value)
        }
    var visualEffectsApplied = false
        set(value) {
            field = value
            binding.editorActionsView.setVisualEffectsApplied(value)
        }
    var maskEffectsApplied = false
        set(value) {
            field = value
            binding.editorActionsView.setMaskEffectsApplied(value)
        }
    var timeEffectsApplied = false
        set(value) {
            field = value
            binding.editorActionsView.setTimeEffectsApplied(value)
        }
    var musicApplied = false
        set(value) {
            field = value
            binding.editorActionsView.setMusicApplied(value)
        }
    var textApplied = false
        set(value) {
            field = value
            binding.editorActionsView.setTextApplied(value)
        }
    var captionsApplied = false
        set(value) {
            field = value
            binding.editorActionsView.setCaptionsApplied(value)
        }
    var stickerApplied = false
        set(value) {
            field = value
            binding.editorActionsView.setStickerApplied(value)
        }
    var interactionEffectApplied = false
        set(value) {
            field = value
            binding.editorActionsView.setInteractionEffectApplied(value)
        }
    var blurApplied = false
        set(value) {
            field = value
            binding.editorActionsView.setBlurEffectsApplied(value)
        }

    init {
        // All feature buttons start hidden until the editor tells what it supports.
        with(binding.editorActionsView) {
            setSupportsConfigView(false)
            setSupportsTimeEffects(false)
            setSupportsVisualEffects(false)
            setSupportsMaskEffects(false)
            setSupportsMusicMixer(false)
            setSupportsCaptions(false)
            setSupportsColorEffects(false)
            setSupportsTextOnVideo(false)
            setSupportsInteractions(false)
            setSupportsStickers(false)
            setSupportsBlurEffects(false)
        }
        initActions()
        initEffectPanels()
        // Runs after all listeners are wired, so the normal state's visibility is applied to the
        // freshly inflated views.
        applyState(STATE_NORMAL)
    }

    /**
     * The four panel buttons go through openEffects, so the state changes before the host hears of
     * it. The other buttons only call the host and leave viewState as it is.
     */
    private fun initActions() {
        binding.editorBackView.setOneFirePerIntervalClickListener { callback?.onBack() }
        binding.editorTrimBtn.setOneFirePerIntervalClickListener { callback?.onTrimVideo() }
        with(binding.editorActionsView) {
            editorLutsEffectsBtn.setOneFirePerIntervalClickListener { openEffects(COLOR_EFFECT_ID) }
            editorMaskEffectsBtn.setOneFirePerIntervalClickListener { openEffects(MASK_EFFECT_ID) }
            editorVisualEffectsBtn.setOneFirePerIntervalClickListener { openEffects(VISUAL_EFFECT_ID) }
            editorTimeEffectsBtn.setOneFirePerIntervalClickListener { openEffects(TIME_EFFECT_ID) }
            editorMusicBtn.setOneFirePerIntervalClickListener { callback?.onEditMusic() }
            editorTextBtn.setOneFirePerIntervalClickListener { callback?.onOpenText() }
            editorStickersBtn.setOneFirePerIntervalClickListener { callback?.onOpenStickers() }
            editorCaptionsBtn.setOneFirePerIntervalClickListener { callback?.onOpenCaptions() }
            editorInteractionsBtn.setOneFirePerIntervalClickListener { callback?.onOpenInteractions() }
            editorBlurEffectsBtn.setOneFirePerIntervalClickListener { callback?.onOpenBlur() }
            findViewById<TextView>(R.id.editorNextButton).setOneFirePerIntervalClickListener { callback?.onNext() }
            editorViewConfigBtn.setOneFirePerIntervalClickListener { showConfigViewer() }
        }
    }

    private fun initEffectPanels() {
        // Both horizontal lists get the same spacing, taken from editor_effect_item_offset.
        val itemOffset = resources.getDimensionPixelSize(R.dimen.editor_effect_item_offset)
        binding.editorVisualAndTimeEffectsRv.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = effectsAdapter
            addItemDecoration(RecyclerViewLinearOffsetDecoration(Offset(itemOffset, 0, itemOffset, 0)))
        }
        binding.editorColorEffectsRv.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = colorEffectsAdapter
            addItemDecoration(RecyclerViewLinearOffsetDecoration(Offset(itemOffset, 0, itemOffset, 0)))
        }
        // Starting and cancelling a download are ignored here. Only a selection reaches the host.
        colorEffectsAdapter.actionCallback = object : CheckableArEffectsAdapter.ActionCallback {
            override fun onStartDownloading(checkableEffect: CheckableArEffect, position: Int) = Unit

            override fun onCancelDownloading(checkableEffect: CheckableArEffect) = Unit

            override fun onEffectSelected(checkableEffect: CheckableArEffect) {
                callback?.onColorEffectChecked(checkableEffect)
            }
        }

        binding.editorEffectsPlaybackView.callback = object : PlaybackControllerView.Callback {
            override fun switchPlayback() {
                callback?.onTogglePlay()
            }

            // The colour panel, and any state other than mask, visual or time, is reset at once
            // without asking.
            override fun cancel() {
                if (isVisualOrTimeEffectsState) {
                    // Asks first; the editor resets the overlay once the user agrees.
                    callback?.onConfirmCancelVisualOrTimeEffects()
                } else {
                    reset()
                }
            }

            override fun done() {
                // Read before applyState overwrites it. For example, done in the visual panel
                // calls onDone(2001) after the state is already 100.
                val effectTypeId = viewState
                applyState(STATE_NORMAL)
                callback?.onDone(effectTypeId)
            }
        }

        // The overlay is dropped from the timeline here first, and only then is the host told.
        binding.editorEffectUndoBtn.setOneFirePerIntervalClickListener {
            binding.editorTimeLineView.removeLastOverlay()
            callback?.onUndo()
        }

        binding.editorTimeLineView.actionCallback = object : TimeLineEditorView.ActionCallback {
            override val thumbAspect: Float
                get() = callback?.getThumbAspect() ?: DEFAULT_THUMB_ASPECT

            override fun onLoadThumbs(params: ThumbnailsView.ThumbParams) {
                callback?.onLoadThumbs(params)
            }

            override fun onProgressChanged(progress: Int) {
                callback?.onTimeLinePositionChanged(progress)
            }

            override fun onUserStartTrackingTimeline() {
                callback?.onStartTrackingTimeline()
            }

            override fun onUserStopTrackingTimeline() {
                callback?.onStopTrackingTimeline()
            }
        }

        // The bar starts full, at 100 with the label "100".
        binding.lutIntensitySeekBar.max = LUT_INTENSITY_MAX
        binding.lutIntensitySeekBar.progress = LUT_INTENSITY_MAX
        binding.lutIntensityValue.text = LUT_INTENSITY_MAX.toString()
        binding.lutIntensitySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The label follows every change, including changes made from code. The host hears
                // only of user moves, so setting progress from code is not echoed back.
                binding.lutIntensityValue.text = progress.toString()
                if (fromUser) {
                    // For example, progress 40 sends 0.4.
                    callback?.onLutIntensityChanged(progress.toFloat() / LUT_INTENSITY_MAX)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
    }

    /**
     * The state is set first, so the panel is visible and isColorState is already true when the
     * host answers with setEffects or setColorEffects.
     */
    private fun openEffects(effectTypeId: Int) {
        applyState(effectTypeId)
        callback?.onOpenEffects(effectTypeId)
    }

    /**
     * Leaves the open panel or editor and discards what it did (the editor is told through
     * [Callback.onCancel]), back to the normal state.
     */
    fun reset() {
        // Read before the switch to normal. Resetting from STATE_TEXT_EDITOR calls onCancel(200),
        // while resetting in the normal state calls nothing.
        val effectTypeId = viewState
        applyState(STATE_NORMAL)
        if (effectTypeId != STATE_NORMAL) {
            callback?.onCancel(effectTypeId)
        }
    }

    fun onShowTextEditor() {
        // No panel belongs to this state, so applyState only hides the action views and turns off
        // board gestures.
        applyState(STATE_TEXT_EDITOR)
    }

    /**
     * While an object effect is dragged on the board ([show] true), the action views fade out.
     */
    fun onShowBoard(show: Boolean) {
        // In every other state the action views are already invisible, and a fade in would bring
        // them back over the panel.
        if (isNormalState) {
            showActions(!show)
        }
    }

    fun showBoard(show: Boolean) {
        binding.editorBoardView.isVisible = show
    }

    fun allowBoardGestures(allow: Boolean) {
        binding.editorBoardView.isGesturesEnabled = allow
    }

    fun setObjectEffects(effects: Set<ObjectEffect>) {
        binding.editorBoardView.setEffects(effects)
    }

    fun setScreenViewport(viewport: GlViewport) {
        binding.editorBoardView.screenViewport = viewport
    }

    fun setImageLoader(imageLoader: ImageLoader) {
        binding.editorBoardView.setImageLoader(imageLoader)
        binding.editorWaitDialog.setImageLoader(imageLoader)
        effectsAdapter.imageLoader = imageLoader
        colorEffectsAdapter.imageLoader = imageLoader
    }

    /**
     * Shows or hides everything but the player and the board, as while the video is exported.
     */
    fun showEditorOptions(show: Boolean) {
        if (show) {
            // Re-applying the current state restores exactly the views that state shows. The undo
            // button still stays hidden until showUndo is called.
            applyState(viewState)
        } else {
            // viewState is left as it is, so showing again returns to the same panel.
            actionViews.forEach { it.visibility = View.INVISIBLE }
            binding.editorColorEffectsParentView.isVisible = false
            binding.editorVisualAndTimeEffectsParentView.isVisible = false
            binding.lutIntensityContainer.isVisible = false
            binding.editorEffectsPlaybackView.isVisible = false
        }
    }

    fun setColorEffects(effects: List<CheckableArEffect>) {
        colorEffectsAdapter.submitList(effects)
        // Uses the same test as applyState. The intensity slider appears only in the colour panel
        // and only while a checked effect has a non-empty uri.
        binding.lutIntensityContainer.isVisible =
            isColorState && effects.any { it.checked && it.arEffect.uri.isNotEmpty() }
    }

    fun setEffects(effectsData: EffectsData) {
        // The scroll runs in the commit callback, after the diff has been applied, so it targets
        // the new list.
        effectsAdapter.submitList(effectsData.effects) {
            if (effectsData.scrollToFirst) {
                binding.editorVisualAndTimeEffectsRv.scrollToPosition(0)
            }
        }
    }

    fun changePlayState(isPlaying: Boolean) {
        binding.editorEffectsPlaybackView.play(isPlaying)
    }

    fun notifyThumbUpdated(bitmap: Bitmap?, index: Int) {
        // With 3 thumbs held, index 1 replaces one, index 3 appends, and index 5 is dropped, so
        // the list never has gaps.
        when {
            index < thumbs.size -> thumbs[index] = bitmap
            index == thumbs.size -> thumbs.add(bitmap)
            else -> return
        }
        // A copy is handed over, so later changes to thumbs do not alter the list the timeline
        // holds.
        binding.editorTimeLineView.setThumbs(thumbs.toList())
    }

    fun setProgressPosition(positionMs: Int) {
        binding.editorTimeLineView.setProgressPosition(positionMs)
        // The board gets the same position as a Long, so object effects follow the playhead.
        binding.editorBoardView.setPosition(positionMs.toLong())
    }

    fun setDuration(durationMs: Int) {
        binding.editorTimeLineView.setDuration(durationMs)
    }

    fun startEffect(colorInt: Int) {
        binding.editorTimeLineView.startEffect(colorInt)
    }

    fun updateEffect(positionMs: Int) {
        binding.editorTimeLineView.updateEffect(positionMs)
    }

    fun stopEffect() {
        binding.editorTimeLineView.stopEffect()
    }

    fun removeLastOverlay() {
        binding.editorTimeLineView.removeLastOverlay()
    }

    fun setEffectsHistory(history: Stack<ArrayList<TimeLineEntryPosition>>) {
        binding.editorTimeLineView.setEffectsHistory(history)
    }

    /**
     * While an effect is recorded, the timeline, the undo and the cancel and done buttons wait.
     */
    fun setEffectApplying(isApplying: Boolean) {
        binding.editorTimeLineView.setTimelineClickable(!isApplying)
        binding.editorEffectUndoBtn.isEnabled = !isApplying
        binding.editorEffectsPlaybackView.showEditIcons(!isApplying)
    }

    fun showUndo(show: Boolean) {
        // Outside the mask, visual and time panels, a true still leaves the button hidden.
        binding.editorEffectUndoBtn.isVisible = show && isVisualOrTimeEffectsState
    }

    fun showWaitDialog(isShow: Boolean, type: EditorWaitDialogState) {
        with(binding.editorWaitDialog) {
            // The text is set even when the dialog is being hidden.
            setText(
                when (type) {
                    EditorWaitDialogState.SAVING -> R.string.editor_wait_saving
                    EditorWaitDialogState.LOADING -> R.string.editor_wait_loading
                }
            )
            isVisible = isShow
        }
    }

    private fun applyState(state: Int) {
        viewState = state
        // Read after viewState is assigned, because it derives from it.
        val isEffectsPanel = isVisualOrTimeEffectsState
        actionViews.forEach { it.visibility = if (isNormalState) View.VISIBLE else View.INVISIBLE }
        binding.editorColorEffectsParentView.isVisible = isColorState
        binding.lutIntensityContainer.isVisible = isColorState &&
                colorEffectsAdapter.currentList.any { it.checked && it.arEffect.uri.isNotEmpty() }
        binding.editorVisualAndTimeEffectsParentView.isVisible = isEffectsPanel
        binding.editorEffectUndoBtn.isVisible = false
        // The colour panel gets the playback controls without the play icon; only the effect
        // panels get it.
        binding.editorEffectsPlaybackView.isVisible = isEffectsPanel || isColorState
        binding.editorEffectsPlaybackView.showPlayIcon(isEffectsPanel)
        // Object effects on the board can be moved only in the normal state.
        binding.editorBoardView.isGesturesEnabled = isNormalState
        if (!isEffectsPanel) {
            effectsAdapter.clear()
        }
    }

    private fun showActions(show: Boolean) {
        // The previous fade is cancelled, so its end handler runs now and cannot hide the views
        // after this fade has begun.
        actionsAnimator?.cancel()
        // Both views are made visible at the start of a fade in, and made invisible only at the
        // end of a fade out, so the alpha change is seen in both directions.
        actionsAnimator = animate(
            *actionViews.map { it.animateAlpha(if (show) 1f else 0f) }.toTypedArray(),
            duration = ACTIONS_ANIMATION_DURATION_MS,
            onStart = {
                isAnimationInProgress = true
                EditorOverlayViewRevealActions(show, this).invoke()
            },
            onEnd = {
                isAnimationInProgress = false
                EditorOverlayViewHideActions(show, this).invoke()
            }
        )
    }

    private fun showConfigViewer() {
        // The first call inflates the viewer, adds it to this layout and wires its close button.
        // Closing only hides it, so later calls reuse the same view.
        val viewer = configViewerParentView ?: LayoutInflater.from(context)
            .inflate(R.layout.view_editor_config_viewer, this, false)
            .also { viewer ->
                addView(viewer)
                viewer.findViewById<AppCompatImageView>(R.id.editorConfigViewerCloseView)
                    .setOneFirePerIntervalClickListener { viewer.isVisible = false }
                configViewerParentView = viewer
            }
        // The text is refreshed on every show, in case config changed while the viewer was hidden.
        viewer.findViewById<TextView>(R.id.editorConfigViewerText).text = config
        viewer.isVisible = true
    }

    companion object {
        /**
         * The state values must stay distinct from the effect ids, because all of them share
         * viewState.
         */
        const val STATE_NORMAL = 100
        const val STATE_TEXT_EDITOR = 200
        const val COLOR_EFFECT_ID = 1000
        const val MASK_EFFECT_ID = 1001
        const val VISUAL_EFFECT_ID = 2001
        const val TIME_EFFECT_ID = 2002

        /**
         * The seek bar's range is 0 to 100, which onLutIntensityChanged maps to 0 to 1.
         */
        private const val LUT_INTENSITY_MAX = 100
        private const val ACTIONS_ANIMATION_DURATION_MS = 250L
        private const val DEFAULT_THUMB_ASPECT = 1.25f
    }
}
