/*
 * Draws the camera screen's overlay of buttons, pickers, effect lists and a recording timeline on
 * top of a gesture view, and reports user actions to the host through an OnActionCallback. The
 * host drives it mostly by assigning cameraViewState: each state passes its OverlayViewsStates to
 * invalidateOverlayViews for visibility, and starts, stops or cancels recording, capture and
 * countdown animations, reading the previous state when it returns to Normal. Icons and
 * backgrounds are read once from styled attributes in init into two-entry off/on arrays and speed
 * maps, which the invalidate helpers index with a Boolean's intValue(). Touches on the record
 * button go through handlePlayButtonTouchEvent, which throttles clicks with the ActionHandler and
 * turns upward drags during recording into zoom values. setActionPerIntervalHandler must run
 * before the record button is touched, and the recording and timer animation providers must be set
 * for their animations to play.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenriro.android.sdk.camera.Facing
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.data.CameraRecordingAnimationProvider
import com.fenriro.sdk.cameraui.data.CameraTimerActionProvider
import com.fenriro.sdk.cameraui.data.CameraTimerAnimationProvider
import com.fenriro.sdk.cameraui.data.CameraTimerStateProvider
import com.fenriro.sdk.cameraui.data.CameraTimerUpdateProvider
import com.fenriro.sdk.cameraui.data.CameraZoomHandler
import com.fenriro.sdk.cameraui.data.TimerEntry
import com.fenriro.sdk.cameraui.domain.CheckableSimpleGalleryResource
import com.fenriro.sdk.cameraui.ext.setEnabledAlfa
import com.fenriro.sdk.cameraui.ui.CameraSpeed
import com.fenriro.sdk.cameraui.ui.CameraViewState
import com.fenriro.sdk.cameraui.ui.OverlayViewsStates
import com.fenriro.sdk.cameraui.ui.RecordMode
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.ActionHandler
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ext.getLocationRect
import com.fenriro.sdk.core.ext.intValue
import com.fenriro.sdk.core.ext.whenStateAtLeast
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.core.ui.AnimatorCallback
import com.fenriro.sdk.core.ui.CheckableArEffectsAdapter
import com.fenriro.sdk.core.ui.ext.animate
import com.fenriro.sdk.core.ui.ext.getIntFromOuterStyle
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.core.ui.ext.permissionsForStorage
import com.fenriro.sdk.core.ui.ext.permissionsGranted
import com.fenriro.sdk.core.ui.ext.setVisibleOrGoneWithAlpha
import com.fenriro.sdk.core.ui.ext.shiftToBottomAnimator
import com.fenriro.sdk.core.ui.ext.shiftToTopAnimator
import com.fenriro.sdk.core.ui.widget.TitledImageView
import com.fenriro.sdk.core.ui.widget.TitledImageView.DescriptionPosition
import kotlinx.android.synthetic.main.view_camera_overlay.view.*
import java.util.concurrent.TimeUnit

/**
 * The lint suppression covers the touch listener set on the record button view in
 * setRecordingAnimationProvider, which returns false and does not call performClick.
 */
@SuppressLint("ClickableViewAccessibility")
class CameraOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Fallback text when no timeline formatter is set or the artist is null.
         */
        private const val EMPTY_TEXT = ""
        /**
         * Marker meaning no ACTION_DOWN has been seen yet; recognizePlayClick returns false while
         * playClickedAt holds it.
         */
        private const val NOT_TRACKED_CLICK_TIME = -1L
        /**
         * Longest press, in milliseconds, that still counts as a tap. During recording a press of
         * 500 ms leaves recording running on release, while a press of 1200 ms fires a second
         * onVideoRecordingClick on ACTION_UP, so holding the button records and releasing it
         * stops.
         */
        private const val DURATION_TO_RECOGNIZE_CLICK = 800L
        /**
         * Length in milliseconds of the switch-icon rotation in animateIconByFacing.
         */
        private const val DURATION_CHANGE_FACING = 300L
        /**
         * Rotation targets for the switch icon: front turns it to -180 degrees and back returns it
         * to 0, so each facing change animates a half turn.
         */
        private const val ROTATION_FACING_FRONT = -180f
        private const val ROTATION_FACING_BACK = 0f
        /**
         * Used by setExposureInfo to get one frame's length: 1000 / 30 in integer math gives 33
         * ms.
         */
        private const val FRAME_PER_SECOND = 30
    }

    /**
     * Returns the adapter already attached to the background gallery list, or builds a new one.
     * Until setupWithContent attaches an adapter, each read constructs a separate instance.
     * Picking a thumb forwards its data to onGalleryThumbSelected.
     */
    private val bgEffectsAdapter: CheckableGalleryAdapter
        get() = bgEffectGalleryListView.adapter as? CheckableGalleryAdapter
            ?: CheckableGalleryAdapter(imageLoader, durationFormatter) { galleryResource ->
                actionCallback?.onGalleryThumbSelected(galleryResource.data)
            }

    /**
     * Resolves to the bottom or top music button depending on the position read from attributes;
     * switchMusicIcon hides the other one, so every music update goes through this getter.
     */
    val musicIconView: TitledImageView
        get() = when (musicIconPosition) {
            MusicIconPosition.LEFT -> cameraOverlayMusicBottomBtn
            MusicIconPosition.TOP -> cameraOverlayMusicTopBtn
        }

    /**
     * Implemented by the host. The overlay asks it for durations and Next availability and reports
     * every user action through it; all calls use safe calls, so with no callback the duration
     * queries fall back to 0 and events are dropped.
     */
    interface OnActionCallback {
        /**
         * Define how many video duration left for recording, return milliseconds
         */
        fun getAvailableDurationMs(): Long

        /**
         * Max possible recording duration
         */
        fun getMaxDurationMs(): Long

        /**
         * When recording with multiple durations pieces minimal duration chunk available
         */
        fun getMinChunkDurationMs(): Long

        /**
         * Fire when user clicks the record button in video mode
         */
        fun onVideoRecordingClick()

        /**
         * Fire when video recording state is set
         */
        fun onStartRecording()

        /**
         * Fire when user releases the record button in photo mode
         */
        fun onPhotoCapturingClick()

        /**
         * Fire when taken picture animation ends
         */
        fun onTakePhoto()

        /**
         * Fire when user changes speed of recording.
         */
        fun onSpeedChanged(cameraSpeed: CameraSpeed)

        /**
         * Fire when user wants to see uploaded resources for replacing background
         */
        fun onRequestResourcesForBackground()

        /**
         * Fire when user picks thumbnail for background
         */
        fun onGalleryThumbSelected(galleryResource: SimpleGalleryResource)

        /**
         * Fire when user applies selected gallery thumb background mask
         */
        fun onApplySelectedBackground(galleryResource: SimpleGalleryResource)

        /**
         * Whether Next button should be activated
         */
        fun isNextAvailable(): Boolean

        /**
         * Fire when the video countdown timer finishes
         */
        fun onFinishVideoCountdown()

        /**
         * Receives the seek bar progress divided by its max, a value from 0 to 1; with a max of
         * 100, progress 50 is reported as 0.5.
         */
        fun onLutIntensityChanged(intensity: Float)

        /**
         * Receives zoom values from CameraZoomHandler.calculateZoom for upward drags on the record
         * button while recording.
         */
        fun onZoomChangedCallback(zoom: Int)
    }

    /**
     * Forwards the gesture callback to the inner gesture view, which handles touches that reach
     * the camera area.
     */
    fun setCameraGestureCallback(cameraGestureCallback: CameraGesturesView.CameraGestureCallback) {
        cameraGesturesView.cameraGestureCallback = cameraGestureCallback
    }

    var actionCallback: OnActionCallback? = null
    /**
     * A non-null value marks a track as applied for the music icon. It can hold the combined
     * "track - artist" text when the icon has no subtitle.
     */
    private var musicTrackName: String? = null
    /**
     * Supplies the record button view and its animations; assigned by
     * setRecordingAnimationProvider, and until then every recording-animation call is skipped.
     */
    private var recordingAnimationProvider: CameraRecordingAnimationProvider? = null
    /**
     * Supplies the countdown view and animation; playTimerAnimation attaches
     * startTimerAnimatorListener to it.
     */
    private var timerAnimationProvider: CameraTimerAnimationProvider? = null
    private var timerActionProvider: CameraTimerActionProvider? = null
    private var timerStateProvider: CameraTimerStateProvider? = null
    /**
     * Started, updated every frame and finished by startTimerAnimatorListener during a countdown.
     */
    private var timerUpdateProvider: CameraTimerUpdateProvider? = null

    /**
     * Used to load the gallery icon, and handed to the effects adapter and to the background
     * gallery adapter when the getter builds it.
     */
    private var imageLoader: ImageLoader? = null
    private var durationFormatter: DurationFormatter? = null
    /**
     * Formats the remaining recording time shown when supportRemainingTime is on.
     */
    private var timelineDurationFormatter: DurationFormatter? = null

    /**
     * Set by the state setter and by the recording animation's start and end callbacks. It decides
     * whether releasing the record button stops recording, whether drags zoom, and whether the
     * time-interval button is hidden.
     */
    private var isVideoRecording = false

    /**
     * While true, onInterceptTouchEvent skips its own closing logic and defers to the default
     * interception.
     */
    private var isPhotoCapturing = false

    private var pipEnabled: Boolean = false
    /**
     * Selects the switch icon and decides whether the flashlight is allowed; only the back camera
     * allows it.
     */
    private var isCameraFacingBack: Boolean = false
    /**
     * False while the front camera is active; enableFlashlight ignores calls then, and the button
     * is hidden.
     */
    private var flashlightAllowed: Boolean = false
    /**
     * Kept across facing changes, so when the camera returns to the back facing,
     * invalidateFlashlight shows the last on/off icon again.
     */
    private var flashlightEnabled: Boolean = false
    private var beautyEnabled: Boolean = false
    private var maskApplied: Boolean = false
    private var colorEffectApplied: Boolean = false
    private var muteMicEnabled: Boolean = false
    private var trackApplied: Boolean = false
    /**
     * Null until setRecordingSpeedIcon first runs; showSpeedOptions reapplies it so the icon
     * follows the picker's open or closed state.
     */
    private var selectedCameraSpeed: CameraSpeed? = null
    /**
     * Chooses between the selected and the normal speed icon maps.
     */
    private var speedOptionsShown = false

    /**
     * Each assignment pushes the value, widened to Long, into the timeline view;
     * onVideoRecordingFinished resets it to 0.
     */
    var videoRecordingProgress: Int = 0
        set(value) {
            field = value
            cameraOverlayTimeLineRecorderView.setRecordingProgress(value.toLong())
        }

    /**
     * The setter reacts to the new state and, for Normal only, to the previous state still held in
     * field; field is assigned last, so that comparison is what lets Normal undo the panel,
     * capture or recording the previous state started.
     */
    var cameraViewState: CameraViewState = CameraViewState.Normal()
        set(value) {
            when {
                // Masks and color effects share one slide-up panel; only the label text differs.
                value is CameraViewState.ToggleMasks -> {
                    invalidateOverlayViews(value.states)
                    cameraEffectsLabel.setText(R.string.label_camera_effects_mask)
                    showEffects()
                }

                value is CameraViewState.ToggleColorEffects -> {
                    invalidateOverlayViews(value.states)
                    cameraEffectsLabel.setText(R.string.label_camera_effects_luts)
                    showEffects()
                }

                value is CameraViewState.PipSettingsOpen -> {
                    invalidateOverlayViews(value.states)
                }

                // Speed options skip invalidateOverlayViews, so the visibility set by the previous
                // state stays as it was.
                value is CameraViewState.SpeedOptionsOpen -> {
                    showSpeedOptions(true)
                }

                value is CameraViewState.TimerOpen -> {
                    invalidateOverlayViews(value.states)
                }

                // The guard sends the start animation only once if RecordingVideo is assigned
                // again while already recording, yet onStartRecording fires on every assignment.
                value is CameraViewState.RecordingVideo -> {
                    if (!isVideoRecording) {
                        isVideoRecording = true
                        recordingAnimationProvider?.setRecordingVideoState(
                            CameraRecordingAnimationProvider.VideoState.StartRecord(
                                actionCallback?.getMaxDurationMs() ?: 0L,
                                actionCallback?.getAvailableDurationMs() ?: 0L
                            )
                        )
                    }
                    actionCallback?.onStartRecording()
                    invalidateOverlayViews(value.states)
                }

                // No guard here: the recording animation gets the start state with both durations
                // and then the countdown plays; when the countdown ends,
                // startTimerAnimatorListener calls onFinishVideoCountdown.
                value is CameraViewState.RecordingWithTimerVideo -> {
                    isVideoRecording = true
                    recordingAnimationProvider?.setRecordingVideoState(
                        CameraRecordingAnimationProvider.VideoState.StartRecord(
                            actionCallback?.getMaxDurationMs() ?: 0L,
                            actionCallback?.getAvailableDurationMs() ?: 0L
                        )
                    )
                    playTimerAnimation(
                        isForVideo = true,
                        timerState = value.timerEntry
                    )
                    invalidateOverlayViews(value.states)
                }

                // The provider's end-of-picture callback, set in setRecordingAnimationProvider,
                // later calls onTakePhoto.
                value is CameraViewState.CapturingPhoto -> {
                    isPhotoCapturing = true
                    recordingAnimationProvider?.setRecordingPhotoState(
                        CameraRecordingAnimationProvider.PhotoState.Capture
                    )
                    invalidateOverlayViews(value.states)
                }

                // When this countdown ends, startTimerAnimatorListener switches the record
                // animation to CountdownCapture.
                value is CameraViewState.CapturingWithTimerPhoto -> {
                    isPhotoCapturing = true
                    recordingAnimationProvider?.setRecordingPhotoState(
                        CameraRecordingAnimationProvider.PhotoState.Countdown
                    )
                    playTimerAnimation(
                        isForVideo = false,
                        timerState = value.timerEntry
                    )
                    invalidateOverlayViews(value.states)
                }

                // Visibility is applied first, then the branch on the old state undoes what that
                // state started.
                value is CameraViewState.Normal -> {
                    invalidateOverlayViews(value.states)
                    when (field) {
                        is CameraViewState.ToggleMasks,
                        is CameraViewState.ToggleColorEffects -> hideEffects()

                        is CameraViewState.SpeedOptionsOpen -> showSpeedOptions(false)

                        is CameraViewState.CapturingPhoto -> {
                            isPhotoCapturing = false
                            recordingAnimationProvider?.setRecordingPhotoState(
                                CameraRecordingAnimationProvider.PhotoState.Idle
                            )
                        }

                        is CameraViewState.CapturingWithTimerPhoto -> {
                            // Cancelling first lets the listener hide the timer container and
                            // finish the update provider; the photo state then goes to
                            // StopCountdown and then to Idle, in that order.
                            cancelTimerAnimation()
                            isPhotoCapturing = false
                            recordingAnimationProvider?.setRecordingPhotoState(
                                CameraRecordingAnimationProvider.PhotoState.StopCountdown
                            )
                            recordingAnimationProvider?.setRecordingPhotoState(
                                CameraRecordingAnimationProvider.PhotoState.Idle
                            )
                        }

                        is CameraViewState.RecordingVideo -> {
                            isVideoRecording = false
                            // StopRecord leads to the provider's end callback, which resets the
                            // video state to Idle and stops the timeline.
                            recordingAnimationProvider?.setRecordingVideoState(
                                CameraRecordingAnimationProvider.VideoState.StopRecord
                            )
                        }

                        is CameraViewState.RecordingWithTimerVideo -> {
                            cancelTimerAnimation()
                            isVideoRecording = false
                            recordingAnimationProvider?.setRecordingVideoState(
                                CameraRecordingAnimationProvider.VideoState.StopRecord
                            )
                            // The interval button was hidden while recording, so its visibility is
                            // evaluated again once a timer recording stops.
                            invalidateIntervalButton()
                        }

                        else -> {}
                    }
                }
            }

            // Assigned only after the branches, so a Normal branch could still read the old state
            // from field.
            field = value
        }

    /**
     * Feature switches read whenever the views are invalidated; changing one does not refresh
     * anything by itself until the next invalidation or state change.
     */
    var supportsGallery = true
    var supportsMultiRecords = false
    var supportsFlashlight = false
    var supportsSpeedRecording = true
    var supportRemainingTime = false
    var supportsMaxDurationSwitcher = true
    var supportsMuteMic = false
    var supportsExternalMusic = true
    var supportsSwitchFacing = true
    var supportsPip = false
    var supportsAllRecordingMode = true

    /**
     * Speed icons by CameraSpeed filled in init; the selected map is used while the speed picker
     * is open.
     */
    private val speedRecordingResourcesMap = mutableMapOf<CameraSpeed, Int>()
    private val speedRecordingResourcesSelectedMap = mutableMapOf<CameraSpeed, Int>()
    /**
     * When true, showEffects reveals the intensity slider for color effect (LUT) lists.
     */
    var isLutIntensityEnabled: Boolean = false

    /**
     * Copy of the recorded piece durations from setVideoDurations. Empty means nothing recorded,
     * which shows the gallery instead of Next, enables the music icon and allows the interval
     * button.
     */
    private val durationsList = mutableListOf<Long>()

    /**
     * Read from attributes; when false, facing changes swap the icon without rotating it.
     */
    private var animateCameraSwitch = true

    /**
     * One listener is shared by photo and video countdowns; playTimerAnimation sets isForVideo
     * before each run, which decides what the end of the countdown triggers.
     */
    private val startTimerAnimatorListener = object : AnimatorCallback {

        var isForVideo: Boolean = true

        // Both start overloads call start(), so the update provider starts whichever overload the
        // animation calls.
        override fun onAnimationStart(animation: Animator) {
            timerUpdateProvider?.start()
        }

        override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
            timerUpdateProvider?.start()
        }

        // On a normal end, the timer animation is paused, then either the video countdown is
        // reported or the photo capture starts, and the shared state is reset last.
        override fun onAnimationEnd(animation: Animator) {
            timerAnimationProvider?.pause()

            if (isForVideo) {
                actionCallback?.onFinishVideoCountdown()
            } else {
                recordingAnimationProvider?.setRecordingPhotoState(
                    CameraRecordingAnimationProvider.PhotoState.CountdownCapture
                )
            }

            // Clearing the provider's callback detaches this listener until playTimerAnimation
            // attaches it again.
            resetTimerAnimationState()
        }

        // A cancelled countdown only resets, so it neither reports the video countdown nor
        // captures a photo.
        override fun onAnimationCancel(animation: Animator) {
            resetTimerAnimationState()
        }

        override fun onAnimationUpdate(animation: ValueAnimator) {
            timerUpdateProvider?.update()
        }

        // Hides the timer container with INVISIBLE, which keeps its layout space, and tells the
        // update provider the countdown is over.
        private fun resetTimerAnimationState() {
            timerAnimationProvider?.setCallback(null)
            cameraOverlayTimerContainer.visibility = INVISIBLE
            timerUpdateProvider?.finish()
        }
    }

    /**
     * Wall-clock time of the last ACTION_DOWN on the record button; recognizePlayClick compares
     * ACTION_UP against it.
     */
    private var playClickedAt = NOT_TRACKED_CLICK_TIME

    /**
     * One adapter serves both the mask and the color effect lists; showEffects swaps its contents.
     */
    private val effectsAdapter = CheckableArEffectsAdapter(R.layout.item_camera_effect)
    /**
     * Screen Y baseline for zoom drags: the record button's top on ACTION_DOWN, then each
     * processed move's rawY.
     */
    private var prevY = 0f

    /**
     * Public so the host can invoke or replace it; the default forwards the remaining milliseconds
     * only when supportRemainingTime is on.
     */
    var remainingTimeListener: (Long) -> Unit = { remainingTimeMs ->
        if (supportRemainingTime) {
            onRemainingTimeUpdateBehaviour(remainingTimeMs)
        }
    }

    /**
     * Speed, microphone and interval buttons are all tied to video mode, so each mode change
     * evaluates their visibility again.
     */
    var recordMode: RecordMode = RecordMode.Video
        set(value) {
            field = value
            invalidateSpeedView()
            invalidateMicrophoneView()
            invalidateIntervalButton()
        }

    /**
     * Must be set through setActionPerIntervalHandler before the record button is touched; reading
     * an uninitialized lateinit property throws.
     */
    private lateinit var actionHandler: ActionHandler

    /**
     * Reused rectangle for hit tests in onInterceptTouchEvent, so no object is allocated per
     * touch.
     */
    private val utilRect = Rect()

    /**
     * Each icon array holds the off icon at index 0 and the on icon at index 1 and is indexed with
     * a Boolean's intValue().
     */
    private var maskResourcesArray: IntArray
    private var beautyResourcesArray: IntArray
    private var flashLightResourcesArray: IntArray
    private var pipResourcesArray: IntArray
    private var musicResourcesArray: IntArray
    private var switchResourcesArray: IntArray
    private var colorEffectResourcesArray: IntArray
    private var muteMicResourcesArray: IntArray

    /**
     * Icon for the delete-last-piece button, read once in init.
     */
    private var removeLastPieceIconRes: Int
    private var galleryEmptyRes: Int
    private var galleryBackgroundRes: Int
    /**
     * Corner radius in pixels for the gallery thumbnail, truncated to Int when the image is
     * loaded.
     */
    private var iconGalleryRadius: Float
    /**
     * Decides which music button musicIconView returns; fixed after init.
     */
    private var musicIconPosition: MusicIconPosition
    /**
     * When false, setTrackName leaves the music button's description and subtitle untouched.
     */
    private var showTrackName: Boolean
    /**
     * Background applied only to the first speed option view in init.
     */
    @DrawableRes
    private val speedFirstBackgroundRes: Int

    init {
        // Inflation must come first, because every child view referenced below comes from this
        // layout.
        context.getLayoutInflater().inflate(R.layout.view_camera_overlay, this)
        // Lets children draw outside their own bounds, so animated children are not clipped by
        // their parents.
        clipChildren = false

        // With null attrs, every getResourceId below returns its default, so all icons become
        // ic_default.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.CameraOverlayView)

        maskResourcesArray =
            intArrayOf(
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_mask_off,
                    R.drawable.ic_default
                ),
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_mask_on,
                    R.drawable.ic_default
                )
            )

        // The description position comes from the theme's camera action button style; the NONE
        // default takes the else branch in alignIcons.
        alignIcons(
            DescriptionPosition.getFromId(
                context.getIntFromOuterStyle(
                    R.attr.cameraActionButtonStyle,
                    R.attr.descriptionPosition,
                    DescriptionPosition.NONE.id
                )
            )
        )

        beautyResourcesArray = intArrayOf(
            attributes.getResourceId(
                R.styleable.CameraOverlayView_icon_beauty_off,
                R.drawable.ic_default
            ),
            attributes.getResourceId(
                R.styleable.CameraOverlayView_icon_beauty_on,
                R.drawable.ic_default
            )
        )
        flashLightResourcesArray =
            intArrayOf(
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_flashlight_off,
                    R.drawable.ic_default
                ),
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_flashlight_on,
                    R.drawable.ic_default
                )
            )

        pipResourcesArray =
            intArrayOf(
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_pip_off,
                    R.drawable.ic_default
                ),
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_pip_on,
                    R.drawable.ic_default
                )
            )

        musicResourcesArray =
            intArrayOf(
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_music_off,
                    R.drawable.ic_default
                ),
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_music_on,
                    R.drawable.ic_default
                )
            )

        switchResourcesArray =
            intArrayOf(
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_camera_switch_off,
                    R.drawable.ic_default
                ),
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_camera_switch_on,
                    R.drawable.ic_default
                )
            )

        colorEffectResourcesArray =
            intArrayOf(
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_color_off,
                    R.drawable.ic_default
                ),
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_color_on,
                    R.drawable.ic_default
                )
            )

        muteMicResourcesArray =
            intArrayOf(
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_mute_mic_off,
                    R.drawable.ic_default
                ),
                attributes.getResourceId(
                    R.styleable.CameraOverlayView_icon_mute_mic_on,
                    R.drawable.ic_default
                )
            )

        // Speed icons for each of the four speeds, unselected and selected, defaulting to
        // ic_default.
        val x05 = attributes.getResourceId(
            R.styleable.CameraOverlayView_icon_recording_speed_x0_5,
            R.drawable.ic_default
        )
        val x1 = attributes.getResourceId(
            R.styleable.CameraOverlayView_icon_recording_speed_x1,
            R.drawable.ic_default
        )
        val x2 = attributes.getResourceId(
            R.styleable.CameraOverlayView_icon_recording_speed_x2,
            R.drawable.ic_default
        )
        val x3 = attributes.getResourceId(
            R.styleable.CameraOverlayView_icon_recording_speed_x3,
            R.drawable.ic_default
        )

        val x05selected = attributes.getResourceId(
            R.styleable.CameraOverlayView_icon_recording_speed_x0_5_selected,
            R.drawable.ic_default
        )
        val x1selected = attributes.getResourceId(
            R.styleable.CameraOverlayView_icon_recording_speed_x1_selected,
            R.drawable.ic_default
        )
        val x2selected = attributes.getResourceId(
            R.styleable.CameraOverlayView_icon_recording_speed_x2_selected,
            R.drawable.ic_default
        )
        val x3selected = attributes.getResourceId(
            R.styleable.CameraOverlayView_icon_recording_speed_x3_selected,
            R.drawable.ic_default
        )

        // Fills the map used while the speed picker is closed.
        speedRecordingResourcesMap.apply {
            put(CameraSpeed.X05, x05)
            put(CameraSpeed.X1, x1)
            put(CameraSpeed.X2, x2)
            put(CameraSpeed.X3, x3)
        }

        // Fills the map used while the speed picker is open.
        speedRecordingResourcesSelectedMap.apply {
            put(CameraSpeed.X05, x05selected)
            put(CameraSpeed.X1, x1selected)
            put(CameraSpeed.X2, x2selected)
            put(CameraSpeed.X3, x3selected)
        }

        val timerRes =
            attributes.getResourceId(R.styleable.CameraOverlayView_icon_timer, R.drawable.ic_default)
        cameraOverlayTimerBtn.setImageResource(timerRes)

        val backRes =
            attributes.getResourceId(R.styleable.CameraOverlayView_icon_back, R.drawable.ic_default)
        cameraOverlayCloseView.setImageResource(backRes)
        cameraConfigViewerCloseView.setImageResource(backRes)

        removeLastPieceIconRes =
            attributes.getResourceId(R.styleable.CameraOverlayView_icon_remove_last_piece, R.drawable.ic_default)
        cameraOverlayDeleteLastBtn.setImageResource(removeLastPieceIconRes)

        galleryEmptyRes =
            attributes.getResourceId(R.styleable.CameraOverlayView_icon_empty_gallery, R.drawable.ic_default)

        // A default of 0 means no background; prepareGalleryIconWithLastResource passes it on
        // unchanged.
        galleryBackgroundRes =
            attributes.getResourceId(R.styleable.CameraOverlayView_icon_gallery_background, 0)

        iconGalleryRadius =
            attributes.getDimension(R.styleable.CameraOverlayView_icon_gallery_radius, 0f)

        // A resource id of 0 means the attribute is absent, so the gradient view keeps its layout
        // visibility.
        val topGradientRes = attributes.getResourceId(R.styleable.CameraOverlayView_camera_gradient_top, 0)
        if (topGradientRes != 0) {
            cameraTopFadeGradient.apply {
                setImageResource(topGradientRes)
                isVisible = true
            }
        }

        val bottomGradientRes = attributes.getResourceId(R.styleable.CameraOverlayView_camera_gradient_bottom, 0)
        if (bottomGradientRes != 0) {
            cameraBottomFadeGradient.apply {
                setImageResource(bottomGradientRes)
                isVisible = true
            }
        }

        // Unknown ids fall back to LEFT through getPositionById.
        val musicIconPositionId = attributes.getInt(
            R.styleable.CameraOverlayView_icon_music_screen_position,
            MusicIconPosition.LEFT.posId
        )
        musicIconPosition = MusicIconPosition.getPositionById(musicIconPositionId)
        // Hides the music button that is not in use for the chosen position.
        switchMusicIcon()

        val showMusicName = attributes.getBoolean(R.styleable.CameraOverlayView_icon_music_show_track_name, false)
        showTrackName = showMusicName

        val effectsListBgRes =
            attributes.getResourceId(R.styleable.CameraOverlayView_camera_effects_list_background, 0)
        // With no attribute the id is 0, and setBackgroundResource(0) leaves the panel without a
        // background.
        cameraEffectsParentView.setBackgroundResource(effectsListBgRes)

        val speedPickerBgRes =
            attributes.getResourceId(R.styleable.CameraOverlayView_camera_speed_picker_background, 0)
        cameraOverlaySpeedPickerParentView.setBackgroundResource(speedPickerBgRes)

        animateCameraSwitch = attributes.getBoolean(R.styleable.CameraOverlayView_icon_camera_switch_animate, true)

        speedFirstBackgroundRes = attributes.getResourceId(
            R.styleable.CameraOverlayView_recording_speed_first_background,
            R.drawable.bg_rounded_speed_option
        )
        // Recycled after the last attribute read; no attribute can be read after this line.
        attributes.recycle()

        // Starts with the X1 icon from the unselected map.
        speedRecordingResourcesMap[CameraSpeed.X1]?.let {
            cameraOverlaySpeedBtn.setImageResource(it)
        }

        // Runs with the default flags, so, for example, the flashlight button is hidden until
        // setCameraFacing allows it.
        invalidateState()

        // One TextView per CameraSpeed; the tag holds the enum so the change callback can recover
        // it with a cast.
        val speedViews = CameraSpeed.values().map { speed ->
            (context.getLayoutInflater()
                .inflate(R.layout.item_speed_picker, cameraOverlaySpeedPickerView, false) as TextView).apply {
                tag = speed
                setText(speed.textRes)
            }
        }
        speedViews.first().setBackgroundResource(speedFirstBackgroundRes)
        cameraOverlaySpeedPickerView.setItems(speedViews)
        cameraOverlaySpeedPickerView.setChangeCallback(object : ItemPickerView.ActionCallback {
            override fun onSelectionChanged(view: View) {
                // The cast matches the tag set above, so every picker item yields a CameraSpeed.
                actionCallback?.onSpeedChanged(view.tag as CameraSpeed)
            }
        })

        cameraEffectsRv.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = effectsAdapter
            // With no item animator, changes to an item's checked state do not animate.
            itemAnimator = null
        }

        // fromUser is ignored, so programmatic changes such as the ones in enableLutProgress also
        // report an intensity to the host and update the value label.
        lutIntensitySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                actionCallback?.onLutIntensityChanged(progress.toFloat() / lutIntensitySeekBar.max)
                lutIntensityValue.text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Enabled sets progress to half of max (a max of 100 gives 50, reported as 0.5); disabled sets
     * it to max. Any change goes through the seek bar listener and reaches onLutIntensityChanged.
     */
    private fun enableLutProgress(enabled: Boolean) {
        lutIntensityValue.isEnabled = enabled
        lutIntensitySeekBar.isEnabled = enabled
        lutIntensitySeekBar.progress =
            if (enabled) lutIntensitySeekBar.max / 2 else lutIntensitySeekBar.max
    }

    /**
     * Returning true takes the touch from the children. While an effects panel or the speed picker
     * is open, a touch outside it closes it by simulating a click on the close view.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (isPhotoCapturing) {
            return super.onInterceptTouchEvent(event)
        }
        // The switch and flashlight checks use global rectangles with raw coordinates, while the
        // panel check uses its hit rectangle in this view's coordinates with event.x and event.y.
        if (event != null &&
            (cameraViewState is CameraViewState.ToggleColorEffects || cameraViewState is CameraViewState.ToggleMasks)
        ) {
            // Touches on the switch and flashlight buttons are passed through
            cameraOverlaySwitchBtn.getGlobalVisibleRect(utilRect)
            if (utilRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                return super.onInterceptTouchEvent(event)
            }
            cameraOverlayFlashlightBtn.getGlobalVisibleRect(utilRect)
            if (utilRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                return super.onInterceptTouchEvent(event)
            }
            // Touch outside of the effects list closes it
            cameraEffectsParentView.getHitRect(utilRect)
            if (!utilRect.contains(event.x.toInt(), event.y.toInt())) {
                cameraOverlayCloseView.performClick()
                return true
            }
            return super.onInterceptTouchEvent(event)
        }
        // Any touch outside the speed picker, compared in screen coordinates, closes it; touches
        // inside fall through to the default handling.
        if (event != null && cameraViewState is CameraViewState.SpeedOptionsOpen) {
            cameraOverlaySpeedPickerParentView.getGlobalVisibleRect(utilRect)
            if (!utilRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                cameraOverlayCloseView.performClick()
                return true
            }
        }
        return super.onInterceptTouchEvent(event)
    }

    /**
     * True only when nothing is recorded, PiP is not supported and the mode is video.
     */
    private fun showTimeIntervalButton() = isDurationListEmpty() && !supportsPip && recordMode == RecordMode.Video

    /**
     * Refreshes the delete-last, interval, gallery and Next controls from the recorded durations
     * and asks the host whether Next is active.
     */
    private fun invalidateStateBehaviour() {
        // Remove last btn visibility depends on already to existing duration set, duration at least one item
        cameraOverlayDeleteLastBtn.visibility =
            if (isDurationListEmpty() || !supportsMultiRecords) GONE else VISIBLE
        invalidateIntervalButton()
        showGalleryOrNextBtn(isDurationListEmpty())

        cameraOverlayNextBtn.isActivated = (actionCallback?.isNextAvailable() ?: false)
    }

    /**
     * When the switcher is unsupported, the interval button's visibility is left untouched.
     */
    private fun invalidateIntervalButton() {
        if (supportsMaxDurationSwitcher) {
            timeIntervalBtn.isVisible = showTimeIntervalButton()
        }
    }

    private fun isDurationListEmpty() = durationsList.isEmpty()

    /**
     * Writes the formatted remaining time, or an empty string if no timeline formatter is set.
     */
    private fun onRemainingTimeUpdateBehaviour(remainingTimeMs: Long) {
        if (supportRemainingTime) {
            cameraOverlayRemainingTime.text = timelineDurationFormatter?.format(remainingTimeMs) ?: EMPTY_TEXT
        }
    }

    /**
     * View methods
     */
    private fun showGalleryOrNextBtn(showGalleryBtn: Boolean) {
        // The gallery button is shown only when nothing is recorded and the gallery is supported;
        // clickability follows the same rule, so the button takes no taps while it fades out.
        cameraOverlayGalleryBtn.setVisibleOrGoneWithAlpha(showGalleryBtn && supportsGallery)
        cameraOverlayGalleryBtn.isClickable = showGalleryBtn && supportsGallery
        // Next btn visibility in this case opposite with gallery visibility
        cameraOverlayNextBtn.setVisibleOrGoneWithAlpha(!showGalleryBtn)
    }

    /**
     * Hides only the unused music button; the used one keeps its layout visibility until
     * invalidateOverlayViews sets it.
     */
    private fun switchMusicIcon() {
        when (musicIconPosition) {
            MusicIconPosition.LEFT -> {
                cameraOverlayMusicTopBtn.isVisible = false
            }

            MusicIconPosition.TOP -> {
                cameraOverlayMusicBottomBtn.isVisible = false
            }
        }
    }

    /**
     * The right guideline always sits the start-margin dimension from the end. For BOTTOM, the
     * left guideline moves a further half container width in and the icon container is centered on
     * it; with a 16 px margin and a 64 px container it sits at 48 px. Otherwise it sits at the
     * margin and the container is start-aligned.
     */
    private fun alignIcons(titledImagePosition: DescriptionPosition) {
        val iconsEndMargin = context
            .resources
            .getDimensionPixelSize(R.dimen.camera_action_icon_start_margin)
        guidelineRight.setGuidelineEnd(iconsEndMargin)
        when (titledImagePosition) {
            DescriptionPosition.BOTTOM -> {
                val iconContainerWidth = context.resources.getDimensionPixelSize(R.dimen.action_icon_container_width)
                guidelineLeft.setGuidelineBegin(iconsEndMargin + iconContainerWidth / 2)
                cameraOverlayLeftBottomIconsContainer.gravity = Gravity.CENTER
                // Update layout constraints
                val cs = ConstraintSet()
                // The ConstraintSet is cloned from the current layout, so only the connections set
                // here change when it is applied.
                cs.clone(this)
                cs.connect(cameraOverlayLeftBottomIconsContainer.id, ConstraintSet.END, guidelineLeft.id, ConstraintSet.END)
                cs.connect(cameraOverlayLeftBottomIconsContainer.id, ConstraintSet.START, guidelineLeft.id, ConstraintSet.START)
                cs.connect(cameraOverlayTopRightIconsContainer.id, ConstraintSet.END, guidelineRight.id, ConstraintSet.END)
                cs.applyTo(this)
            }

            else -> {
                guidelineLeft.setGuidelineBegin(iconsEndMargin)
                cameraOverlayLeftBottomIconsContainer.gravity = Gravity.START
                // Update layout constraints
                val cs = ConstraintSet()
                cs.clone(this)
                cs.connect(cameraOverlayLeftBottomIconsContainer.id, ConstraintSet.START, guidelineLeft.id, ConstraintSet.START)
                cs.connect(cameraOverlayTopRightIconsContainer.id, ConstraintSet.END, guidelineRight.id, ConstraintSet.END)
                cs.applyTo(this)
            }
        }
    }

    fun setCameraInfoText(infoText: String) {
        cameraConfigViewerText.text = infoText
    }

    fun setActionPerIntervalHandler(actionHandler: ActionHandler) {
        this.actionHandler = actionHandler
    }

    /**
     * The timeline starts with the host's available duration, 0 without a callback, then the
     * record button resumes its recording animation.
     */
    fun startRecordingAnimation() {
        cameraOverlayTimeLineRecorderView.start(actionCallback?.getAvailableDurationMs() ?: 0L)
        recordingAnimationProvider?.animateResumeRecording()
    }

    /**
     * Replaces the record button container's content with the provider's view and wires its
     * callbacks to this view's recording flags, timeline and photo callback.
     */
    fun setRecordingAnimationProvider(recordingAnimationProvider: CameraRecordingAnimationProvider) {
        this.recordingAnimationProvider = recordingAnimationProvider
        val animationView = recordingAnimationProvider.provideView(context)

        @Suppress("ClickableViewAccessibility")
        animationView.setOnTouchListener { v, event ->
            handlePlayButtonTouchEvent(v, event)
            // Returning false lets the provider's view keep its own touch handling after this
            // overlay has inspected the event.
            return@setOnTouchListener false
        }

        cameraOverlayRecordButtonContainer.apply {
            removeAllViews()
            addView(animationView)
        }

        recordingAnimationProvider.setOnStartRecordingAnimationCallback {
            isVideoRecording = true
        }

        // A true state resets the animation to Idle and stops the timeline with the host's minimum
        // chunk duration; either way recording is marked as stopped.
        recordingAnimationProvider.setOnEndRecordingAnimationCallback { state ->
            isVideoRecording = false
            if (state) {
                recordingAnimationProvider.setRecordingVideoState(CameraRecordingAnimationProvider.VideoState.Idle)
                cameraOverlayTimeLineRecorderView.stop(actionCallback?.getMinChunkDurationMs() ?: 0L)
            }
        }

        recordingAnimationProvider.setOnEndTakenPictureAnimationCallback {
            actionCallback?.onTakePhoto()
        }
    }

    /**
     * The provider's view goes into the timer container, which stays invisible until
     * playTimerAnimation shows it.
     */
    fun setTimerAnimationProvider(timerAnimationProvider: CameraTimerAnimationProvider) {
        this.timerAnimationProvider = timerAnimationProvider
        val animationView = timerAnimationProvider.provideView(context)

        cameraOverlayTimerContainer.apply {
            addView(animationView)
        }
    }

    fun setTimerUpdateProvider(timerUpdateProvider: CameraTimerUpdateProvider) {
        this.timerUpdateProvider = timerUpdateProvider
    }

    fun setTimerActionProvider(timerActionProvider: CameraTimerActionProvider) {
        this.timerActionProvider = timerActionProvider
    }

    fun setTimerStateProvider(timerStateProvider: CameraTimerStateProvider) {
        this.timerStateProvider = timerStateProvider
    }

    /**
     * Facings other than front and back return without animating.
     */
    private fun animateIconByFacing(facing: Facing) {
        val rotationDegrees = when (facing) {
            Facing.FRONT -> ROTATION_FACING_FRONT
            Facing.BACK -> ROTATION_FACING_BACK
            else -> return
        }

        // The property animation starts on its own on the next frame; no start call is needed.
        cameraOverlaySwitchBtn.imageView.animate().apply {
            rotation(rotationDegrees)
            duration = DURATION_CHANGE_FACING
        }
    }

    /**
     * The effects adapter gets the loader at once; the background gallery adapter picks it up when
     * the getter builds it.
     */
    fun setImageLoader(imageLoader: ImageLoader) {
        this.imageLoader = imageLoader
        effectsAdapter.imageLoader = imageLoader
    }

    /**
     * Set the duration formatter for the remaining recording time
     */
    fun setTimeLineDurationFormatter(durationFormatter: DurationFormatter) {
        timelineDurationFormatter = durationFormatter
    }

    fun setDurationFormatter(durationFormatter: DurationFormatter) {
        this.durationFormatter = durationFormatter
    }

    fun setTimeLineMode(timeLineMode: TimeLineRecorderView.TimeLineMode) {
        cameraOverlayTimeLineRecorderView.setTimeLineMode(timeLineMode)
    }

    /**
     * Moves the timeline to the last recorded duration, or 0 for an empty list, after clearing the
     * progress.
     */
    fun onVideoRecordingFinished(newDurations: List<Long>) {
        videoRecordingProgress = 0
        cameraOverlayTimeLineRecorderView.adjustRecordedTime(newDurations.lastOrNull() ?: 0L)
    }

    /**
     * Replaces the stored durations, then refreshes the controls that depend on whether anything
     * is recorded and enables music only when nothing is.
     */
    fun setVideoDurations(newDurations: List<Long>) {
        durationsList.clear()
        durationsList.addAll(newDurations)
        invalidateStateBehaviour()
        setMusicEnabled(isDurationListEmpty())
    }

    /**
     * Back facing allows the flashlight and selects the back switch icon; the content description
     * follows the facing, and the rotation runs only if animation is enabled.
     */
    fun setCameraFacing(newFacing: Facing) {
        isCameraFacingBack = newFacing == Facing.BACK
        allowedFlashlight(isCameraFacingBack)
        if (animateCameraSwitch) {
            animateIconByFacing(newFacing)
        }
        cameraOverlaySwitchBtn.contentDescription = context.getString(
            if (isCameraFacingBack) R.string.camera_mode_back else R.string.camera_mode_front
        )
        invalidateCameraFacingSwitcher()
    }

    private fun allowedFlashlight(allowed: Boolean) {
        flashlightAllowed = allowed
        invalidateFlashlight()
    }

    /**
     * Ignored while the flashlight is not allowed, so a request made with the front camera is lost
     * rather than kept for later.
     */
    fun enableFlashlight(enabled: Boolean) {
        if (!flashlightAllowed) {
            return
        }

        flashlightEnabled = enabled
        invalidateFlashlight()
    }

    /**
     * Sets the icon and activated state directly, without changing the button's visibility.
     */
    fun setMuteMicEnabled(enabled: Boolean) {
        muteMicEnabled = enabled
        cameraOverlayMuteMicBtn.setImageResource(muteMicResourcesArray[enabled.intValue()])
        cameraOverlayMuteMicBtn.isActivated = enabled
    }

    fun enableBeautification(enabled: Boolean) {
        beautyEnabled = enabled
        invalidateBeautificationView()
    }

    fun markDeletableEntry() {
        cameraOverlayTimeLineRecorderView.markDeletableEntry()
    }

    fun resetDeletableEntry() {
        cameraOverlayTimeLineRecorderView.resetDeletableEntry()
    }

    fun setMaskApplied(applied: Boolean) {
        maskApplied = applied
        invalidateMaskEffectBtn()
    }

    fun enableExposure(value: Boolean) {
        cameraGesturesView.isExposureGestureEnabled = value
    }

    /**
     * The storage permission is checked again every time the container is shown, choosing between
     * the gallery content and the permission button.
     */
    fun toggleBackgroundSeparationUI(show: Boolean) {
        cameraOverlayEffectBgContainer.isVisible = show
        if (show) {
            setupBackgroundMaskContainer(context.permissionsGranted(permissionsForStorage))
        }
    }

    /**
     * List visibility follows emptiness at once. After the diff is applied and the lifecycle
     * reaches CREATED, the first checked thumb is scrolled into view and applied; when none is
     * checked, indexOfFirst returns -1 and nothing happens.
     */
    fun setBackgroundMaskThumbs(thumbs: List<CheckableSimpleGalleryResource>) {
        bgEffectGalleryListView.isVisible = thumbs.isNotEmpty()
        bgEffectEmptyTextView.isVisible = thumbs.isEmpty()
        bgEffectTrobber.isVisible = false
        bgEffectsAdapter.submitList(thumbs) {
            whenStateAtLeast(Lifecycle.State.CREATED) {
                if (thumbs.isNotEmpty()) {
                    val selectedPos = thumbs.indexOfFirst { it.checked }

                    if (selectedPos in thumbs.indices) {
                        bgEffectGalleryListView.scrollToPosition(selectedPos)
                        // The checked thumb is applied as the background as well.
                        actionCallback?.onApplySelectedBackground(thumbs[selectedPos].data)
                    }
                }
            }
        }
    }

    fun setupBackgroundMaskContainer(hasGalleryPermission: Boolean) {
        if (hasGalleryPermission) {
            setupWithContent()
        } else {
            setupWithPermissionBtn()
        }
    }

    /**
     * Attaches the background adapter, which builds it through the getter, and then asks the host
     * for resources; the list's visibility is set later by setBackgroundMaskThumbs.
     */
    private fun setupWithContent() {
        bgEffectGalleryPermissionBtn.isVisible = false
        bgEffectHintView.text = context.getString(R.string.background_effect_list_hint)
        bgEffectOpenGalleryBtn.isVisible = true
        bgEffectGalleryListView.let {
            it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false)
            it.adapter = bgEffectsAdapter
            it.itemAnimator = null
        }

        actionCallback?.onRequestResourcesForBackground()
    }

    /**
     * Hides every gallery control except the permission button and shows the permission hint.
     */
    private fun setupWithPermissionBtn() {
        bgEffectGalleryPermissionBtn.isVisible = true
        bgEffectGalleryListView.isVisible = false
        bgEffectEmptyTextView.isVisible = false
        bgEffectOpenGalleryBtn.isVisible = false
        bgEffectTrobber.isVisible = false
        bgEffectHintView.text = context.getString(R.string.background_effect_list_permission)
    }

    fun setColorEffectApplied(applied: Boolean) {
        colorEffectApplied = applied
        invalidateColorEffectBtn()
    }

    /**
     * With the picker open and X2 chosen, the icon comes from the selected map; the button is
     * activated for any speed other than DEFAULT, and a speed missing from the maps leaves the
     * icon unchanged.
     */
    fun setRecordingSpeedIcon(cameraSpeed: CameraSpeed) {
        selectedCameraSpeed = cameraSpeed
        val resource = if (speedOptionsShown) {
            speedRecordingResourcesSelectedMap[cameraSpeed]
        } else {
            speedRecordingResourcesMap[cameraSpeed]
        }
        resource?.let {
            cameraOverlaySpeedBtn.setImageResource(it)
            cameraOverlaySpeedBtn.isActivated = cameraSpeed != CameraSpeed.DEFAULT
        }
    }

    /**
     * The flag is updated before the icon is reapplied, so setRecordingSpeedIcon picks from the
     * map that matches the new picker state.
     */
    private fun showSpeedOptions(show: Boolean) {
        showSpeedOptionsBehaviour(show)

        speedOptionsShown = show

        selectedCameraSpeed?.let {
            setRecordingSpeedIcon(it)
        }
    }

    /**
     * With track names shown, "Song" by "Band" becomes description "Song - Band" and an empty
     * subtitle when the icon has no subtitle, or description "Song" and subtitle "Band" when it
     * has one. A null track shows the default music label. musicTrackName is stored even when
     * names are hidden, so the icon state still updates.
     */
    fun setTrackName(trackName: String?, artist: String?) {
        var localArtist = artist
        musicTrackName = trackName
        if (showTrackName) {
            if (trackName != null && localArtist != null) {
                musicIconView.apply {
                    setDescriptionGravity(Gravity.START)
                    if (!subtitleAvailable) {
                        musicTrackName = "$trackName - $localArtist"
                        localArtist = ""
                    }
                }
            }

            musicIconView.setDescription(musicTrackName ?: context.getString(R.string.control_description_music))
            musicIconView.setSubtitle(localArtist ?: EMPTY_TEXT)
        }
        invalidateMusicIcon()
    }

    /**
     * The delete button is shown only next to the top music button and only when a track is
     * applied.
     */
    fun setTrackDeleteVisibility(hasTrack: Boolean) {
        this.trackApplied = hasTrack

        cameraOverlayMusicDeleteBtn.isVisible = cameraOverlayMusicTopBtn.isVisible && hasTrack
    }

    /**
     * Dims or restores the music icon and its delete button together.
     */
    private fun setMusicEnabled(enabled: Boolean) {
        musicIconView.setEnabledAlfa(enabled)
        cameraOverlayMusicDeleteBtn.setEnabledAlfa(enabled)
    }

    /**
     * Loads the image into the gallery button with the configured corner radius; without an image
     * loader only the background and description change.
     */
    fun prepareGalleryIconWithLastResource(sourceUri: Uri) {
        cameraOverlayGalleryBtn.apply {
            setImageBackgroundResource(galleryBackgroundRes)
            imageLoader?.loadImage(
                imageView,
                sourceUri,
                cornerRadiusPx = iconGalleryRadius.toInt()
            )
            setContentDescription(R.string.titled_image_icon_cd_resource)
        }
    }

    fun prepareEmptyGalleryIcon() {
        cameraOverlayGalleryBtn.apply {
            setImageBackgroundResource(0)
            setImageResource(galleryEmptyRes)
            setContentDescription(R.string.titled_image_icon_cd_empty)
        }
    }

    fun deleteVideoRecordedEntries() {
        cameraOverlayTimeLineRecorderView.clear()
    }

    /**
     * The slider container is shown only when the first effect is a color effect and intensity is
     * enabled; an empty list counts as not color effects. Scrolling and slider reset wait until
     * the diff is applied and the lifecycle reaches CREATED.
     */
    fun showEffects(newEffects: List<CheckableArEffect>, isCameraViewStateChanged: Boolean) {

        // Type id 1000 marks color effects (LUTs)
        val isLutsList = newEffects.firstOrNull()?.let { effect ->
            effect.arEffect?.typeId == 1000
        } ?: false

        lutIntensityContainer.isVisible = isLutsList && isLutIntensityEnabled

        effectsAdapter.submitList(newEffects) {
            whenStateAtLeast(Lifecycle.State.CREATED) {
                scrollToEffect(newEffects, isCameraViewStateChanged)
                enableLutProgress(isLutsList)
            }
        }
    }

    /**
     * The index is found through the first checked item, or -1 if none. It scrolls when that index
     * is past the first item or when the state just changed; a checked first item with no state
     * change leaves the position alone.
     */
    private fun scrollToEffect(effectsList: List<CheckableArEffect>, isCameraViewStateChanged: Boolean) {
        val selectedIndex = effectsList
            .let { list -> list.find { it.checked }?.let { effect -> list.indexOf(effect) } } ?: -1

        if (selectedIndex > 0 || isCameraViewStateChanged) {
            cameraEffectsRv.scrollToPosition(selectedIndex)
        }
    }

    fun getEffectTypeId(): Int? {
        return effectsAdapter.getTypeId()
    }

    fun clearEffects() {
        effectsAdapter.clear()
    }

    fun setCameraFps(fps: Int) {
        cameraOverlayCameraFpsView.text = "Camera fps: $fps"
    }

    fun setRenderFps(fps: Int) {
        cameraOverlayRenderFpsView.text = "Render fps: $fps"
    }

    /**
     * One frame is 33 ms here, so an exposure time of 40 ms takes the first color and 20 ms the
     * second.
     */
    fun setExposureInfo(iso: Int, time: Int) {
        cameraOverlayExposureInfo.text = "Iso=$iso  ${time}ms"
        val oneFrame = TimeUnit.SECONDS.toMillis(1L) / FRAME_PER_SECOND
        cameraOverlayExposureInfo.setTextColor(if (time >= oneFrame) 0xFFFF00FF.toInt() else 0xFFFFFF00.toInt())
    }

    /**
     * The panel starts offset down by its own measured height and slides up over 250 ms, becoming
     * visible when the animation starts.
     */
    private fun showEffects() {
        cameraEffectsParentView.apply {
            translationY = measuredHeight * 1f
            val translateY = shiftToTopAnimator()
            arrayOf(translateY).animate(
                duration = 250L,
                onStart = {
                    visibility = VISIBLE
                }
            )
        }
    }

    /**
     * The panel slides down over 250 ms and turns invisible only when the animation ends.
     */
    private fun hideEffects() {
        cameraEffectsParentView.apply {
            val translateY = shiftToBottomAnimator()
            arrayOf(translateY).animate(
                duration = 250,
                onEnd = {
                    visibility = INVISIBLE
                }
            )
        }
    }

    private fun showSpeedOptionsBehaviour(show: Boolean) {
        cameraOverlaySpeedPickerView.visibility = if (show) VISIBLE else INVISIBLE
    }

    /**
     * Applies each control's visibility from the state. The interval button is only ever hidden
     * here, during recording. The music background and delete button follow the top music button's
     * visibility after musicIconView is set.
     */
    private fun invalidateOverlayViews(states: OverlayViewsStates) {
        if (isVideoRecording) {
            timeIntervalBtn.isVisible = false
        }
        cameraOverlayRecordButtonContainer.isVisible = states.recordBtnState
        cameraOverlaySpeedBtn.isVisible = states.speedState
        cameraOverlaySpeedPickerParentView.isVisible = states.speedState
        musicIconView.isVisible = states.musicState
        cameraOverlayMusicTopBtnBackground.isVisible = cameraOverlayMusicTopBtn.isVisible
        cameraOverlayMusicDeleteBtn.isVisible =
            cameraOverlayMusicTopBtn.isVisible && trackApplied
        cameraOverlayMuteMicBtn.isVisible = states.microphoneState
        cameraOverlayPipBtn.isVisible = states.pipState
        recordModeTabLayout.visibility = states.recordingModeState
        cameraOverlayCameraFpsView.isVisible = states.debugInfoState
        cameraOverlayRenderFpsView.isVisible = states.debugInfoState
        cameraOverlayDebugBtn.isVisible = states.debugInfoState
        cameraOverlayExposureInfo.isVisible = states.debugInfoState
        cameraOverlayTimerBtn.isVisible = states.timerState
        cameraOverlaySwitchBtn.isVisible = states.cameraSwitchState
        cameraOverlayFlashlightBtn.isVisible = states.flashlightState
        cameraOverlayTimeLineRecorderView.visibility = states.timelineRecorderState
        cameraOverlayBeautyBtn.isVisible = states.beautyState
        cameraOverlayMasksBtn.isVisible = states.masksState
        cameraOverlayColorEffectsBtn.isVisible = states.colorsState
        cameraOverlayDeleteLastBtn.isVisible = states.deleteLastState
        cameraOverlayGalleryBtn.isVisible = states.galleryState
        cameraOverlayNextBtn.isVisible = states.nextState
        cameraOverlayCloseView.visibility = states.closeState
    }

    /**
     * Called once from init to give every toggle button its icon, activated state and visibility
     * from the current flags.
     */
    private fun invalidateState() {
        invalidateMusicIcon()
        invalidateBeautificationView()
        invalidateFlashlight()
        invalidatePipBtn()
        invalidateMaskEffectBtn()
        invalidateCameraFacingSwitcher()
        invalidateColorEffectBtn()
        invalidateMicrophoneView()
        invalidateSpeedView()
    }

    private fun invalidateMicrophoneView() {
        cameraOverlayMuteMicBtn.apply {
            setImageResource(muteMicResourcesArray[muteMicEnabled.intValue()])
            isActivated = muteMicEnabled
            // Visible only in video mode and when muting is supported.
            isVisible = supportsMuteMic && recordMode == RecordMode.Video
        }
    }

    private fun invalidateSpeedView() {
        cameraOverlaySpeedBtn.apply {
            // Speed controls need speed support, no PiP support and video mode.
            this.isVisible = supportsSpeedRecording && !supportsPip && recordMode == RecordMode.Video
        }
        cameraOverlaySpeedPickerParentView.apply {
            this.isVisible = supportsSpeedRecording && !supportsPip && recordMode == RecordMode.Video
        }
    }

    private fun invalidateFlashlight() {
        cameraOverlayFlashlightBtn.apply {
            setImageResource(flashLightResourcesArray[flashlightEnabled.intValue()])
            isActivated = flashlightEnabled
            // Visible only when the back camera allows the flashlight and the feature is
            // supported.
            this.isVisible = flashlightAllowed && supportsFlashlight
        }
    }

    private fun invalidateCameraFacingSwitcher() {
        cameraOverlaySwitchBtn.setImageResource(switchResourcesArray[isCameraFacingBack.intValue()])
    }

    private fun invalidateBeautificationView() {
        cameraOverlayBeautyBtn.apply {
            setImageResource(beautyResourcesArray[beautyEnabled.intValue()])
            isActivated = beautyEnabled
        }
    }

    private fun invalidateMaskEffectBtn() {
        cameraOverlayMasksBtn.apply {
            setImageResource(maskResourcesArray[maskApplied.intValue()])
            isActivated = maskApplied
        }
    }

    private fun invalidateColorEffectBtn() {
        cameraOverlayColorEffectsBtn.apply {
            setImageResource(colorEffectResourcesArray[colorEffectApplied.intValue()])
            isActivated = colorEffectApplied
        }
    }

    private fun invalidatePipBtn() {
        cameraOverlayPipBtn.apply {
            setImageResource(pipResourcesArray[pipEnabled.intValue()])
            isActivated = pipEnabled
        }
    }

    private fun invalidateMusicIcon() {
        // The icon shows the on variant whenever a track name is set, and music stays enabled only
        // while nothing is recorded.
        musicIconView.setImageResource(musicResourcesArray[(musicTrackName != null).intValue()])
        setMusicEnabled(isDurationListEmpty())
        musicIconView.isActivated = musicTrackName != null
    }

    fun addRecordedDuration(duration: Long) {
        cameraOverlayTimeLineRecorderView.apply {
            // The timeline receives the new piece together with the host's minimum chunk duration,
            // 0 without a callback.
            addDuration(duration, actionCallback?.getMinChunkDurationMs() ?: 0L)
        }
    }

    fun setCheckedEffectActionCallback(actionCallback: CheckableArEffectsAdapter.ActionCallback) {
        effectsAdapter.actionCallback = actionCallback
    }

    fun deleteLast() {
        cameraOverlayTimeLineRecorderView.deleteLast()
    }

    fun setSpeed(speed: CameraSpeed) {
        cameraOverlaySpeedPickerView.setSelectedByTag(speed)
    }

    /**
     * Photo mode captures on release. In video mode a press toggles recording on ACTION_DOWN, and
     * a release after a long hold toggles it again; both toggles are throttled by the
     * ActionHandler's interval check.
     */
    private fun handlePlayButtonTouchEvent(playBtnView: View, event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The press time is recorded before the throttle check, so even a throttled press
                // counts for tap recognition on release.
                playClickedAt = System.currentTimeMillis()
                if (actionHandler.isLastTimeClickGreaterInterval()) {
                    actionHandler.setLastTimeClicked(SystemClock.elapsedRealtime())
                    if (recordMode == RecordMode.Video) {
                        actionCallback?.onVideoRecordingClick()
                    }
                }
                // The baseline is the button's top, in the same coordinate space that ACTION_MOVE
                // compares with rawY.
                prevY = playBtnView.getLocationRect().top.toFloat()
            }

            MotionEvent.ACTION_UP -> {
                if (recordMode == RecordMode.Photo) {
                    actionCallback?.onPhotoCapturingClick()
                } else if (isVideoRecording && !recognizePlayClick()) {
                    if (actionHandler.isLastTimeClickGreaterInterval()) {
                        actionHandler.setLastTimeClicked(SystemClock.elapsedRealtime())
                        actionCallback?.onVideoRecordingClick()
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Zoom needs recording, more than one batched history sample and a finger above
                // the button's top.
                if (isVideoRecording
                    && event.historySize > 1
                    && event.rawY.toInt() < playBtnView.getLocationRect().top
                ) {
                    // Positive when the finger moves up: moving from a baseline of 800 to a rawY
                    // of 780 gives 20.
                    val zoomValue = prevY - event.rawY
                    CameraZoomHandler.calculateZoom(zoomValue) {
                        actionCallback?.onZoomChangedCallback(it)
                    }
                    prevY = event.rawY
                }
            }
        }
    }

    /**
     * Pressed at 1000 ms and released at 1700 ms gives 700 ms, within the 800 ms limit, so the
     * press counts as a tap.
     */
    private fun recognizePlayClick(): Boolean =
        playClickedAt != NOT_TRACKED_CLICK_TIME
            && System.currentTimeMillis() - playClickedAt <= DURATION_TO_RECOGNIZE_CLICK

    /**
     * The container is shown and the listener configured and attached before the animation starts,
     * so the start events reach it.
     */
    private fun playTimerAnimation(isForVideo: Boolean, timerState: TimerEntry) {
        cameraOverlayTimerContainer.visibility = VISIBLE
        startTimerAnimatorListener.isForVideo = isForVideo
        timerAnimationProvider?.setCallback(startTimerAnimatorListener)
        timerAnimationProvider?.animate(timerState)
    }

    private fun cancelTimerAnimation() {
        timerAnimationProvider?.cancel()
    }

    /**
     * posId matches the integer stored in the music position attribute.
     */
    private enum class MusicIconPosition(val posId: Int) {
        LEFT(0),
        TOP(1);

        companion object {

            fun getPositionById(id: Int): MusicIconPosition {
                // Any id that matches no position falls back to LEFT.
                return values().firstOrNull { it.posId == id } ?: LEFT
            }
        }
    }

}
