/*
 * Runs the camera capture screen: it connects a CameraOverlayView's controls to a CameraViewModel,
 * observes the view model's LiveData streams to keep the overlay in step, and passes results such
 * as gallery picks, music tracks and recorded clips to the host through OnActionCallback and
 * OnGalleryResultHandler. onAttach resolves the host callbacks and registers back handling,
 * onViewCreated sets up the camera surface, overlay and observers, onResume opens the camera once
 * permission is granted, and onPause closes it. Recorded clips build up in the view model's
 * videoRecordingTimeline, and the overlay mirrors it as a list of durations. goNext and
 * moveNextScreen pass that list to the trimmer or the editor. Effect type ids send each selection
 * down either the LUT path or the mask path.
 */
package com.fenriro.sdk.cameraui.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toFile
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData

import com.fenriro.android.sdk.camera.Facing
import com.fenriro.sdk.arcloud.data.source.EffectNotFoundException
import com.fenriro.sdk.arcloud.data.source.EffectsServerException
import com.fenriro.sdk.arcloud.data.source.MaskNotFoundException
import com.fenriro.sdk.arcloud.data.source.NotEnoughDiskSpaceException
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.arcloud.ext.UnpackFileException
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.data.CameraExposureAnimationProvider
import com.fenriro.sdk.cameraui.data.CameraRecordingAnimationProvider
import com.fenriro.sdk.cameraui.data.CameraTimerAnimationProvider
import com.fenriro.sdk.cameraui.data.CameraTimerUpdateProvider
import com.fenriro.sdk.cameraui.data.OnTimerButtonActionHandler
import com.fenriro.sdk.cameraui.data.PipConfig
import com.fenriro.sdk.cameraui.data.TimerEntry
import com.fenriro.sdk.cameraui.domain.BgEffectVideoException
import com.fenriro.sdk.cameraui.domain.CameraAlertType
import com.fenriro.sdk.cameraui.domain.ResetChangesAlert
import com.fenriro.sdk.cameraui.domain.TakePhotoNoSpaceException
import com.fenriro.sdk.cameraui.domain.TakePhotoNoTimeException
import com.fenriro.sdk.cameraui.session.CameraSessionType
import com.fenriro.sdk.cameraui.ui.alert.ResetAlertType
import com.fenriro.sdk.cameraui.ui.pip.PipHeadphonesDialog
import com.fenriro.sdk.cameraui.ui.pip.PipSettingsDialog
import com.fenriro.sdk.cameraui.ui.widget.CameraGesturesView
import com.fenriro.sdk.cameraui.ui.widget.CameraOverlayView
import com.fenriro.sdk.cameraui.ui.widget.TimeLineRecorderView
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.OnGalleryResultHandler
import com.fenriro.sdk.core.data.Session
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.TrackDataValidationResult
import com.fenriro.sdk.core.domain.ActionHandler
import com.fenriro.sdk.core.domain.BackgroundSeparationActionDataProvider
import com.fenriro.sdk.core.domain.EffectPlayerActionDataProvider
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.domain.MediaNavigationProcessor
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.domain.ScannerActionDataProvider
import com.fenriro.sdk.core.domain.handleOneActionPerInterval
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ext.doOnTabSelected
import com.fenriro.sdk.core.ext.getDescription
import com.fenriro.sdk.core.ext.isFileUrl
import com.fenriro.sdk.core.ext.isNetworkUnavailableError
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams
import com.fenriro.sdk.core.ui.ActiveAudioTrackObserver
import com.fenriro.sdk.core.ui.CameraPermissionRequestConsumer
import com.fenriro.sdk.core.ui.CameraPermissionRequestHandler
import com.fenriro.sdk.core.ui.CheckableArEffectsAdapter
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.GalleryPermissionRequestConsumer
import com.fenriro.sdk.core.ui.GalleryPermissionRequestHandler
import com.fenriro.sdk.core.ui.OnMusicTrackHandler
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.ext.getPermissionsForCamera
import com.fenriro.sdk.core.ui.ext.getPermissionsForStorage
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.permissionsGranted
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.ext.showSnackbar
import com.fenriro.sdk.core.ui.ext.showTopToast
import com.fenriro.sdk.core.ui.widget.TitledImageView
import com.fenriro.sdk.core.ui.widget.WaitDialogView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import java.io.IOException
import java.lang.ref.WeakReference
import java.text.MessageFormat
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode

import org.koin.android.ext.android.inject
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Implements the timer, music, audio-track and permission consumer interfaces so those flows can
 * call back into this fragment. The host answers permission requests by calling
 * onGalleryPermissionsGranted and onCameraPermissionsGranted.
 */
class CameraFragment : SdkBaseFragment(), OnMusicTrackHandler, OnTimerButtonActionHandler, ActiveAudioTrackObserver,
    GalleryPermissionRequestConsumer, CameraPermissionRequestConsumer {

    companion object {
        const val TAG = "CameraFragment"

        /**
         * Argument keys for the bundle built by newInstance. Only the session type and PiP config
         * are read lazily; the audio track is read only when a restored session starts.
         */
        const val EXTRA_AUDIO_TRACK_DATA = "EXTRA_AUDIO_TRACK_DATA"
        const val EXTRA_PICTURE_IN_PICTURE_CONFIG = "EXTRA_PICTURE_IN_PICTURE_CONFIG"
        const val EXTRA_SESSION_TYPE = "EXTRA_SESSION_TYPE"

        /**
         * Builds the fragment with all three arguments in its bundle. Track data and PiP config
         * may be null, and sessionType defaults to NEW_SESSION. Instances made some other way lack
         * EXTRA_SESSION_TYPE, and the sessionType cast then fails.
         */
        @JvmStatic
        fun newInstance(
            audioTrackData: TrackData?,
            pictureInPictureConfig: PipConfig?,
            sessionType: CameraSessionType = CameraSessionType.NEW_SESSION
        ) = CameraFragment().also { f ->
            f.arguments = bundleOf(
                EXTRA_AUDIO_TRACK_DATA to audioTrackData,
                EXTRA_PICTURE_IN_PICTURE_CONFIG to pictureInPictureConfig,
                EXTRA_SESSION_TYPE to sessionType,
            )
        }
    }

    /**
     * Koin resolves this lazily on first access, with the activity's base context as a parameter,
     * so it must not be read before the fragment is attached. initOverlay hands it to the overlay.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(requireActivity().baseContext) }

    /**
     * Each named qualifier selects a separate DurationFormatter binding: this one goes to the
     * overlay's timeline, the next to the overlay's general duration display, and the third
     * formats the time-interval button label.
     */
    private val timelineDurationFormatter: DurationFormatter by inject(named("cameraTimelineDurationFormatter"))

    private val durationFormatter: DurationFormatter by inject(named("galleryDurationFormatter"))

    private val videoTimeIntervalFormatter: DurationFormatter by inject(named("videoTimeIntervalFormatter"))

    /**
     * Consulted by shouldGoToTrimmer before any navigation; a false result stops moveNextScreen
     * before it does anything.
     */
    private val navigationToTrimHandler: MediaNavigationProcessor by inject()

    override val layoutId: Int = R.layout.fragment_camera

    /**
     * Collects the views that receive window insets: every direct child of cameraParentView except
     * the surface, the overlay and the wait dialog, plus the timeline recorder view nested inside
     * the overlay. The full-screen views are left out so the preview and overlay are not shifted;
     * only the timeline inside the overlay is adjusted.
     */
    override fun getViewsToApplyInsets(): Sequence<View> =
        requireView().findViewById<ConstraintLayout>(R.id.cameraParentView).children
            .filter { view ->
                view != requireView().findViewById<SurfaceView>(R.id.surfaceView) &&
                    view != requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView) &&
                    view != requireView().findViewById<WaitDialogView>(R.id.cameraWaitDialog)
            } + requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
            .findViewById<TimeLineRecorderView>(R.id.cameraOverlayTimeLineRecorderView)

    /**
     * Only the top system-window inset is kept. It is stored by copying screenSizeParams with that
     * value as the copy's first argument, and the result replaces the whole object rather than
     * changing it in place.
     */
    override val onApplyInsets: (WindowInsets) -> Unit = { insets ->
        cameraViewModel.screenSizeParams = cameraViewModel.screenSizeParams.copy(insets.systemWindowInsetTop)
    }

    /**
     * Read once, on the main thread (hence no synchronization). The non-null cast throws if the
     * argument is missing.
     */
    private val sessionType by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getSerializable(EXTRA_SESSION_TYPE) as CameraSessionType
    }

    /**
     * Nullable: a missing config leads to EMPTY picture-in-picture source params when the view
     * model is created, and is passed as null to isOpenPipSettings.
     */
    private val pipConfig by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<PipConfig>(EXTRA_PICTURE_IN_PICTURE_CONFIG)
    }

    /**
     * Contract the host must implement, as parent fragment or activity, to receive camera
     * lifecycle and navigation events. It also extends both permission-request handler interfaces.
     */
    interface OnActionCallback : GalleryPermissionRequestHandler, CameraPermissionRequestHandler {

        /**
         * Forwarded from the view model's cameraOpening stream for as long as the view exists.
         */
        fun onCameraOpening(opening: Boolean)

        /**
         * Called once at the end of onViewCreated, after all observers and overlay wiring are in
         * place.
         */
        fun onCameraOverlayReady()

        /**
         * Driven by keepScreenOnData events, for example while recording.
         */
        fun cameraKeepScreenOn(keep: Boolean)

        /**
         * Called from moveNextScreen with the prepared timeline and the current music track, when
         * trimming is not supported.
         */
        fun onCameraOpenEditor(videos: List<VideoDetails>, trackData: TrackData?)

        /**
         * Called instead of onCameraOpenEditor when the view model reports
         * supportsTrimRecordedVideo.
         */
        fun onCameraOpenTrimmer(videos: List<VideoDetails>, trackData: TrackData?)

        fun onCameraOpenTextOnMask()
    }

    /**
     * Resolved in onAttach and cleared in onDetach. Every use goes through ?., so calls made while
     * detached or without a matching host do nothing.
     */
    private var actionCallback: OnActionCallback? = null
    /**
     * Receives gallery selections from openGallery, tagged with the current openGalleryMode. It
     * has the same attach and detach lifecycle as actionCallback.
     */
    private var galleryResultHandler: OnGalleryResultHandler? = null
    /**
     * Remembers which flow needs storage access so that onGalleryPermissionsGranted can resume it.
     * openGallery and the background permission button set it.
     */
    private var openGalleryMode: OpenGalleryMode = OpenGalleryMode.NORMAL
    /**
     * True while the masks panel is shown, set through setMasksVisible. Together with
     * touchableEffectApplied it sends single taps to the mask touch listener instead of exposure
     * metering.
     */
    private var isMasksVisible = false
    /**
     * Copied from the active effect's usesTouches flag in prepareUiForArEffect.
     */
    private var touchableEffectApplied = false
    /**
     * Effects data currently observed by the effects panel.
     */
    private var observedEffectsData: LiveData<*>? = null
    /**
     * Must be assigned by defineTimelineMode before initOverlay reads it. onViewCreated keeps that
     * order; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var timeLineMode: TimeLineRecorderView.TimeLineMode

    /**
     * Starts enabled, so this fragment intercepts back presses. finishInternal disables it when
     * the camera should close, so a later back press reaches the host.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // handleBackPressed picks an action by priority: stop recording, wait for a photo,
            // reset the UI state, ask to discard changes, or close.
            val handled = handleBackPressed()
            if (!handled) {
                finishInternal(true)
            }
        }
    }

    /**
     * The view model is obtained through a store provider and a factory provider, each given a
     * lambda that returns the hosting activity, and through the fragment's Koin scope. The factory
     * also receives picture-in-picture source params built from the PiP config.
     */
    private val cameraViewModel: CameraViewModel by createViewModelLazy(
        CameraViewModel::class,
        CameraViewModelStoreProvider { requireActivity() },
        factoryProducer = CameraViewModelFactoryProvider({ requireActivity() }, null, {
        // With no PipConfig the view model gets PictureInPictureSourceParams.EMPTY; otherwise it
        // gets params wrapping the config's video.
        parametersOf(
            pipConfig?.let { PictureInPictureSourceParams(it.video) } ?: PictureInPictureSourceParams.EMPTY
        )
    }, getKoinScope()))

    // Effect type ids: 1000 - color effect (LUT), 1001 - mask
    private val checkedEffectActionCallback = object : CheckableArEffectsAdapter.ActionCallback {
        // A tap on an already checked effect cancels it and a tap on an unchecked one applies it.
        // In both cases the view model then toggles its record of the last LUT or mask, chosen by
        // the effect's type id. Other type ids are applied or cancelled but not recorded.
        override fun onEffectSelected(checkableEffect: CheckableArEffect) {
            if (!checkableEffect.checked) {
                onEffectSelected(checkableEffect.arEffect)
            } else {
                onCancelEffect()
            }
            when (checkableEffect.arEffect.typeId) {
                1000 -> cameraViewModel.toggleLastLutEffect(checkableEffect)
                1001 -> cameraViewModel.toggleLastMaskEffect(checkableEffect)
            }
        }

        // Marks the item as downloading and stores it as the last LUT or mask. It then cancels any
        // current mask, for either effect type, before starting the download in the view model.
        override fun onStartDownloading(checkableEffect: CheckableArEffect, position: Int) {
            checkableEffect.isDownloading = true
            when (checkableEffect.arEffect.typeId) {
                1000 -> cameraViewModel.setLastLutEffect(checkableEffect)
                1001 -> cameraViewModel.setLastMaskEffect(checkableEffect)
            }
            cameraViewModel.cancelMask()
            cameraViewModel.downloadEffect(checkableEffect)
        }

        // Cancelling a download needs no action from this fragment.
        override fun onCancelDownloading(checkableEffect: CheckableArEffect) = Unit
    }

    private val cameraGestureCallback = object : CameraGesturesView.CameraGestureCallback {
        // Pinch zoom goes straight to the view model; the overlay callback in initOverlay forwards
        // zoom the same way.
        override fun onZoomChangedCallback(zoom: Int) {
            cameraViewModel.applyZoom(zoom)
        }

        override fun onSingleTapConfirmed(
            event: MotionEvent,
            xPosition: Float,
            yPosition: Float
        ) {
            // While the masks panel is open or the active effect uses touches, the raw event goes
            // to the view model's mask touch listener, measured against the surface view. If there
            // is no listener, the tap is dropped.
            if (isMasksVisible || touchableEffectApplied) {
                cameraViewModel.getMaskTouchListener()?.onTouch(requireView().findViewById(R.id.surfaceView), event)
            } else {
                // Otherwise the tap places the exposure animation and meters exposure at that
                // point. If the surface view is not found, 0 is passed for its width and height.
                playExposureAnimation(xPosition, yPosition)
                cameraViewModel.applyExposureAtPoint(
                    xPosition,
                    yPosition,
                    requireView().findViewById<SurfaceView>(R.id.surfaceView)?.width ?: 0,
                    requireView().findViewById<SurfaceView>(R.id.surfaceView)?.height ?: 0
                )
            }
        }

        override fun onSwitchFacing() {
            // Double-tap switching happens only when the camera config allows it. It fires a click
            // on the switch button, so it goes through the same per-interval action handler as a
            // manual tap.
            if (cameraViewModel.cameraConfig.switchFacingOnDoubleTap) {
                requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                    .findViewById<TitledImageView>(R.id.cameraOverlaySwitchBtn).performClick()
            }
        }
    }

    /**
     * initOverlay does not cover this view: onResume adds the provider's view to cameraParentView,
     * onPause removes it, and playExposureAnimation positions it.
     */
    private val animationExposureProvider: CameraExposureAnimationProvider by inject()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment takes priority over the hosting context. If neither implements the
        // interface, the problem is logged and the callback stays null.
        actionCallback = when {
            (parentFragment is OnActionCallback) -> {
                parentFragment as OnActionCallback
            }
            (this.context is OnActionCallback) -> {
                this.context as OnActionCallback
            }
            this.context == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(javaClass.simpleName, "Can not get ${OnActionCallback::class.java.simpleName} callback")
                null
            }
        }

        // Resolved the same way as actionCallback: parent fragment first, then context, otherwise
        // logged and left null.
        galleryResultHandler = when {
            (parentFragment is OnGalleryResultHandler) -> {
                parentFragment as OnGalleryResultHandler
            }
            (this.context is OnGalleryResultHandler) -> {
                this.context as OnGalleryResultHandler
            }
            this.context == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(javaClass.simpleName, "Can not get ${OnGalleryResultHandler::class.java.simpleName} callback")
                null
            }
        }

        // Registered with this fragment as lifecycle owner, so the dispatcher uses the callback
        // only while the fragment is at least started and removes it when the fragment is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            backPressedCallback
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "CameraFragment - onCreate")

        // The view model receives only a weak reference to this fragment, so the reference does
        // not keep the fragment reachable.
        cameraViewModel.onCreate(WeakReference(this))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "CameraFragment - onViewCreated")

        // Runs first because initOverlay passes timeLineMode to the overlay.
        defineTimelineMode()
        // The camera is bound to the surface view before the overlay is configured and before any
        // observer is registered.
        cameraViewModel.initCamera(requireView().findViewById(R.id.surfaceView))
        initOverlay()
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
            .setCheckedEffectActionCallback(checkedEffectActionCallback)
        // Event-wrapped streams are read through getContentIfNotHandled, so a value that has
        // already been handled is not acted on again.
        cameraViewModel.lastGalleryResourceData.observe(
            viewLifecycleOwner,
            { it?.getContentIfNotHandled()?.let { handleGalleryResourceResult(it) } })
        cameraViewModel.currentSessionData.observe(
            viewLifecycleOwner,
            { it?.getContentIfNotHandled()?.let { updateSession(it) } })

        // Photo-capture failures are turned into user text by getMessage and shown as a long
        // snackbar.
        cameraViewModel.takePhotoAlertReason.observe(
            viewLifecycleOwner,
            { event ->
                event?.getContentIfNotHandled()?.let { throwable ->
                    requireView().findViewById<ConstraintLayout>(R.id.cameraParentView)
                        .showSnackbar(getMessage(throwable), Snackbar.LENGTH_LONG)
                }
            }
        )

        // Every track change, including null for a cleared track, refreshes the overlay's track
        // label and delete button through setCameraMusicTrack.
        cameraViewModel.activeAudioTrack.observe(viewLifecycleOwner, this::setCameraMusicTrack)

        cameraViewModel.errorToastData.observe(
            viewLifecycleOwner,
            { event ->
                event?.getContentIfNotHandled()?.let { throwable ->
                    requireView().findViewById<ConstraintLayout>(R.id.cameraParentView)
                        .showSnackbar(getMessage(throwable), Snackbar.LENGTH_LONG)
                }
            }
        )

        // Only a true value shows the headphones dialog; false is ignored.
        cameraViewModel.showPipHeadphonesAlertData.observe(
            viewLifecycleOwner,
            { event ->
                event?.getContentIfNotHandled()?.let { headphonesConnected ->
                    if (headphonesConnected) showPipHeadphonesAlert()
                }
            }
        )

        // The overlay gets the full duration list first, then the recording-finished notice with
        // the same list.
        cameraViewModel.cameraRecordingFinishedData.observe(
            viewLifecycleOwner,
            { event ->
                event?.getContentIfNotHandled()?.let { videoDurations ->
                    Log.d(TAG, "cameraRecordingFinished VIDEO_DURATIONS:$videoDurations")

                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .setVideoDurations(videoDurations)
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .onVideoRecordingFinished(videoDurations)
                }
            }
        )

        // Render fps, camera fps, debug text and capture info only feed the overlay's diagnostic
        // displays. nonNull filters out null values before they reach the observers.
        cameraViewModel.renderFpsData
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { fps ->
                    Log.d(TAG, "Camera render fps = $fps")

                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .setRenderFps(fps)
                }
            )

        // When the time interval changes, the button label is reformatted, the timeline mode is
        // rebuilt from the view model's current maximum duration, and the result is pushed to the
        // overlay.
        cameraViewModel.videoTimeIntervalValue
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { duration ->
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .findViewById<AppCompatTextView>(R.id.timeIntervalBtn).text =
                        videoTimeIntervalFormatter.format(duration)
                    defineTimelineMode()
                    setTimeLineMode()
                }
            )

        cameraViewModel.cameraFpsData
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { fps ->
                    Log.d(TAG, "Camera frames fps = $fps")

                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .setCameraFps(fps)
                }
            )

        cameraViewModel.debugMessageInfoData
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { debugMessage ->
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .setCameraInfoText(debugMessage)
                }
            )

        cameraViewModel.captureInfoData
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { captureInfo ->
                    Log.d(
                        TAG,
                        "Camera iso = ${captureInfo.first} time = ${captureInfo.second}"
                    )

                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .setExposureInfo(captureInfo.first, captureInfo.second)
                }
            )

        // Only the start of recording triggers the animation; a false value is logged and
        // otherwise ignored.
        cameraViewModel.videoRecordingChangedData
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { recordingChanged ->
                    Log.d(TAG, "recordingChanged STARTED: $recordingChanged")

                    if (recordingChanged) {
                        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                            .startRecordingAnimation()
                    }
                }
            )

        // Remaining time is availableDurationMs minus the recorded length. For example, 60000
        // available and 15000 recorded passes 45000 to the overlay's listener, and 15000 becomes
        // the progress value.
        cameraViewModel.videoRecordingLengthData
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { recordedLength ->
                    Log.d(TAG, "recordedLength: $recordedLength")

                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).remainingTimeListener.invoke(
                        cameraViewModel.availableDurationMs - recordedLength
                    )
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .videoRecordingProgress = recordedLength
                }
            )
        // Keeps the overlay's photo or video mode in step with the view model.
        cameraViewModel.cameraRecordMode.observe(
            viewLifecycleOwner,
            { event ->
                event?.getContentIfNotHandled()?.let { cameraRecordMode ->
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .recordMode = cameraRecordMode
                }
            }
        )

        // The UI is adjusted for the new effect before the view model is told that the effect is
        // active.
        cameraViewModel.arEffectActionProvider
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { actionProvider ->
                    prepareUiForArEffect(actionProvider)
                    cameraViewModel.onEffectActivated()
                }
            )

        // Thumbnails shown in the overlay's background-replacement picker.
        cameraViewModel.galleryThumbs
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { galleryThumbs ->
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .setBackgroundMaskThumbs(galleryThumbs)
                }
            )

        // The recording length limit is reported as a no-space message.
        cameraViewModel.recordingLengthLimitReached.observe(
            viewLifecycleOwner,
            { event ->
                event?.getContentIfNotHandled()?.let {
                    requireView().findViewById<ConstraintLayout>(R.id.cameraParentView)
                        .showSnackbar(R.string.err_no_space_left_recording, Snackbar.LENGTH_LONG)
                }
            }
        )

        // Keep-screen-on requests go to the host, which owns the window.
        cameraViewModel.keepScreenOnData.observe(
            viewLifecycleOwner,
            { event ->
                event?.getContentIfNotHandled()?.let {
                    actionCallback?.cameraKeepScreenOn(it)
                }
            }
        )

        // Camera errors show a generic recording error to the user; the detail goes only to the
        // log.
        cameraViewModel.cameraError.observe(
            viewLifecycleOwner,
            { event ->
                event?.getContentIfNotHandled()?.let {
                    requireView().findViewById<ConstraintLayout>(R.id.cameraParentView)
                        .showSnackbar(R.string.err_camera_recording, Snackbar.LENGTH_LONG)
                    Log.w(TAG, "Camera error: $it")
                }
            }
        )

        // Registers the remaining observers: effect flags, the view-state machine, recordings,
        // photos, facing, speed, flashlight and microphone.
        handleStateChanges()

        // Only a restored session re-applies the track from the arguments. It goes through
        // handleMusicTrack, so it gets the same permission and validation checks as a new pick.
        if (sessionType == CameraSessionType.RESTORED_SESSION) {
            val trackData = requireArguments().getParcelable<TrackData>(EXTRA_AUDIO_TRACK_DATA)
            handleMusicTrack(trackData)
        }

        // The speed selector starts from the view model's stored speed, so a recreated view shows
        // the earlier choice.
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
            .setSpeed(CameraSpeed.fromSpeed(cameraViewModel.videoRecordingSpeedValue))
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
            .setCameraGestureCallback(cameraGestureCallback)

        // Opening-state changes are forwarded to the host until the view is destroyed.
        cameraViewModel.cameraOpening.observe(viewLifecycleOwner, {
            actionCallback?.onCameraOpening(it)
        })
        // Tells the host the overlay is ready, after all setup above is finished.
        actionCallback?.onCameraOverlayReady()
    }

    /**
     * The network check comes first, so a network-unavailable error gets the network message
     * whatever its type. The no-time message puts in the maximum total duration in whole seconds,
     * truncated and then converted to float; for example 60500 ms becomes 60.0. Unknown exceptions
     * use their own message, or a generic one when that is null.
     */
    private fun getMessage(exception: Exception) =
        if (exception.isNetworkUnavailableError()) getString(R.string.exception_msg_network_unavailable)
        else when (exception) {
            is UnpackFileException, is EffectNotFoundException ->
                getString(R.string.exception_msg_mask_is_not_found)
            is NotEnoughDiskSpaceException ->
                getString(R.string.exception_msg_no_space_left)
            is MaskNotFoundException ->
                getString(R.string.exception_msg_mask_is_not_available)
            is EffectsServerException ->
                getString(R.string.exception_msg_server_is_not_available)
            is TakePhotoNoSpaceException ->
                getString(R.string.err_no_space_left)
            is TakePhotoNoTimeException ->
                getString(
                    R.string.err_no_time_left,
                    TimeUnit.MILLISECONDS.toSeconds(cameraViewModel.maxRecordedTotalVideoDurationsMs).toFloat()
                )
            is BgEffectVideoException ->
                getString(R.string.background_effect_unsupported_video)
            else -> exception.message ?: getString(R.string.exception_msg_unknown_error)
        }

    /**
     * NotAvailable shows the empty gallery icon and Content shows the last resource's thumbnail.
     * Any other result leaves the icon unchanged.
     */
    private fun handleGalleryResourceResult(result: CameraViewModel.LastGalleryResourceResult) {
        when (result) {
            is CameraViewModel.LastGalleryResourceResult.NotAvailable -> {
                requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).prepareEmptyGalleryIcon()
            }
            is CameraViewModel.LastGalleryResourceResult.Content -> {
                requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                    .prepareGalleryIconWithLastResource(result.sourceUri)
            }
            else -> Unit
        }
    }

    /**
     * Dropping the host references stops navigation and gallery results from being delivered to a
     * detached host.
     */
    override fun onDetach() {
        super.onDetach()
        actionCallback = null
        galleryResultHandler = null
    }

    /**
     * Background separation forces the front camera and shows its UI only if the masks panel is
     * open. Any other effect hides that UI.
     */
    private fun prepareUiForArEffect(actionProvider: EffectPlayerActionDataProvider) {
        touchableEffectApplied = actionProvider.effectInfo.usesTouches
        if (actionProvider is BackgroundSeparationActionDataProvider) {
            cameraViewModel.setCameraFacing(Facing.FRONT)
            requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                .toggleBackgroundSeparationUI(isMasksVisible)
        } else {
            requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                .toggleBackgroundSeparationUI(false)
        }
    }

    /**
     * Timer state chosen in the timer UI is stored in the view model, which drives the overlay's
     * timer providers.
     */
    override fun handleNewState(state: TimerEntry) {
        cameraViewModel.setTimerState(state)
    }

    /**
     * The editor fragment is added without a container view and put on the back stack under its
     * tag, so a back press removes it.
     */
    override fun handleOpenTimerEditor(fragment: Fragment, tag: String) {
        childFragmentManager.beginTransaction()
            .add(fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    override fun onResume() {
        // The exposure animation view is attached to cameraParentView before anything else
        // resumes.
        requireView().findViewById<ConstraintLayout>(R.id.cameraParentView)
            .addView(animationExposureProvider.provideView(requireContext()))
        super.onResume()
        Log.d(TAG, "CameraFragment - onResume")

        // On return to the screen, an active background-separation effect reloads its gallery
        // resources, but only if storage permission is granted. An active scanner effect is
        // reactivated.
        when {
            cameraViewModel.arEffectActionProvider.value is BackgroundSeparationActionDataProvider
                    && requireActivity().permissionsGranted(getPermissionsForStorage()) -> {
                cameraViewModel.prepareResourcesForBackground()
            }
            (cameraViewModel.arEffectActionProvider.value is ScannerActionDataProvider) -> {
                cameraViewModel.onEffectActivated()
            }
        }

        // With camera permission, the camera opens at once. Otherwise the request goes to the
        // activity, which must implement CameraPermissionRequestHandler or the cast fails; the
        // camera opens later when the host calls onCameraPermissionsGranted.
        if (requireActivity().permissionsGranted(getPermissionsForCamera())) {
            onCameraPermissionsGranted(true)
        } else {
            (requireActivity() as CameraPermissionRequestHandler).onCameraPermissionsRequest()
        }

        // Undoes the hiding done in onPause.
        requireView().findViewById<SurfaceView>(R.id.surfaceView).visibility = View.VISIBLE
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).visibility = View.VISIBLE
    }

    override fun onPause() {
        // Removes the same exposure view that onResume added.
        requireView().findViewById<ConstraintLayout>(R.id.cameraParentView)
            .removeView(animationExposureProvider.provideView(requireContext()))
        super.onPause()
        Log.d(TAG, "CameraFragment - onPause")

        // Preview and overlay are hidden while paused, then the camera is released.
        requireView().findViewById<SurfaceView>(R.id.surfaceView).visibility = View.GONE
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).visibility = View.GONE

        cameraViewModel.closeCamera()

        // In video mode, recording is stopped on pause. The mode is read with peekContent, so the
        // pending event stays unconsumed.
        if (cameraViewModel.cameraRecordMode.value?.peekContent() == RecordMode.Video) {
            stopRecording()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the camera and removes the overlay from the parent layout once the view is torn
        // down.
        cameraViewModel.destroyCamera()
        requireView().findViewById<ConstraintLayout>(R.id.cameraParentView)
            .removeView(requireView().findViewById(R.id.cameraOverlayView))
    }

    override fun onGalleryPermissionsGranted(granted: Boolean) {
        // Normal and autocut gallery flows continue only when permission was granted. The
        // background flow passes the result to the overlay's background container either way.
        // Trimmer mode is only logged.
        when (openGalleryMode) {
            OpenGalleryMode.NORMAL, OpenGalleryMode.AUTOCUT -> {
                if (granted) {
                    openGallery(openGalleryMode)
                }
            }
            OpenGalleryMode.FEATURE_BACKGROUND -> {
                requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                    .setupBackgroundMaskContainer(granted)
            }
            OpenGalleryMode.ADD_TO_TRIMMER -> {
                Log.w(TAG, "Unhandled state - $openGalleryMode")
            }
            else -> Unit
        }
    }

    override fun onCameraPermissionsGranted(granted: Boolean) {
        // A denied camera permission leaves the camera closed. Without storage access the gallery
        // icon is shown empty, and the storage result is passed to openCamera.
        if (granted) {
            val storageGranted = requireActivity().permissionsGranted(getPermissionsForStorage())
            if (!storageGranted) requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                .prepareEmptyGalleryIcon()
            cameraViewModel.openCamera(storageGranted)
        }
    }

    /**
     * Asks the view model how to get a track. RequestUi launches its intent through the view model
     * and returns the picked track to handleMusicTrack. Content is applied at once. A null result
     * is logged.
     */
    private fun handlePickMusicFromSource(trackData: TrackData?) {
        when (val state = cameraViewModel.requestTrack(requireContext(), trackData)) {
            is ContentFeatureProvider.Result.RequestUi -> {
                cameraViewModel.handleTrack(WeakReference(this@CameraFragment), state.intent) { track ->
                    handleMusicTrack(track)
                }
            }
            is ContentFeatureProvider.Result.Content -> {
                handleMusicTrack(state.content)
            }
            null -> {
                Log.w(TAG, "Unhandled state - null")
            }
            else -> Unit
        }
    }

    /**
     * Null track data clears the current track. A track counts as accessible only if its local URI
     * is a file URL that can be read. Non-file URIs, or unreadable files, need storage permission;
     * without it the track is cleared. The track is then validated against the minimum chunk
     * duration. On rejection, the validator's description is shown if there is one, and the
     * current track is kept.
     */
    override fun handleMusicTrack(trackData: TrackData?) {
        // check localUri availability
        val hasAccessToLocalUri =
            trackData?.localUri?.takeIf { it.isFileUrl() }?.toFile()?.canRead() ?: false

        if (trackData != null) {
            if (hasAccessToLocalUri.not() && requireActivity().permissionsGranted(getPermissionsForStorage()).not()) {
                cameraViewModel.clearMusicTrack()
                return
            }
            val validationResult = cameraViewModel.trackDataValidator.validateByUri(
                trackData.localUri,
                cameraViewModel.minRecordedChunkVideoDurationMs
            )
            if (validationResult != TrackDataValidationResult.ACCEPTABLE) {
                validationResult.getDescription(requireContext())?.let {
                    requireView().findViewById<ConstraintLayout>(R.id.cameraParentView)
                        .showSnackbar(it, Snackbar.LENGTH_LONG)
                }
                return
            }
            cameraViewModel.setActiveAudioTrack(trackData)
        } else {
            cameraViewModel.clearMusicTrack()
        }
    }

    /**
     * Runs for every activeAudioTrack change; a null track clears the name and hides the delete
     * button.
     */
    private fun setCameraMusicTrack(track: TrackData?) {
        // Notify camera view for track changes
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).setTrackName(track?.title, track?.artist)
        // Show/Hide external music delete button depending from track availability
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).setTrackDeleteVisibility(track != null)
        // Handle video timeline for selected track changes
        if (cameraViewModel.updateSelectedMusicTrack(track)) {
            // The timeline is rebuilt only when the view model reports that the selected track
            // changed something it uses.
            defineTimelineMode()
            setTimeLineMode()
        }
    }

    private fun defineTimelineMode() {
        // Captures the view model's current maximum total duration in a new timeline mode. Callers
        // push it to the overlay with setTimeLineMode.
        timeLineMode = TimeLineRecorderView.TimeLineMode(cameraViewModel.maxRecordedTotalVideoDurationsMs)
    }

    private fun setTimeLineMode() {
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).setTimeLineMode(timeLineMode)
    }

    /**
     * Rebuilds the duration list from the timeline in order, tells the view model the length
     * changed, and replaces the overlay's segment list. It runs after every add or delete, so
     * overlay and timeline stay matched.
     */
    private fun onVideoListChange() {
        val videoDurations = ArrayList<Long>()
        for (videoTimelineEntry in cameraViewModel.videoRecordingTimeline.list()) {
            videoDurations.add(videoTimelineEntry.durationMs)
        }

        cameraViewModel.notifyVideoLengthChanged()
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).setVideoDurations(videoDurations)
    }

    /**
     * Delegates the reset to the view model; the resulting Normal state reaches the UI through the
     * cameraViewState observer.
     */
    override fun resetState() {
        cameraViewModel.resetState()
    }

    /**
     * The effect type comes from the overlay's current panel. With no type, or an unknown id,
     * nothing is cancelled.
     */
    private fun onCancelEffect() {
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
            .getEffectTypeId()?.let { effectType ->
                when (effectType) {
                    1000 -> cameraViewModel.cancelLut()
                    1001 -> cameraViewModel.cancelMask()
                }
            }
    }

    /**
     * LUTs are applied from their URI and masks from the whole effect. Other type ids are ignored.
     */
    private fun onEffectSelected(effect: ArEffect) {
        when (effect.typeId) {
            1000 -> {
                cameraViewModel.applyLutEffect(effect.uri)
            }
            1001 -> {
                cameraViewModel.applyMaskEffect(effect)
            }
        }
    }

    /**
     * Only one effects stream feeds the panel at a time. The previous one loses its observers and
     * the new one is stored in observedEffectsData. The flag passed to the overlay compares the
     * overlay's stored state with this state, and that state is stored only at the end of this
     * method.
     */
    private fun showEffects(effectType: Int, state: CameraViewState) {
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).clearEffects()
        observedEffectsData?.removeObservers(viewLifecycleOwner)
        when (effectType) {
            1000 -> {
                cameraViewModel.checkableLutsData.nonNull().apply { observedEffectsData = this }.observe(viewLifecycleOwner) { luts ->
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).showEffects(
                        luts,
                        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).cameraViewState != state
                    )
                }
            }
            1001 -> {
                // Mask effects are prepared before their list is observed.
                cameraViewModel.prepareMaskEffects()
                cameraViewModel.checkableMasksData.nonNull().apply { observedEffectsData = this }.observe(viewLifecycleOwner) { arEffects ->
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).showEffects(
                        arEffects,
                        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).cameraViewState != state
                    )
                }
            }
        }
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).cameraViewState = state
    }

    /**
     * Initializes custom overlay view.
     */
    private fun initOverlay() {
        // Copies capability flags from the view model and camera config onto the overlay. LUT
        // intensity control starts disabled.
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).apply {
            supportsAllRecordingMode = cameraViewModel.supportsAllRecordingMode
            supportsFlashlight = cameraViewModel.cameraConfig.supportsFlashlight
            supportsMuteMic = cameraViewModel.cameraConfig.supportsMuteMic
            supportsPip = cameraViewModel.pipApplied
            supportsMultiRecords = cameraViewModel.cameraConfig.supportsMultiRecords
            supportsSpeedRecording = cameraViewModel.cameraConfig.supportsSpeedRecording
            supportsSwitchFacing = cameraViewModel.cameraConfig.supportsSwitchFacing
            supportsExternalMusic = cameraViewModel.supportsExternalMusic
            supportsGallery = cameraViewModel.cameraConfig.supportsGallery
            supportsMaxDurationSwitcher = cameraViewModel.cameraConfig.supportsVideoDurationSwitcher
            isLutIntensityEnabled = false

            // The same lazily created handler is given to the overlay and to every throttled
            // control wired below.
            val actionHandler: ActionHandler by lazy(ActionHandlerFactory(this@CameraFragment, null, null))

            setActionPerIntervalHandler(actionHandler)

            requireView().findViewById<TitledImageView>(R.id.cameraOverlaySwitchBtn)
                .handleOneActionPerInterval(actionHandler) {
                    cameraViewModel.toggleCameraFacing()
                }

            requireView().findViewById<TitledImageView>(R.id.cameraOverlayFlashlightBtn)
                .handleOneActionPerInterval(actionHandler) {
                    cameraViewModel.toggleEnableFlashlight()
                }

            requireView().findViewById<TitledImageView>(R.id.cameraOverlayMuteMicBtn)
                .handleOneActionPerInterval(actionHandler) {
                    cameraViewModel.toggleEnableMicrophone()
                }

            // Opens music picking, seeded with the track currently held by the view model.
            musicIconView.handleOneActionPerInterval(actionHandler) {
                handlePickMusicFromSource(cameraViewModel.getMusicTrackData())
            }

            requireView().findViewById<ImageView>(R.id.cameraOverlayMusicDeleteBtn)
                .handleOneActionPerInterval(actionHandler) {
                    cameraViewModel.clearMusicTrack()
                }

            requireView().findViewById<TitledImageView>(R.id.cameraOverlayBeautyBtn)
                .handleOneActionPerInterval(actionHandler) {
                    // Toggling beauty also resets the view state.
                    cameraViewModel.toggleEnableBeauty()
                    resetState()
                }

            requireView().findViewById<TitledImageView>(R.id.cameraOverlayColorEffectsBtn)
                .handleOneActionPerInterval(actionHandler) {
                    // Panel buttons only change the view state; the cameraViewState observer then
                    // opens the effects list through showEffects.
                    cameraViewModel.handleState(CameraViewState.ToggleColorEffects())
                }

            requireView().findViewById<TitledImageView>(R.id.cameraOverlayMasksBtn)
                .handleOneActionPerInterval(actionHandler) {
                    cameraViewModel.handleState(CameraViewState.ToggleMasks())
                }

            requireView().findViewById<AppCompatTextView>(R.id.timeIntervalBtn).setOnClickListener {
                // Moves to the next recording interval. The videoTimeIntervalValue observer then
                // updates the label and the timeline.
                cameraViewModel.nextVideoTimeInterval()
            }

            requireView().findViewById<AppCompatImageView>(R.id.cameraOverlayDeleteLastBtn)
                .handleOneActionPerInterval(actionHandler) {
                    // With no recordings there is nothing to delete. Otherwise the last segment is
                    // marked in the overlay before the confirmation dialog opens. The dialog gets
                    // a delete action and two reset actions that unmark the entry.
                    if (cameraViewModel.videoRecordingTimeline.isEmpty()) {
                        return@handleOneActionPerInterval
                    }

                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .markDeletableEntry()

                    cameraViewModel.confirmationDialogProvider.show(
                        WeakReference(this.context),
                        childFragmentManager,
                        CameraAlertType.DELETE_LAST_VIDEO,
                        false,
                        DeleteLastRecordAction(this@CameraFragment),
                        ResetDeletableEntryAction(this@CameraFragment),
                        ResetDeletableEntryAction(this@CameraFragment)
                    )
                }

            (0 until requireView().findViewById<TabLayout>(R.id.recordModeTabLayout).tabCount).forEach { index ->
                requireView().findViewById<TabLayout>(R.id.recordModeTabLayout)
                    .getTabAt(index)?.let { tab -> TooltipCompat.setTooltipText(tab.view, null) }
            }
            // Tab 0 is video and tab 1 is photo; any other position throws IllegalStateException.
            requireView().findViewById<TabLayout>(R.id.recordModeTabLayout).doOnTabSelected { position ->
                val mode = when (position) {
                    0 -> RecordMode.Video
                    1 -> RecordMode.Photo
                    else -> error("Unknown camera record mode!")
                }
                cameraViewModel.setRecordMode(mode)
            }
            // Selects the tab for the current mode, or video when no mode is set. The listener is
            // registered first, so a change of tab made here also reaches setRecordMode.
            requireView().findViewById<TabLayout>(R.id.recordModeTabLayout).getTabAt(
                if (cameraViewModel.cameraRecordMode.value?.peekContent() == RecordMode.Photo) 1 else 0
            )?.select()

            requireView().findViewById<TextView>(R.id.cameraOverlayNextBtn)
                .handleOneActionPerInterval(actionHandler) {
                    goNext()
                }

            requireView().findViewById<TitledImageView>(R.id.cameraOverlayCloseView)
                .handleOneActionPerInterval(actionHandler) {
                    // The close button follows the same rules as the system back button.
                    val handled = handleBackPressed()
                    if (!handled) {
                        finishInternal(true)
                    }
                }

            requireView().findViewById<TitledImageView>(R.id.cameraOverlayGalleryBtn)
                .handleOneActionPerInterval(actionHandler) {
                    // With storage permission the gallery opens in normal mode; otherwise
                    // permission is requested from the activity, which must implement
                    // GalleryPermissionRequestHandler.
                    if (requireActivity().permissionsGranted(getPermissionsForStorage())) {
                        openGallery(OpenGalleryMode.NORMAL)
                    } else {
                        (requireActivity() as GalleryPermissionRequestHandler).onGalleryPermissionsRequest()
                    }
                }

            requireView().findViewById<ImageView>(R.id.bgEffectOpenGalleryBtn)
                .setOneFirePerIntervalClickListener {
                    if (requireActivity().permissionsGranted(getPermissionsForStorage())) {
                        openGallery(OpenGalleryMode.FEATURE_BACKGROUND)
                    } else {
                        (requireActivity() as GalleryPermissionRequestHandler).onGalleryPermissionsRequest()
                    }
                }

            requireView().findViewById<TextView>(R.id.bgEffectGalleryPermissionBtn)
                .setOneFirePerIntervalClickListener {
                    // The mode is stored before the request so that onGalleryPermissionsGranted
                    // sends the result to the background container.
                    openGalleryMode = OpenGalleryMode.FEATURE_BACKGROUND
                    (requireActivity() as GalleryPermissionRequestHandler).onGalleryPermissionsRequest()
                }

            requireView().findViewById<TitledImageView>(R.id.cameraOverlaySpeedBtn)
                .handleOneActionPerInterval(actionHandler) {
                    cameraViewModel.handleState(CameraViewState.SpeedOptionsOpen)
                }

            requireView().findViewById<TitledImageView>(R.id.cameraOverlayTimerBtn)
                .handleOneActionPerInterval(actionHandler) {
                    // The timer action provider gets the current timer state and the button as an
                    // anchor, then the view state moves to TimerOpen.
                    cameraViewModel.timerActionProvider.handleAction(
                        this@CameraFragment,
                        cameraViewModel.timerStateData.value,
                        requireView().findViewById<TitledImageView>(R.id.cameraOverlayTimerBtn)
                    )
                    cameraViewModel.handleState(CameraViewState.TimerOpen())
                }

            requireView().findViewById<TitledImageView>(R.id.cameraOverlayPipBtn)
                .handleOneActionPerInterval(actionHandler) {
                    openPipDialog()
                }

            requireView().findViewById<TextView>(R.id.cameraOverlayDebugBtn)
                .handleOneActionPerInterval(actionHandler) {
                    // The debug button shows the camera config viewer, and its close button below
                    // hides it again.
                    requireView().findViewById<LinearLayout>(R.id.cameraConfigViewerParentView).visibility = View.VISIBLE
                }

            requireView().findViewById<AppCompatImageView>(R.id.cameraConfigViewerCloseView)
                .handleOneActionPerInterval(actionHandler) {
                    requireView().findViewById<LinearLayout>(R.id.cameraConfigViewerParentView).visibility = View.GONE
                }
            // initiate different UI providers
            val recordingAnimationProvider: CameraRecordingAnimationProvider by lazy(CameraRecordingAnimationProviderFactory(this@CameraFragment, null, null))
            // Each provider is created lazily by its factory and handed to the overlay, so the
            // overlay owns the recording and timer animations.
            setRecordingAnimationProvider(recordingAnimationProvider)
            val timerAnimationProvider: CameraTimerAnimationProvider by lazy(CameraTimerAnimationProviderFactory(this@CameraFragment, null, null))
            setTimerAnimationProvider(timerAnimationProvider)
            val timerUpdateProvider: CameraTimerUpdateProvider by lazy(CameraTimerUpdateProviderFactory(this@CameraFragment, null, null))
            setTimerUpdateProvider(timerUpdateProvider)
            // Timer state and action providers come from the view model, so the overlay and the
            // timer button's handler use the same instances.
            setTimerStateProvider(cameraViewModel.timerStateProvider)
            setTimerActionProvider(cameraViewModel.timerActionProvider)
            // Initialize timer button with its initial state
            cameraViewModel.timerStateProvider
                .getInitialState(requireView().findViewById<TitledImageView>(R.id.cameraOverlayTimerBtn))
                ?.let {
                    // If the state provider reports an initial state for the timer button, it is
                    // stored in the view model at once.
                    cameraViewModel.setTimerState(it)
                }

            setImageLoader(imageLoader)
            setDurationFormatter(durationFormatter)
            setTimeLineDurationFormatter(timelineDurationFormatter)
            // Needs timeLineMode to be defined already, which onViewCreated ensures by calling
            // defineTimelineMode first.
            setTimeLineMode(timeLineMode)

            requireView().findViewById<TitledImageView>(R.id.cameraOverlayCloseView)
                .setDescription(context.getString(R.string.control_description_camera_normal_close))

            // Inside apply this sets the overlay's own actionCallback, the one typed
            // CameraOverlayView.OnActionCallback, not the fragment's field of the same name.
            actionCallback = (
                object : CameraOverlayView.OnActionCallback {
                    override fun onGalleryThumbSelected(galleryResource: SimpleGalleryResource) {
                        cameraViewModel.toggleBgSeparationSelection(galleryResource)
                    }

                    override fun onApplySelectedBackground(galleryResource: SimpleGalleryResource) {
                        cameraViewModel.applySelectedBackground(galleryResource)
                    }

                    override fun onZoomChangedCallback(zoom: Int) {
                        cameraViewModel.applyZoom(zoom)
                    }

                    override fun onTakePhoto() {
                        // A photo requested while the fragment is not resumed is dropped.
                        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            // ignore state for non-resumed lifecycle
                            return
                        }

                        cameraViewModel.takePhoto()
                    }

                    override fun onVideoRecordingClick() {
                        // The try methods let the view model decide whether recording or capture
                        // can start.
                        cameraViewModel.tryRecordVideo()
                    }

                    override fun onPhotoCapturingClick() {
                        cameraViewModel.tryTakePhoto()
                    }

                    override fun onSpeedChanged(cameraSpeed: CameraSpeed) {
                        // Stores the new speed and resets the view state, which closes the speed
                        // options.
                        cameraViewModel.setSpeed(cameraSpeed.speed)
                        resetState()
                    }

                    override fun onStartRecording() {
                        // An IOException from starting the recording is logged and the UI is left
                        // as it is.
                        try {
                            cameraViewModel.startVideoRecording()
                        } catch (e: IOException) {
                            Log.w(TAG, "cannot record!", e)
                        }
                    }

                    // When the countdown ends, the state moves to RecordingVideo.
                    override fun onFinishVideoCountdown() {
                        cameraViewModel.handleState(
                            CameraViewState.RecordingVideo()
                        )
                    }

                    // The overlay reads the duration limits from the view model on each call, so
                    // it always sees current values.
                    override fun getMaxDurationMs(): Long =
                        cameraViewModel.maxRecordedTotalVideoDurationsMs

                    override fun getMinChunkDurationMs(): Long =
                        cameraViewModel.minRecordedChunkVideoDurationMs

                    override fun getAvailableDurationMs(): Long =
                        cameraViewModel.availableDurationMs

                    override fun onRequestResourcesForBackground() {
                        cameraViewModel.prepareResourcesForBackground()
                    }

                    // Next is offered only once the timeline reports isPrepared, the same
                    // condition moveNextScreen uses to navigate.
                    override fun isNextAvailable(): Boolean =
                        cameraViewModel.videoRecordingTimeline.isPrepared

                    override fun onLutIntensityChanged(intensity: Float) {
                        cameraViewModel.applyLutEffectIntensity(intensity)
                    }
                }
            )

            // The view model decides from the PiP config whether the PiP settings dialog opens as
            // soon as the overlay is ready.
            if (cameraViewModel.isOpenPipSettings(pipConfig)) {
                openPipDialog()
            }
        }
    }

    /**
     * Called from onViewCreated, so all these observers are tied to the view's lifecycle.
     */
    private fun handleStateChanges() {
        // Keeps the overlay's mask and color-effect indicators in step with what is applied.
        cameraViewModel.maskEffectAppliedData.nonNull().observe(viewLifecycleOwner) {
            requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).setMaskApplied(it)
        }

        cameraViewModel.lutEffectAppliedData.nonNull().observe(viewLifecycleOwner) {
            requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).setColorEffectApplied(it)
        }

        // Normal hides the wait dialog and the masks panel. Mask and color-effect states open
        // their lists through showEffects, which stores the state on the overlay itself. Only the
        // masks state counts as masks visible. Every other state closes the masks panel and is
        // stored on the overlay directly.
        cameraViewModel.cameraViewState.nonNull().observe(viewLifecycleOwner) { cameraViewState ->
            when (cameraViewState) {
                is CameraViewState.Normal -> {
                    requireView().findViewById<WaitDialogView>(R.id.cameraWaitDialog).visibility = View.GONE
                    setMasksVisible(false)
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .cameraViewState = cameraViewState
                }
                is CameraViewState.ToggleMasks -> {
                    showEffects(1001, cameraViewState)
                    setMasksVisible(true)
                }
                is CameraViewState.ToggleColorEffects -> {
                    showEffects(1000, cameraViewState)
                    setMasksVisible(false)
                }
                else -> {
                    setMasksVisible(false)
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .cameraViewState = cameraViewState
                }
            }
        }

        // Beautification changes update both the overlay icon and the view model's beauty mask.
        cameraViewModel.beautificationEffectsAppliedData.observe(
            viewLifecycleOwner,
            { event ->
                event?.getContentIfNotHandled()?.let { applied ->
                    handleBeautification(applied)
                }
            }
        )

        // In single-record mode, a finished recording moves straight to the next screen.
        cameraViewModel.finishedVideoRecord.observe(
            viewLifecycleOwner,
            { event ->
                event?.getContentIfNotHandled()?.let {
                    if (!cameraViewModel.cameraConfig.supportsMultiRecords) {
                        goNext()
                    }
                }
            }
        )

        // A non-null video is added to the timeline and the durations are refreshed. The state is
        // reset even for null. Single-record mode then advances; multi-record mode hides the wait
        // dialog to allow more recording.
        cameraViewModel.generatedVideoData.observe(
            viewLifecycleOwner,
            { event ->
                event?.getContentIfNotHandled()?.let { generatedVideoDetails ->
                    generatedVideoDetails?.let {
                        addVideoRecordToTimeline(generatedVideoDetails)
                        onVideoListChange()
                    }

                    resetState()

                    if (!cameraViewModel.cameraConfig.supportsMultiRecords) {
                        goNext()
                    } else {
                        requireView().findViewById<WaitDialogView>(R.id.cameraWaitDialog).visibility = View.GONE
                    }
                }
            }
        )

        // A taken photo is shown blurred behind the wait dialog.
        cameraViewModel.takenPhotoData.observe(
            viewLifecycleOwner,
            { event ->
                event?.getContentIfNotHandled()?.let { photo ->
                    updateScreenToMakePhoto(photo)
                }
            }
        )

        // Facing, speed icon, flashlight and microphone indicators simply mirror their view-model
        // values.
        cameraViewModel.cameraFacing
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { newFacing ->
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .setCameraFacing(newFacing)
                }
            )

        cameraViewModel.videoRecordSpeed
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { speedValue ->
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)
                        .setRecordingSpeedIcon(CameraSpeed.fromSpeed(speedValue))
                }
            )

        cameraViewModel.flashlightEnabled
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { enabled ->
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).enableFlashlight(enabled)
                }
            )

        cameraViewModel.muteMicEnabled
            .nonNull()
            .observe(
                viewLifecycleOwner,
                { enabled ->
                    requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).setMuteMicEnabled(enabled)
                }
            )
    }

    /**
     * While masks are shown, tap-to-expose is disabled. Background-separation UI appears only when
     * masks are visible and the active effect is background separation.
     */
    private fun setMasksVisible(value: Boolean) {
        isMasksVisible = value
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).enableExposure(!value)
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).toggleBackgroundSeparationUI(
            value && cameraViewModel.arEffectActionProvider.value is BackgroundSeparationActionDataProvider
        )
    }

    /**
     * Stores the mode and turns off the flashlight first. Results delivered later through the
     * intent callback are tagged with the field as it is when they arrive. A null item list is
     * passed on as an empty list.
     */
    private fun openGallery(mode: OpenGalleryMode) {
        openGalleryMode = mode
        cameraViewModel.setEnableFlashlight(false)
        when (val state = cameraViewModel.requestMediaData(requireContext(), mode)) {
            is ContentFeatureProvider.Result.RequestUi -> {
                cameraViewModel.handleMediaData(WeakReference(this), state.intent) { items ->
                    galleryResultHandler?.handleGalleryResult(openGalleryMode, items ?: emptyList())
                }
            }
            is ContentFeatureProvider.Result.Content -> {
                galleryResultHandler?.handleGalleryResult(openGalleryMode, state.content ?: emptyList())
            }
            null -> {
                Log.w(TAG, "Unhandled state - null")
            }
            else -> Unit
        }
    }

    private fun playExposureAnimation(xPosition: Float, yPosition: Float) {
        // Any running exposure animation is cancelled, then the view is centered on the tap. For
        // example, a tap at (500, 800) with a 120×120 view puts it at (440, 740). Sizes are halved
        // with integer division, so a width of 121 subtracts 60.
        getContext()?.let { context ->
            val view = animationExposureProvider.provideView(context)
            animationExposureProvider.animateCancelExposure()
            view.x = xPosition - (view.measuredWidth / 2)
            view.y = yPosition - (view.measuredHeight / 2)
            animationExposureProvider.animateStartExposure()
        }
    }

    /**
     * Handler for back pressed button event.
     */
    fun handleBackPressed(): Boolean {
        // Checked in priority order: an active recording is stopped, an in-progress photo capture
        // is waited on, any non-normal UI state is reset, unsaved changes prompt the discard
        // dialog, and only then does the screen close. Every branch reports the press as handled.
        when {
            cameraViewModel.videoRecordingState is VideoRecordingState.Recording -> {
                stopRecording()
            }
            cameraViewModel.photoCapturingState == PhotoState.Capture -> {
                // do nothing - wait for capture result
            }
            !cameraViewModel.isNormalState() -> {
                resetState()
            }
            cameraViewModel.containsChanges() -> {
                showDiscardAllChangesDialog()
            }
            else -> {
                handleClose()
            }
        }

        return true
    }

    /**
     * Closes at once when nothing is recorded; otherwise asks before discarding the clips.
     */
    private fun handleClose() {
        if (cameraViewModel.videoRecordingTimeline.isEmpty()) {
            finishInternal(true)
        } else {
            showDiscardAllChangesDialog()
        }
    }

    private fun showDiscardAllChangesDialog() {
        // Confirming clears the session and closes the camera. Start over clears the session but
        // keeps the camera open.
        showConfirmationDialogInternal(
            ResetChangesAlert,
            positiveBlock = {
                finishInternal(true)
            },
            startOverBlock = {
                finishInternal(false)
            }
        )
    }

    private fun finishInternal(finishCamera: Boolean = true) {
        // Disables back interception only when the camera should close. When it stays open, the
        // callback keeps intercepting presses.
        backPressedCallback.isEnabled = !finishCamera
        // Old observers are removed before re-observing, so repeated calls do not stack handlers.
        // The observer added after clearLastSession still gets the latest value, because LiveData
        // delivers the current value to a newly active observer.
        cameraViewModel.clearSessionData.removeObservers(viewLifecycleOwner)
        cameraViewModel.clearLastSession()
        cameraViewModel.clearSessionData.observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let {
                // the callback is disabled, so the host handles the back press and closes the camera
                if (finishCamera) {
                    requireActivity().onBackPressed()
                }
            }
        }
    }

    private fun updateScreenToMakePhoto(photo: Bitmap) {
        // The flashlight is turned off and the photo is shown blurred in the wait dialog.
        cameraViewModel.setEnableFlashlight(false)
        requireView().findViewById<WaitDialogView>(R.id.cameraWaitDialog).apply {
            visibility = View.VISIBLE
            showBlurredImage(photo)
        }
    }

    private fun goNext() {
        // Single-record mode covers the screen with the wait dialog while it moves on. The
        // flashlight is turned off in both modes.
        if (!cameraViewModel.cameraConfig.supportsMultiRecords) {
            // Show the wait dialog over a blurred background.
            requireView().findViewById<WaitDialogView>(R.id.cameraWaitDialog).run {
                visibility = View.VISIBLE
                showBlurredBackground()
            }
        }
        cameraViewModel.setEnableFlashlight(false)

        moveNextScreen()
    }

    private fun stopRecording() {
        // Stopping goes through the view model; the finished and generated-video events then
        // update the UI.
        cameraViewModel.stopVideoRecording()
    }

    /**
     * Handles reset alerts dialogs.
     */
    private fun showConfirmationDialogInternal(
        alertType: ResetAlertType,
        canceledOnTouchOutside: Boolean = false,
        positiveBlock: () -> Unit = {},
        startOverBlock: () -> Unit = {},
        negativeBlock: () -> Unit = {},
        doOnBack: () -> Unit = {}
    ) {
        // Passes the callbacks to the view model's reset dialog provider in this order:
        // start-over, positive, negative, back.
        cameraViewModel.resetDialogProvider.show(
            childFragmentManager,
            alertType,
            canceledOnTouchOutside,
            startOverBlock,
            positiveBlock,
            negativeBlock,
            doOnBack
        )
    }

    private fun updateSession(currentSession: Session) {
        // A new session replaces whatever was shown before: the timeline and the overlay's entries
        // are cleared before the session's records are added.
        cameraViewModel.videoRecordingTimeline.clear()
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).deleteVideoRecordedEntries()

        // Single-record mode drops the session's saved records and starts with an empty timeline.
        val finalSession = if (!cameraViewModel.cameraConfig.supportsMultiRecords) {
            currentSession.copy(videoRecords = emptyList())
        } else {
            currentSession
        }

        addRestoredVideoSessionToTimeline(finalSession)

        // Reapplies the last beautification value without consuming its event; false if there is
        // none.
        handleBeautification(cameraViewModel.beautificationEffectsAppliedData.value?.peekContent() ?: false)
    }

    private fun addRestoredVideoSessionToTimeline(session: Session) {
        // Records are added in session order, then the durations are refreshed once.
        session.videoRecords.forEach { videoRecord ->
            addVideoRecordToTimeline(videoRecord)
        }
        onVideoListChange()
    }

    private fun addVideoRecordToTimeline(videoRecord: VideoDetails) {
        // The contains check keeps a record from being added to the timeline twice.
        if (!cameraViewModel.videoRecordingTimeline.contains(videoRecord)) {
            cameraViewModel.videoRecordingTimeline.add(videoRecord)
        }
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).addRecordedDuration(videoRecord.durationMs)
    }

    /**
     * Updates the overlay's beauty indicator and the view model's beauty mask together.
     */
    private fun handleBeautification(applied: Boolean) {
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).enableBeautification(applied)
        cameraViewModel.handleBeautyMask(applied)
    }

    private fun openEditor(videos: List<VideoDetails>) {
        actionCallback?.onCameraOpenEditor(videos, cameraViewModel.getMusicTrackData())
    }

    private fun notifyOpenTrimmer(videos: List<VideoDetails>) {
        actionCallback?.onCameraOpenTrimmer(videos, cameraViewModel.getMusicTrackData())
    }

    /**
     * The media processor gets the activity and the view model's media list; its boolean result
     * decides whether navigation continues.
     */
    private fun shouldGoToTrimmer(): Boolean {
        return navigationToTrimHandler
            .process(
                requireActivity(),
                cameraViewModel.getListOfMedias()
            )
    }

    /**
     * An empty timeline hides the wait dialog and shows the too-short message. A prepared timeline
     * goes to the trimmer when trimming is supported, and otherwise to the editor. A timeline that
     * is not prepared also shows the message, and in single-record mode its last record is deleted
     * so the user can record again.
     */
    private fun moveNextScreen() {
        if (!shouldGoToTrimmer()) {
            return
        }

        val videoTimeline = cameraViewModel.videoRecordingTimeline
        when {
            videoTimeline.isEmpty() -> {
                requireView().findViewById<WaitDialogView>(R.id.cameraWaitDialog).visibility = View.GONE
                context?.showTopToast(makeRecordedVideoTooShortMessage())
            }
            videoTimeline.isPrepared -> {
                if (cameraViewModel.supportsTrimRecordedVideo) {
                    notifyOpenTrimmer(cameraViewModel.videoRecordingTimeline.list())
                } else {
                    openEditor(cameraViewModel.videoRecordingTimeline.list())
                }
            }
            else -> {
                requireView().findViewById<WaitDialogView>(R.id.cameraWaitDialog).visibility = View.GONE
                context?.showTopToast(makeRecordedVideoTooShortMessage())

                if (!cameraViewModel.cameraConfig.supportsMultiRecords) {
                    deleteLastRecord()
                }
            }
        }
    }

    /**
     * The minimum duration is truncated to whole seconds. For example, 3000 ms gives 3, which
     * MessageFormat puts into the duration text, and that result fills the first-video message.
     */
    private fun makeRecordedVideoTooShortMessage(): String {
        val minDurationSec = TimeUnit.MILLISECONDS.toSeconds(
            cameraViewModel.cameraConfig.minRecordedTotalVideoDurationMs
        )

        return String.format(
            getString(R.string.message_record_first_video),
            MessageFormat.format(getString(R.string.message_record_video_duration), minDurationSec)
        )
    }

    /**
     * The settings dialog goes on the back stack under its tag, so back closes it, and the view
     * state switches to PipSettingsOpen.
     */
    private fun openPipDialog() {
        childFragmentManager.beginTransaction()
            .add(PipSettingsDialog.newInstance(), "PipSettingsDialog")
            .addToBackStack("PipSettingsDialog")
            .commit()
        cameraViewModel.handleState(CameraViewState.PipSettingsOpen())
    }

    private fun showPipHeadphonesAlert() {
        // The headphones dialog is shown as a child dialog, so it is tied to this fragment.
        val dialog = PipHeadphonesDialog.newInstance()
        dialog.show(childFragmentManager, "PipHeadphonesDialog")
    }

    /**
     * Lets the host pass in a background image URI. It is converted to a gallery resource and
     * selected for background separation.
     */
    fun setResourceForBackground(uri: Uri) {
        val resource = cameraViewModel.convertToSimpleGalleryResource(uri)
        cameraViewModel.selectForBgSeparation(resource)
    }

    /**
     * Removes the last segment from the overlay first, then from the timeline. An empty timeline
     * makes checkNotNull throw IllegalStateException. The removed recording is deleted through the
     * view model and the durations are refreshed.
     */
    internal fun deleteLastRecord() {
        requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).deleteLast()
        val videoRecord = checkNotNull(cameraViewModel.videoRecordingTimeline.removeLast()) {
            "Last record must exist!"
        }
        cameraViewModel.deleteRecording(videoRecord)
        onVideoListChange()
    }
}
