/*
 * Drives the video editor screen by wiring the overlay widget and its board to a view model shared
 * with the host activity, and by routing navigation to a host callback. User gestures reach the
 * view model through three callback objects: effect presses, overlay buttons and board touches on
 * placed objects. The view model's results come back through LiveData observers and two coroutine
 * collectors that push state into the overlay. Host-driven events (export start and stop, text and
 * sticker editor results, back presses) also go through this class, which pauses, releases and
 * reopens playback on the overlay's surface holder.
 */
package com.fenriro.sdk.veui.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.fenriro.sdk.arcloud.data.source.EffectNotFoundException
import com.fenriro.sdk.arcloud.data.source.EffectsServerException
import com.fenriro.sdk.arcloud.data.source.MaskNotFoundException
import com.fenriro.sdk.arcloud.data.source.NotEnoughDiskSpaceException
import com.fenriro.sdk.arcloud.ext.UnpackFileException
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.domain.AlertType
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.core.effects.SpeedEffectDrawable
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.core.ext.isNetworkUnavailableError
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.showSnackbar
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.captions.CaptionProcessingValidationType
import com.fenriro.sdk.veui.data.captions.CaptionsProcessor
import com.fenriro.sdk.veui.domain.EditorAlertType
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.StickerEffectCreationParams
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.OnExportHandler
import com.fenriro.sdk.veui.ui.OnStickerEffectChangeHandler
import com.fenriro.sdk.veui.ui.OnTextEffectChangeHandler
import com.fenriro.sdk.veui.ui.PlayState
import com.fenriro.sdk.veui.ui.widget.ActionableViewCallback
import com.fenriro.sdk.veui.ui.widget.BoardView
import com.fenriro.sdk.veui.ui.widget.EditorCloseButtonState
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView
import com.fenriro.sdk.veui.ui.widget.EditorWaitDialogState
import com.fenriro.sdk.veui.ui.widget.ThumbnailsView
import kotlin.LazyThreadSafetyMode.NONE
import kotlin.reflect.KClass
import kotlinx.android.synthetic.main.fragment_editor.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import java.lang.ref.WeakReference

/**
 * Besides the editor's own lifecycle, it implements the export, text-editor and sticker-editor
 * handler interfaces, so other screens can report back into the editor through it.
 */
class EditorFragment : SdkBaseFragment(), OnExportHandler,
    OnTextEffectChangeHandler, OnStickerEffectChangeHandler {

    /**
     * Navigation contract that the parent fragment or the host context must implement. onAttach
     * resolves it, and the actions below call it whenever the editor hands control elsewhere.
     */
    interface OnActionCallback {
        // Back to previous screen
        fun onEditorBack()

        // Handle music in chosen video
        fun onEditorHandleMusic(videoRanges: VideoRangeList)

        /**
         * Called once the view model finishes its next step. The flag and the nullable draft come
         * straight from the viewModel.onNext result lambda.
         */
        fun onEditorNext(skipExport: Boolean, savedDraft: Draft?)

        /**
         * Reached only after the user confirms the ADJUST_CLIPS dialog, with the view model's
         * current track data and aspect settings.
         */
        fun onEditorOpenTrimmer(
            videoRanges: VideoRangeList,
            trackData: TrackData?,
            aspectSettings: AspectSettings?,
        )

        /**
         * With a null effect the blur screen is opened for a new blur; the board's click handler
         * passes the tapped BlurEffect to edit it.
         */
        fun onEditorOpenBlur(
            videoRanges: VideoRangeList,
            effect: ObjectEffect.BlurEffect? = null
        )

        /**
         * Opened when an interaction object placed on the board is tapped.
         */
        fun onEditorOpenInteractionOnVideo(effect: ObjectEffect.InteractionEffect)

        /**
         * Opened from the overlay's interactions button, after effects are saved.
         */
        fun onEditorOpenInteractions()

        /**
         * Fired when the view model reports that an interaction was just added to the video.
         */
        fun onEditorAddInteractionOnVideo()
    }

    /**
     * Set in onAttach and cleared in onDetach, so each use goes through a safe call and does
     * nothing while detached.
     */
    private var actionCallback: OnActionCallback? = null

    /**
     * Layout inflated by the base fragment. The synthetic view accessors such as editorOverlayView
     * resolve against it.
     */
    override val layoutId = R.layout.fragment_editor

    /**
     * Koin's sharedViewModel scopes the instance to the activity, so other screens in the same
     * activity see the same editor state.
     */
    private val viewModel: EditorViewModel by sharedViewModel()

    // Kept so onStop can remove the observers that onStart adds to these mediators.
    private val appliedEffectsState by lazy(NONE) { viewModel.appliedEffectsStateData.nonNull() }
    /**
     * Same reason as the field above: the lazy keeps one mediator instance, so the observer
     * removed in onStop is the one added in onStart.
     */
    private val objectsEffects by lazy(NONE) { viewModel.objectsEffectsData.nonNull() }

    /**
     * Read lazily, so the arguments are touched only on first use. The fragment must therefore be
     * created through newInstance or given a bundle with this key.
     */
    private val args by lazy(NONE) {
        // A missing or absent parcelable fails fast with IllegalArgumentException instead of
        // letting the editor run without video ranges.
        requireArguments().getParcelable<EditorArgs>(EXTRA_EDITOR_ARGS)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * Reused by captions validation, music, blur, trimmer, next and object actions, so all of them
     * see the same ranges the editor opened with.
     */
    private val videoRanges: VideoRangeList by lazy(mode = NONE) { args.videoRanges }
    /**
     * Forwarded to viewModel.onNext to decide whether drafts are saved on the next step.
     */
    private val saveDrafts: Boolean by lazy(mode = NONE) { args.saveDrafts }

    /**
     * True while the view model reports an effect id being applied. The editorApplyingEffect
     * observer is its only writer, and it is read by stop, progress and player-error handling.
     */
    private var isEffectApplying = false

    /**
     * The loader is built with the activity's base context as a Koin parameter and handed to the
     * overlay in initOverlay.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(requireActivity().baseContext) }

    /**
     * Decides per video range list whether captions can be processed; see onOpenCaptions.
     */
    private val captionsProcessor: CaptionsProcessor by inject()

    /**
     * Handles press-and-hold effects. The press starts an effect drawable, the release stops
     * applying it, and a download is delegated to the view model.
     */
    private val effectCallback = object : ActionableViewCallback {

        // The type id chooses the drawable builder: 1001 mask, 2001 visual, 2002 time. Any other
        // id, including 1000, yields null, and nothing is started.
        override fun onStartEffect(effect: Effect) {
            // The view model can refuse the start, for example when it is not ready; in that case
            // no overlay colour is shown and no drawable is built.
            if (!viewModel.prepareStartEffect()) {
                return
            }
            (when (effect.typeId) {
                // Note: Don't apply color effects for video editor
                1001 -> startMaskEffect(effect)
                2001 -> startVisualEffect(effect)
                2002 -> startTimeEffect(effect)
                else -> null
            })?.let {
                // Runs only when a drawable of the expected type was produced. A null provider or
                // a drawable of the wrong type ends here silently.
                viewModel.startApplyingEffect(it)
            }
        }

        override fun onStopEffect(effect: Effect) {
            // Stop is sent only if the view model has confirmed an application; a release after a
            // refused start therefore reaches nothing.
            if(isEffectApplying) {
                viewModel.stopApplyingEffect()
            }
        }

        override fun onDownloadEffect(effect: Effect) {
            viewModel.downloadEffect(effect)
        }
    }

    /**
     * Receives the overlay's buttons, timeline and confirmation callbacks and maps each to view
     * model calls or host navigation.
     */
    private val overlayViewCallback = object : EditorOverlayView.Callback {
        override fun onBack() {
            actionCallback?.onEditorBack()
        }

        // Asks for confirmation only when visual or time changes exist. With none, the overlay is
        // just reset, and no effects are cancelled.
        override fun onConfirmCancelVisualOrTimeEffects() {
            // The dialog's positive block cancels the applied effects before resetting the
            // overlay, so the overlay never shows a state the model has already dropped.
            if (viewModel.containsVisualOrTimeEffectChanges()) {
                showConfirmationDialogInternal(
                    EditorAlertType.RESET_EFFECTS,
                    positiveBlock = {
                        viewModel.cancelAppliedEffects()
                        editorOverlayView.reset()
                    }
                )
            } else {
                editorOverlayView.reset()
            }
        }

        // Cancelling a colour panel reapplies viewModel.lastColorEffect: it is passed as
        // unchecked, and handleCheckedColorEffect puts an unchecked effect as the LUT. Mask,
        // visual and time ids cancel the applied effects instead.
        override fun onCancel(effectTypeId: Int) {
            when (effectTypeId) {
                // color effects
                1000 -> {
                    handleCheckedColorEffect(
                        CheckableArEffect(
                            viewModel.lastColorEffect,
                            checked = false,
                            uncheckable = false
                        )
                    )
                }

                // mask, visual and time effects
                1001,
                2001,
                2002 -> {
                    viewModel.cancelAppliedEffects()
                }
            }

            // Playback restarts for every id, including ids outside both branches.
            viewModel.restartVideo()
        }

        // Confirms an effect panel. For the four known ids the overlay's history is handed to the
        // view model; other ids skip that step.
        override fun onDone(effectTypeId: Int) {
            when (effectTypeId) {
                1000,
                1001,
                2001,
                2002 -> {
                    viewModel.handleAppliedEffects(effectTypeId, editorOverlayView.videoEffectsHistory)
                }

                else -> { /* do nothing */ }
            }

            // Saving and restarting happen whatever the id, so even an unknown panel leaves saved
            // state and a fresh playback.
            viewModel.saveEffects()
            viewModel.restartVideo()
        }

        override fun onOpenEffects(effectTypeId: Int) {
            viewModel.prepareEditorEffects(effectTypeId)
        }

        override fun onOpenStickers() {
            viewModel.saveEffects()
            handleObjectEffectAction(ObjectEffect.StickerEffect::class)
        }

        override fun onOpenText() {
            viewModel.saveEffects()
            handleObjectEffectAction(ObjectEffect.TextEffect::class)
        }

        // Saves first so that the current effects are stored before the captions editor opens.
        override fun onOpenCaptions() {
            viewModel.saveEffects()

            // The validation uses the full range list. NOT_AVAILABLE is answered with a message
            // about multiple videos.
            val processingValidationType =
                captionsProcessor.getCaptionsProcessingValidationType(videoRanges.data)

            when (processingValidationType) {
                // Both AVAILABLE and NO_SPEECH open the text editor in captions mode; any other
                // validation result does nothing.
                CaptionProcessingValidationType.AVAILABLE,
                CaptionProcessingValidationType.NO_SPEECH -> {
                    handleObjectEffectAction(
                        effectType = ObjectEffect.TextEffect::class,
                        isCaptions = true
                    )
                }

                // Shows a snackbar on the parent frame instead of opening the editor.
                CaptionProcessingValidationType.NOT_AVAILABLE -> {
                    val view = requireView().findViewById<FrameLayout>(R.id.editorParentView)
                    val message = getString(R.string.captions_not_available_for_multiple_videos)
                    view.showSnackbar(message)
                }

                else -> { /* do nothing */ }
            }
        }

        // The view model decides whether export is skipped and which draft, if any, was saved,
        // then reports through the lambda to the host.
        override fun onNext() {
            viewModel.onNext(videoRanges, saveDrafts) { skipExport, savedDraft ->
                actionCallback?.onEditorNext(skipExport, savedDraft)
            }
        }

        override fun onEditMusic() {
            viewModel.saveEffects()
            actionCallback?.onEditorHandleMusic(videoRanges)
        }

        // Overlay colour toggles go through the same LUT logic as cancellation.
        override fun onColorEffectChecked(checkableEffect: CheckableArEffect) {
            handleCheckedColorEffect(checkableEffect)
        }

        override fun onTimeLinePositionChanged(position: Int) {
            viewModel.userSeeksTo(position)
        }

        override fun onStopTrackingTimeline() {
            viewModel.userStoppedTrackingTimeline()
        }

        override fun onStartTrackingTimeline() {
            viewModel.userStartedTrackingTimeline()
        }

        override fun onUndo() {
            viewModel.undoLastEffect()
        }

        override fun onTogglePlay() {
            viewModel.togglePlay()
        }

        override fun onOpenInteractions() {
            viewModel.saveEffects()
            actionCallback?.onEditorOpenInteractions()
        }

        override fun onOpenBlur() {
            viewModel.saveEffects()
            actionCallback?.onEditorOpenBlur(videoRanges)
        }

        // The trimmer opens only on the dialog's positive action; a negative answer leaves the
        // editor unchanged.
        override fun onTrimVideo() {
            showConfirmationDialogInternal(
                EditorAlertType.ADJUST_CLIPS,
                positiveBlock = {
                    actionCallback?.onEditorOpenTrimmer(
                        videoRanges,
                        viewModel.trackData,
                        viewModel.aspectSettings
                    )
                }
            )
        }

        // Thumbnail loading is requested for all the editor's video ranges. The bitmaps come back
        // through the thumbnailsBitmapData flow collected in observeData.
        override fun onLoadThumbs(params: ThumbnailsView.ThumbParams) {
            viewModel.loadThumbs(params, videoRanges.data)
        }

        // The overlay gets the thumbnail aspect and the video size from the view model each time
        // it asks, not a cached copy.
        override fun getThumbAspect(): Float {
            return viewModel.thumbAspect
        }

        override fun onLutIntensityChanged(value: Float) {
            viewModel.setLutIntensity(value)
        }

        override fun getVideoSize(): Size = viewModel.preferredVideoSize
    }

    /**
     * Handles touches on object effects (text, stickers, interactions, blur) drawn on the board
     * view.
     */
    private val boardActionCallback = object : BoardView.OnActionCallback {

        // When the feature provider requires it, a drag pauses the video here and onEndAction
        // resumes it, both under the same flag.
        override fun onStartAction(effect: ObjectEffect) {
            editorOverlayView.onShowBoard(true)
            if (viewModel.objectEffectEditorFeatureProvider.requirePauseOnObjectEffectEditing) {
                viewModel.pauseVideo()
            }
            viewModel.selectEffect(effect)
        }

        // Coordinates are sent to the view model only when the gesture ends; onMove ignores
        // intermediate positions.
        override fun onEndAction(
            effect: ObjectEffect,
            coordinatesParams: ObjectEffectCoordinatesParams
        ) {
            editorOverlayView.onShowBoard(false)
            // serializeChanges true asks the view model to serialise the finished move.
            viewModel.endUpdateObjectEffectCoordinates(
                effect = effect,
                coordinatesParams = coordinatesParams,
                serializeChanges = true
            )
            if (viewModel.objectEffectEditorFeatureProvider.requirePauseOnObjectEffectEditing) {
                viewModel.playVideo()
            }
        }

        override fun onMove(
            effect: ObjectEffect,
            coordinatesParams: ObjectEffectCoordinatesParams
        ) {
            // do nothing
        }

        // Effects are saved first, then the tap is routed by the effect's type. Text and
        // interaction effects also switch the overlay to the text editor state before the action.
        override fun onClick(effect: ObjectEffect?) {
            viewModel.saveEffects()
            if (effect is ObjectEffect.StickerEffect) {
                handleObjectEffectAction(ObjectEffect.StickerEffect::class, effect = effect)
            } else if (effect is ObjectEffect.TextEffect) {
                editorOverlayView.onShowTextEditor()
                handleObjectEffectAction(ObjectEffect.TextEffect::class, effect = effect)
            } else if (effect is ObjectEffect.InteractionEffect) {
                editorOverlayView.onShowTextEditor()
                actionCallback?.onEditorOpenInteractionOnVideo(effect = effect)
            } else if (effect is ObjectEffect.BlurEffect) {
                actionCallback?.onEditorOpenBlur(
                    videoRanges = videoRanges,
                    effect = effect
                )
            } else {
                // Reached for a null effect and for object types not matched above; the view model
                // only records the selection.
                viewModel.selectEffect(effect)
            }
        }

        // Deletion also removes the effect's file, hides the board and resumes playback if the
        // provider pauses during editing.
        override fun onDelete(effect: ObjectEffect) {
            viewModel.removeObjectEffect(effect, deleteEffectFile = true)
            editorOverlayView.onShowBoard(false)
            if (viewModel.objectEffectEditorFeatureProvider.requirePauseOnObjectEffectEditing) {
                viewModel.playVideo()
            }
        }

        override fun getVideoSize(): Size = viewModel.preferredVideoSize
    }

    /**
     * The sequence is lazy, so the overlay's children are filtered each time it is iterated; the
     * surface container, board and config viewer are left out.
     */
    override fun getViewsToApplyInsets(): Sequence<View> =
        editorOverlayView
            .children
            .filter {
                it != editorSurfaceParentView &&
                        it != editorBoardView &&
                        it != editorConfigViewerParentView
            }

    /**
     * Text edits are forwarded unchanged to the view model.
     */
    override fun onTextEditorEffectChanged(effect: ObjectEffect.TextEffect) {
        viewModel.changeTextEffect(effect)
    }

    /**
     * A newly rendered text bitmap becomes a text effect covering the whole video, at the editor's
     * default scale.
     */
    override fun onTextEditorEffectAdded(
        bitmap: Bitmap,
        appearanceParams: TextOnVideoAppearanceParams,
        defaultScale: Float,
    ) {
        viewModel.putFullRangedTextEffect(
            bitmap = bitmap,
            appearanceParams = appearanceParams,
            scale = defaultScale
        )
    }

    override fun onTextEditorEffectRemoved(effect: ObjectEffect.TextEffect) {
        viewModel.removeObjectEffect(effect, deleteEffectFile = true)
    }

    /**
     * Ending text editing resets the overlay through resetState, which skips the reset when the
     * fragment is below STARTED.
     */
    override fun onTextEditorDone() {
        resetState()
    }

    /**
     * Stickers, like new text, are added across the full range.
     */
    override fun onStickerEffectAdded(params: StickerEffectCreationParams) {
        viewModel.putFullRangedStickerEffect(params = params)
    }

    /**
     * The back callback is registered with this fragment as lifecycle owner, so the dispatcher
     * applies it only while the fragment is started and drops it when the fragment is destroyed.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment wins over the host context. With neither, a wtf log is written and
        // navigation calls become no-ops.
        actionCallback = if (parentFragment is OnActionCallback) {
            parentFragment as OnActionCallback
        } else if (this.context is OnActionCallback) {
            this.context as OnActionCallback
        } else {
            if (this.context == null) {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
            } else {
                Log.wtf(
                    javaClass.simpleName,
                    "Can not get ${OnActionCallback::class.java.simpleName} callback"
                )
            }
            null
        }

        // Registration happens on every attach. If the callback was disabled by an earlier
        // fallthrough, it stays disabled.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackCallback)
    }

    /**
     * Opens playback on the overlay's surface before the overlay is configured and observers are
     * attached, then records the board's size for object placement.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("VEFragmentsFlow", "EditorFragment - onViewCreated")
        // The surface holder belongs to the overlay that was just inflated; onDestroyView releases
        // it.
        viewModel.onOpen(editorOverlayView.surfaceHolder, videoRanges.data)
        initOverlay()
        observeData()
        // If layout is already done, the board's size is read at once; otherwise a one-shot
        // listener waits for the first layout pass. Without it the size could be read as zero
        // before measurement.
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            viewModel.objectEffectAreaSize = Size(
                editorBoardView.width,
                editorBoardView.height
            )
        } else {
            // The listener is attached to the root view but reads editorBoardView's size, which is
            // settled once the root layout pass completes.
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed on the first callback, so later layout changes do not overwrite the
                    // recorded size.
                    v.removeOnLayoutChangeListener(this)
                    viewModel.objectEffectAreaSize = Size(
                        editorBoardView.width,
                        editorBoardView.height
                    )
                }
            })
        }
    }

    /**
     * Resetting the overlay is limited to STARTED or above; a call while stopped leaves the
     * overlay as it is.
     */
    override fun resetState() {
        // For example, a text editor result that arrives after onStop is ignored here.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            editorOverlayView.reset()
        }
    }

    /**
     * The board is shown in normal, colour and text-editor states, and it accepts input only in
     * the default view state.
     */
    override fun onStart() {
        super.onStart()
        Log.d("VEFragmentsFlow", "EditorFragment - onStart")
        val showBoard =
            editorOverlayView.isNormalState ||
                    editorOverlayView.isColorState ||
                    editorOverlayView.isTextEditorState
        // 100 is the overlay's default view state
        val enableBoard = (editorOverlayView.viewState == 100)
        // The current overlay state is passed into the view model before the applied-state
        // observers are attached.
        viewModel.onStart(showBoard, enableBoard)
        // The overlay's board is always made visible on start; the showBoard value only informs
        // the view model.
        editorOverlayView.showBoard(true)

        // These two observers live only between onStart and onStop, unlike those in observeData,
        // which last as long as the view.
        appliedEffectsState.observe(viewLifecycleOwner) {
            handleAppliedEffectsState(it)
        }

        objectsEffects.observe(viewLifecycleOwner) {
            editorOverlayView.setObjectEffects(it)
        }
    }

    /**
     * Mirrors onStart: the view model is stopped, the board is hidden and the start-only observers
     * are removed.
     */
    override fun onStop() {
        super.onStop()
        Log.d("VEFragmentsFlow", "EditorFragment - onStop")
        viewModel.onStop()
        editorOverlayView.showBoard(false)

        // removeObservers drops every observer this owner holds on each mediator, so adding them
        // again in the next onStart does not produce duplicates.
        appliedEffectsState.removeObservers(viewLifecycleOwner)
        objectsEffects.removeObservers(viewLifecycleOwner)
    }

    /**
     * Releases playback tied to the view's surface holder when the view goes away; onViewCreated
     * reopens it for a new view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.releaseResources(editorOverlayView.surfaceHolder)
    }

    /**
     * The host callback is cleared before the view model is told about detach, so no navigation
     * call can follow.
     */
    override fun onDetach() {
        super.onDetach()
        actionCallback = null
        viewModel.onDetach()
    }

    /**
     * Export takes over the player. Playback is paused, the surface is hidden and its resources
     * are released, and editing controls and board gestures are switched off until restartView.
     */
    override fun onExportStarted() {
        viewModel.pauseVideo()
        // Hiding the SurfaceView happens before the release; restartView shows it again.
        editorOverlayView.findViewById<SurfaceView>(R.id.editorSurfaceView).visibility = View.GONE
        viewModel.releaseResources(editorOverlayView.surfaceHolder)
        editorOverlayView.showEditorOptions(false)
        editorOverlayView.allowBoardGestures(false)
    }

    /**
     * With denied storage permissions, resources are released again before reopening; either way,
     * the view is restarted.
     */
    override fun onExportStopped(deniedStoragePermissions: Boolean) {
        if (deniedStoragePermissions) {
            viewModel.releaseResources(editorOverlayView.surfaceHolder)
        }
        restartView()
    }

    override fun onExportFinished() {
        restartView()
    }

    /**
     * Binds the view model's LiveData to the overlay for the view's lifetime. Observers using
     * viewLifecycleOwner are removed when the view is destroyed.
     */
    private fun observeData() {

        viewModel.colorEffectData.nonNull().observe(viewLifecycleOwner) {
            editorOverlayView.setColorEffects(it)
        }

        // Event-wrapped streams act only when getContentIfNotHandled returns content, and that
        // content alone is passed on.
        viewModel.effectErrorData.observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { handleEffectErrorData(it) }
        })

        // The play button shows "playing" for every state except PAUSED and
        // USER_TRACKING_TIMELINE; dragging the timeline therefore shows as paused.
        viewModel.playState.nonNull().observe(viewLifecycleOwner) {
            editorOverlayView.changePlayState(it !== PlayState.PAUSED && it !== PlayState.USER_TRACKING_TIMELINE)
        }

        viewModel.thumbsMetaData.nonNull().observe(viewLifecycleOwner) { meta ->
            editorOverlayView.thumbsMeta = meta
        }

        // The collector suspends while the view lifecycle is below CREATED. Each emission is a
        // list of bitmaps, delivered to the overlay together with their list indexes.
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            viewModel.thumbnailsBitmapData.collect {
                it.forEachIndexed { index, bitmap -> editorOverlayView.notifyThumbUpdated(bitmap, index) }
            }
        }

        // Every position updates the progress bar; the effect overlay follows it only while an
        // effect is applying.
        viewModel.editorPositionUpdateData.nonNull().observe(viewLifecycleOwner) { pos ->
            editorOverlayView.setProgressPosition(pos)
            if (isEffectApplying) {
                editorOverlayView.updateEffect(pos)
            }
        }

        // A null id means nothing is applying. The old flag is checked first, so stopEffect runs
        // once, on the transition from applying to idle.
        viewModel.editorApplyingEffect.observe(viewLifecycleOwner) { effectId ->
            if (isEffectApplying && effectId == null) {
                editorOverlayView.stopEffect()
            }
            // The flag is then updated, for example true and 42 gives false after stopEffect, and
            // is mirrored into the overlay.
            isEffectApplying = effectId != null
            editorOverlayView.setEffectApplying(isEffectApplying)
        }

        viewModel.editorTotalDurationData.nonNull().observe(viewLifecycleOwner) { duration ->
            editorOverlayView.setDuration(duration)
        }

        viewModel.effectsAppliedData.nonNull().observe(viewLifecycleOwner) { effectsApplied ->
            editorOverlayView.showUndo(effectsApplied)
        }

        viewModel.effectsData.nonNull().observe(viewLifecycleOwner) { effects ->
            editorOverlayView.setEffects(effects)
        }

        viewModel.effectHistoryData.nonNull().observe(viewLifecycleOwner) {
            editorOverlayView.setEffectsHistory(it)
        }

        // Any unhandled event on this stream shows the out-of-space message; its content is not
        // inspected.
        viewModel.actionEventData.nonNull().observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandled() != null) {
                notifyNotEnoughSpace()
            }
        }

        viewModel.playerExceptionData.nonNull().observe(
            viewLifecycleOwner,
            Observer { event ->
                event?.getContentIfNotHandled()?.let { handlePlayerError(it) }
            }
        )

        // A fresh interaction switches the overlay to the text editor state and asks the host to
        // open the interaction screen.
        viewModel.interactionOnVideoJustAdded.nonNull().observe(viewLifecycleOwner) {
            if (it.getContentIfNotHandled() != null) {
                editorOverlayView.onShowTextEditor()
                actionCallback?.onEditorAddInteractionOnVideo()
            }
        }

        viewModel.screenViewportData.nonNull().observe(viewLifecycleOwner) { viewport ->
            editorOverlayView.setScreenViewport(viewport)
        }

        // Next-step decisions from the view model are either a dialog or an immediate action; see
        // handleNextAction.
        viewModel.nextActionData.nonNull().observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let { handleNextAction(it) }
        })

        // Collected only while the view is RESUMED, so wait dialogs are not changed while the
        // screen is paused.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            viewModel.waitingState.collect {
                handleWaitingState(it)
            }
        }
    }

    /**
     * Copies feature flags from the view model and config into the overlay and attaches the three
     * callback objects. observeData runs after this, so callbacks exist before the first data
     * arrives.
     */
    private fun initOverlay() {
        with(editorOverlayView) {
            // The close button's look follows whether the editor works on a draft.
            closeButtonState = when (viewModel.isDraftsMode) {
                true -> EditorCloseButtonState.DRAFTS
                false -> EditorCloseButtonState.NORMAL
            }
            callback = overlayViewCallback
            supportsConfigView = viewModel.editorConfig.showEditorConfig
            config = viewModel.formattedConfig
            supportsTimeEffects = viewModel.supportsTimeEffects
            supportsVisualEffects = viewModel.supportsVisualEffects
            // Mask effects are turned off whenever the args include a picture-in-picture video,
            // even if the view model supports them.
            supportsMaskEffects =
                viewModel.supportsMaskEffects && !args.hasPipVideo
            supportsMusicMixer = viewModel.editorConfig.editorSupportsMusicMixer
            supportsCaptions = viewModel.supportsCaptionFeature
            supportsColorEffects = viewModel.editorConfig.editorSupportsColorEffects
            supportsTextOnVideo = viewModel.editorConfig.supportsTextOnVideo
            supportsInteractions = viewModel.editorConfig.editorSupportsInteractionEffects
            supportsStickersInteractions = viewModel.editorConfig.supportsStickersOnVideo
            supportsBlurEffects = viewModel.editorConfig.supportsBlurEffect
            actionEffectCallback = effectCallback
            boardCallback = boardActionCallback
            setImageLoader(this@EditorFragment.imageLoader)
        }
    }

    /**
     * Copies each applied-category flag from the view model's state onto the overlay, one field
     * per category.
     */
    private fun handleAppliedEffectsState(it: EditorViewModel.AppliedEffectsState) {
        with(editorOverlayView) {
            colorEffectsApplied = it.containsColor
            visualEffectsApplied = it.containsVisual
            maskEffectsApplied = it.containsMask
            timeEffectsApplied = it.containsTime
            musicApplied = it.containsMusic
            textApplied = it.containsText
            captionsApplied = it.containsCaptions
            stickerApplied = it.containsSticker
            interactionEffectApplied = it.containsInteraction
            blurApplied = it.containsBlur
        }
    }

    /**
     * The selection is stored as the last LUT effect first, so a later colour-panel cancel can
     * restore it.
     */
    private fun handleCheckedColorEffect(checkableEffect: CheckableArEffect) {
        viewModel.setLastLutEffect(checkableEffect)
        // An unchecked effect is put as the LUT, and a checked one removes the LUT.
        if (checkableEffect.checked.not()) {
            viewModel.putLutEffect(checkableEffect.arEffect)
        } else {
            viewModel.removeLutEffect()
        }
    }

    /**
     * Delegates opening or editing object effects to the feature provider, passing the effect
     * type, the optional effect being edited and the captions flag.
     */
    private fun handleObjectEffectAction(
        effectType: KClass<out ObjectEffect>,
        effect: ObjectEffect? = null,
        isCaptions: Boolean = false,
    ) {
        // The fragment is wrapped in a WeakReference, so the provider does not hold a strong
        // reference to it.
        viewModel.objectEffectEditorFeatureProvider.handleAction(
            from = WeakReference(this),
            effectType = effectType,
            effect = effect,
            videoRanges = videoRanges,
            isCaptions = isCaptions
        )
    }

    /**
     * Builds the drawable for a visual effect and starts the overlay's effect colour. A null
     * provider returns null without logging; a result of another type logs a warning and returns
     * null.
     */
    private fun startVisualEffect(effect: Effect): EffectDrawable? {
        // provide() is called once per press, and each press builds a new drawable.
        val provided = effect.provider?.provide()
        val drawable = provided as? VisualEffectDrawable
        if (drawable != null) {
            editorOverlayView.startEffect(effect.getAssignedOverlayColor())
        } else if (provided != null) {
            Log.w(TAG, "Not supported effect $effect")
        }
        return drawable
    }

    /**
     * Mask effects follow the same path as visual ones and must also provide a
     * VisualEffectDrawable.
     */
    private fun startMaskEffect(effect: Effect): EffectDrawable? {
        val provided = effect.provider?.provide()
        val drawable = provided as? VisualEffectDrawable
        if (drawable != null) {
            editorOverlayView.startEffect(effect.getAssignedOverlayColor())
        } else if (provided != null) {
            Log.w(TAG, "Not supported effect $effect")
        }
        return drawable
    }

    /**
     * Time effects must provide a SpeedEffectDrawable; otherwise nothing is started.
     */
    private fun startTimeEffect(effect: Effect): EffectDrawable? {
        val provided = effect.provider?.provide()
        val drawable = provided as? SpeedEffectDrawable
        if (drawable != null) {
            editorOverlayView.startEffect(effect.getAssignedOverlayColor())
        } else if (provided != null) {
            Log.w(TAG, "Not supported effect $effect")
        }
        return drawable
    }

    /**
     * Dialogs use the child fragment manager, so they belong to this fragment; the context is
     * passed weakly.
     */
    private fun showConfirmationDialogInternal(
        alertType: AlertType,
        positiveBlock: () -> Unit = {},
        negativeBlock: () -> Unit = {},
    ) {
        viewModel.confirmationDialogProvider.show(
            context = WeakReference(requireContext()),
            fragmentManager = childFragmentManager,
            alertType = alertType,
            positiveBlock = positiveBlock,
            negativeBlock = negativeBlock
        )
    }

    /**
     * Anchored on the overlay's back button. The first action discards draft changes and the
     * second updates the draft.
     */
    private fun showBackDialog(doOnDiscardChanges: () -> Unit, doOnUpdateDraft: () -> Unit) {
        viewModel.backDialogProvider.show(
            parent = requireView(),
            anchor = editorOverlayView.findViewById<AppCompatImageView>(R.id.editorBackView),
            doOnFirstAction = doOnDiscardChanges,
            doOnSecondAction = doOnUpdateDraft
        )
    }

    /**
     * Enabled from construction. The dispatcher only calls it while the fragment is started.
     */
    private val onBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // When the editor does not consume the press, the callback disables itself before
            // re-dispatching, so the activity's handling does not loop back here.
            if (!handleBackPressed()) {
                isEnabled = false
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Returns true when the press was consumed. A running overlay animation swallows the press
     * without any action.
     */
    fun handleBackPressed() : Boolean {
        // Checks run in order: effect panels first, then other non-normal states, then session and
        // draft handling. Draft saving or effect loading also swallows the press.
        if (!editorOverlayView.isAnimationInProgress) {
            when {
                // For example, with a visual panel open, back asks to confirm and does not leave
                // the editor.
                editorOverlayView.isVisualOrTimeEffectsState -> {
                    // confirm cancel need visual/time applied
                    overlayViewCallback.onConfirmCancelVisualOrTimeEffects()
                }

                !editorOverlayView.isNormalState -> {
                    // just reset when applied not visual/time
                    editorOverlayView.reset()
                }

                !viewModel.isDraftSaving && !viewModel.isEffectsLoading -> {
                    when {
                        // Clearing the session asks for RESET_ALL confirmation only when there are
                        // changes; otherwise it clears and leaves at once.
                        viewModel.shouldClearData() -> {
                            val clearData = {
                                viewModel.clearCurrentSession()
                                actionCallback?.onEditorBack()
                                Unit
                            }
                            if (viewModel.containsChanges()) {
                                showConfirmationDialogInternal(
                                    EditorAlertType.RESET_ALL,
                                    positiveBlock = clearData
                                )
                            } else {
                                clearData()
                            }
                        }

                        // Closing a draft asks discard or update only in drafts mode with draft
                        // changes; otherwise it closes without updating.
                        viewModel.shouldCloseDraft() -> {
                            val closeDraft = { updateDraft: Boolean ->
                                viewModel.closeDraft(updateDraft)
                            }
                            // Both choices end in closeDraft; the DraftClosed waiting state later
                            // triggers navigation back.
                            if (viewModel.isDraftsMode && viewModel.containsDraftChanges()) {
                                showBackDialog(
                                    doOnDiscardChanges = { closeDraft(false) },
                                    doOnUpdateDraft = { closeDraft(true) }
                                )
                            } else {
                                closeDraft(false)
                            }
                        }
                        else -> {
                            // Only this path returns false, handing the press back to the activity
                            // after the view model's own back handling.
                            viewModel.onBack()
                            return false
                        }
                    }
                }
            }
        }
        // Every other path, including dialog display and the guarded cases, counts as consumed.
        return true
    }

    /**
     * Called for each unhandled action event; shown as a snackbar on the parent frame.
     */
    private fun notifyNotEnoughSpace() {
        val view = requireView().findViewById<FrameLayout>(R.id.editorParentView)
        val message = getString(R.string.err_no_space_left)
        view.showSnackbar(message)
    }

    /**
     * Resolves the colour drawn while an effect is held.
     */
    private fun Effect.getAssignedOverlayColor(): Int {
        // An explicit colour int wins. Otherwise the colour resource is resolved, and if neither
        // is set the transparent resource is used.
        return colorInt
            ?: ContextCompat.getColor(requireContext(), colorRes ?: R.color.transparent)
    }

    /**
     * Undoes onExportStarted: playback is reopened on the current surface holder, the surface and
     * controls are shown again and playback restarts.
     */
    private fun restartView() {
        // onReOpen runs before the surface is made visible and before restart, so the player is
        // bound before playback resumes.
        viewModel.onReOpen(editorOverlayView.surfaceHolder, videoRanges.data)
        editorOverlayView?.apply {
            findViewById<SurfaceView>(R.id.editorSurfaceView).visibility = View.VISIBLE
            showEditorOptions(true)
            allowBoardGestures(true)
        }
        viewModel.restartVideo()
    }

    /**
     * Effect failures are shown as snackbars whose text comes from getEffectErrorMessage.
     */
    private fun handleEffectErrorData(exception: Exception) {
        val view = requireView().findViewById<FrameLayout>(R.id.editorParentView)
        view.showSnackbar(getEffectErrorMessage(exception))
    }

    /**
     * Maps each playback error to a message. An effect error during application also rolls back
     * the last overlay segment and the failing effect.
     */
    private fun handlePlayerError(error: PlaybackError) {
        val message = when (error) {
            is PlaybackError.Init -> {
                getString(R.string.err_editor_player_initializer)
            }

            is PlaybackError.Video -> getString(R.string.err_playback)
            is PlaybackError.Effects -> {
                // The rollback runs only while an effect is applying, so a failure at another time
                // only shows the message.
                if (isEffectApplying) {
                    editorOverlayView.removeLastOverlay()
                    viewModel.removeAppliedEffect(error.effectId)
                }
                getString(R.string.err_playback)
            }
        }

        val view = requireView().findViewById<FrameLayout>(R.id.editorParentView)
        view.showSnackbar(message)
    }

    /**
     * A dialog action wires its own positive and negative blocks; a direct action is invoked at
     * once.
     */
    private fun handleNextAction(action: EditorViewModel.EditorNextAction) {
        when (action) {
            is EditorViewModel.EditorNextAction.ShowDialog -> {
                showConfirmationDialogInternal(
                    action.alertType,
                    positiveBlock = action.positiveBlock,
                    negativeBlock = action.negativeBlock
                )
            }

            is EditorViewModel.EditorNextAction.DoActionNext -> {
                action.onActionNext.invoke()
            }
        }
    }

    /**
     * Maps each waiting state to showing or hiding the saving or loading wait dialog; Idle changes
     * nothing.
     */
    private fun handleWaitingState(state: EditorViewModel.WaitingState) {
        when (state) {
            EditorViewModel.WaitingState.DraftSaving ->
                editorOverlayView.showWaitDialog(
                    isShow = true,
                    type = EditorWaitDialogState.SAVING
                )
            EditorViewModel.WaitingState.DraftSaved ->
                editorOverlayView.showWaitDialog(
                    isShow = false,
                    type = EditorWaitDialogState.SAVING
                )
            // The waiting state is reset before the host is told to go back.
            EditorViewModel.WaitingState.DraftClosed -> {
                viewModel.resetWaitingState()
                actionCallback?.onEditorBack()
            }
            EditorViewModel.WaitingState.EffectsLoading,
            EditorViewModel.WaitingState.EffectActivation ->
                editorOverlayView.showWaitDialog(
                    isShow = true,
                    type = EditorWaitDialogState.LOADING
                )

            EditorViewModel.WaitingState.EffectsLoaded,
            EditorViewModel.WaitingState.EffectActivated ->
                editorOverlayView.showWaitDialog(
                    isShow = false,
                    type = EditorWaitDialogState.LOADING
                )
            EditorViewModel.WaitingState.Idle -> {}
        }
    }

    /**
     * Returns the text shown for an effect error.
     */
    private fun getEffectErrorMessage(exception: Exception): String {
        // The network check comes first, so a network failure is reported as such whatever its
        // exception type.
        if (exception.isNetworkUnavailableError()) {
            return getString(R.string.exception_msg_network_unavailable)
        }
        // Unpacking failures and missing effects share one message. Unknown types use the
        // exception's own message, or a generic one when it is null.
        return when (exception) {
            is UnpackFileException, is EffectNotFoundException -> {
                getString(R.string.exception_msg_mask_is_not_found)
            }
            is NotEnoughDiskSpaceException -> {
                getString(R.string.exception_msg_no_space_left)
            }
            is MaskNotFoundException -> {
                getString(R.string.exception_msg_mask_is_not_available)
            }
            is EffectsServerException -> {
                getString(R.string.exception_msg_server_is_not_available)
            }
            else -> {
                exception.message ?: getString(R.string.exception_msg_unknown_error)
            }
        }
    }

    /**
     * TAG is used in the unsupported-effect warnings; EXTRA_EDITOR_ARGS is the bundle key that
     * args reads.
     */
    companion object {
        const val TAG = "EditorFragment"
        const val EXTRA_EDITOR_ARGS = "EXTRA_EDITOR_ARGS"

        /**
         * The only shown way to build the fragment with the arguments that args requires.
         */
        @JvmStatic
        fun newInstance(args: EditorArgs): EditorFragment =
            EditorFragment()
                .apply {
                    arguments =
                        bundleOf(EXTRA_EDITOR_ARGS to args)
                }
    }
}
