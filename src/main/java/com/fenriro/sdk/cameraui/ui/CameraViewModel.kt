/*
 * Drives a camera screen by holding the screen's LiveData state, passing user actions to the
 * camera SDK manager from sdkManagerProvider.provide(), and turning the SDK's cameraCallback
 * reports back into LiveData updates. The expected lifecycle is onCreate with the host fragment,
 * then initCamera with the surface, then openCamera, and closeCamera, destroyCamera and onCleared
 * at the end. Finished takes go into videoRecordingTimeline and are saved through
 * cameraSessionHelper. Photos become short slideshow videos through imageToVideoMaker. Two state
 * machines, videoRecordingState and photoCapturingState, gate what tryRecordVideo,
 * startVideoRecording, stopVideoRecording and tryTakePhoto may do. Background work runs through
 * launchCoroutine on the IO dispatcher, so those bodies publish with postValue or switch to Main.
 */
package com.fenriro.sdk.cameraui.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.core.net.toFile
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.fenriro.android.sdk.camera.CameraCallback
import com.fenriro.android.sdk.camera.CameraSdkManagerProvider
import com.fenriro.android.sdk.camera.CaptureMicParams
import com.fenriro.android.sdk.camera.Facing
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.cameraui.data.CameraAREffectHandler
import com.fenriro.sdk.cameraui.data.CameraConfig
import com.fenriro.sdk.cameraui.data.CameraFacingManager
import com.fenriro.sdk.cameraui.data.CameraRecordingModesProvider
import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import com.fenriro.sdk.cameraui.data.CameraTimerActionProvider
import com.fenriro.sdk.cameraui.data.CameraTimerStateProvider
import com.fenriro.sdk.cameraui.data.CheckableThumbsHolder
import com.fenriro.sdk.cameraui.data.PipConfig
import com.fenriro.sdk.cameraui.data.PipLayoutProvider
import com.fenriro.sdk.cameraui.data.SlideshowVideoDurationProvider
import com.fenriro.sdk.cameraui.data.TimerEntry
import com.fenriro.sdk.cameraui.domain.CameraMuteMicConfig
import com.fenriro.sdk.cameraui.domain.CheckableSimpleGalleryResource
import com.fenriro.sdk.cameraui.domain.PipLayoutAction
import com.fenriro.sdk.cameraui.domain.PipLayoutSettings
import com.fenriro.sdk.cameraui.domain.PipSourceParams
import com.fenriro.sdk.cameraui.domain.TakePhotoNoSpaceException
import com.fenriro.sdk.cameraui.domain.TakePhotoNoTimeException
import com.fenriro.sdk.cameraui.domain.BgEffectVideoException
import com.fenriro.sdk.cameraui.domain.VideoRecordingTimeline
import com.fenriro.sdk.cameraui.ui.alert.ResetDialogProvider
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.HardwareClassProvider
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.AudioPlayer
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.core.data.LastMediaResourceProvider
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.data.MusicPlaybackParams
import com.fenriro.sdk.core.data.Serialization
import com.fenriro.sdk.core.data.Session
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.data.TrackType
import com.fenriro.sdk.core.domain.ArEffectActionParams
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.BackgroundSeparationActionDataProvider
import com.fenriro.sdk.core.domain.EffectPlayerActionDataProvider
import com.fenriro.sdk.core.domain.ImageToVideoMaker
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.domain.ProvideMediaContentContract
import com.fenriro.sdk.core.domain.ProvideTrackContract
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.effects.downloaded
import com.fenriro.sdk.core.encoding.EncoderHandlerThreadAudio
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.core.media.MediaFileNameHelper
import com.fenriro.sdk.core.media.RecordingParams
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.core.media.gallery.Empty
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.core.media.gallery.SimpleMediaDataProvider
import com.fenriro.sdk.core.media.gallery.Video
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams
import com.fenriro.sdk.core.pip.params.PiPParamsComposition
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.Speed
import com.fenriro.sdk.core.ui.postEmptyEvent
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Property initializers and the two init blocks run top to bottom. The first init must set
 * pipSourceParams before anything reads pipApplied. The second init calls resetState, so every
 * field that resetState reads has to be declared above it.
 */
class CameraViewModel(
    val cameraConfig: CameraConfig,
    val supportsTrimRecordedVideo: Boolean,
    val confirmationDialogProvider: ConfirmationDialogProvider,
    val trackDataValidator: TrackDataValidator,
    val timerActionProvider: CameraTimerActionProvider,
    val timerStateProvider: CameraTimerStateProvider,
    val resetDialogProvider: ResetDialogProvider,
    val predefinedPictureInPictureVideo: PictureInPictureSourceParams,
    application: Application,
    private val arEffectHandler: CameraAREffectHandler,
    private val cameraSessionHelper: CameraSessionHelper,
    private val audioTrackHolder: AudioTrackHolder,
    private val audioPlayer: AudioPlayer,
    private val lastMediaResourceProvider: LastMediaResourceProvider,
    private val imageToVideoMaker: ImageToVideoMaker,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val slideshowVideoDurationProvider: SlideshowVideoDurationProvider,
    private val hardwareClassProvider: HardwareClassProvider,
    private val musicTrackProvider: ContentFeatureProvider<TrackData, Fragment>,
    private val mediaContentProvider: ContentFeatureProvider<List<Uri>, Fragment>,
    private val musicPlaybackParams: MusicPlaybackParams,
    private val checkableThumbsHolder: CheckableThumbsHolder,
    private val cameraFacingManager: CameraFacingManager,
    private val videoValidator: MediaDataGalleryValidator,
    private val pipLayoutProvider: PipLayoutProvider,
    private val maxGalleryVideoSources: Int,
    private val simpleMediaDataProvider: SimpleMediaDataProvider,
    private val muteMicConfig: CameraMuteMicConfig,
    private val videoDurationExtractor: DurationExtractor,
    private val audioDurationExtractor: DurationExtractor,
    private val aspectRatioProvider: AspectRatioProvider,
    private val recordingModesProvider: CameraRecordingModesProvider,
    private val sdkManagerProvider: CameraSdkManagerProvider
) : AndroidViewModel(application) {

    // True while delayedStopRecordingCallback is queued on the handler. tryRecordVideo ignores
    // further stop taps while it is set, and the callback clears it after stopping.
    private var isStopRecordingDelayed = false
    // Holds the resource from the newest applySelectedBackground call. A coroutine compares
    // against it after its slow doAction, so a result for a superseded selection is not applied.
    private var lastBackgroundResource: SimpleGalleryResource? = null
    // The current take's progress in ms from onVideoRecordingInProgress, reset to 0 when a take
    // finishes. tryRecordVideo compares it with the minimum chunk to choose between an immediate
    // and a delayed stop.
    private var recordingLength = 0
    // The number of ms of video that fit in free storage, filled by calculateAvailableDuration. It
    // is 0 until that first runs, and 0 makes hasEnoughSpaceForRecording false.
    private var recordingLengthLimit = 0L
    // Caps the length of a single take; 0 means no cap. checkRecordingTimeLimitReached reads it.
    private var requestedRecordingDurationMs = 0L
    // Tells whether the current capture was started through the countdown.
    // prepareEffectsForSerialization writes it into the saved effects list.
    private var timerIsUsed = false
    // The duration of the selected music track, kept in step by the selectedTrackData delegate. It
    // is 0 when no track is selected, and 0 means no cap in maxRecordedTotalVideoDurationsMs.
    private var trackDurationMs = 0L

    private val canApplyAREffects get() = arEffectHandler.canApplyAReffects

    // External music is offered only when picture-in-picture is not applied.
    val supportsExternalMusic get() = cameraConfig.supportsExternalMusic && !pipApplied

    // Assigned once in the first init. It is null when the predefined source has no URI, fails
    // validation, or its duration cannot be read. A null value turns picture-in-picture off
    // everywhere.
    private val pipSourceParams: PipSourceParams?

    val pipApplied: Boolean
        get() = FenriroLicenseManager.license.supportsPip && pipSourceParams != null

    // Chooses the total recording cap. A positive saved value wins; otherwise the largest preset
    // duration is used, and if there are no presets the config keeps its own value. For example,
    // with no saved value and presets [15000, 60000], the cap becomes 60000. The shared
    // cameraConfig is changed in place.
    init {
        val maxCameraVideoDuration = cameraSessionHelper.getMaxCameraVideoDuration()
        if (maxCameraVideoDuration != null && maxCameraVideoDuration > 0) {
            cameraConfig.maxRecordedTotalVideoDurationMs = maxCameraVideoDuration
        } else {
            cameraConfig.maxRecordedTotalVideoDurationMs =
                cameraConfig.videoDurations.maxOrNull()
                    ?: cameraConfig.maxRecordedTotalVideoDurationMs
        }

        // Copies the configured volume onto the source params before they are wrapped in
        // pipSourceParams and handed to the SDK in initCamera.
        predefinedPictureInPictureVideo.playbackVolume = cameraConfig.pipSourceVideoPlaybackVolume

        // Writes a field that is reached through the encoder class itself rather than through an
        // instance of it, so the value is not tied to this ViewModel.
        EncoderHandlerThreadAudio.EncoderThreadAudio.sBackgroundVolume =
            cameraConfig.pipCaptureAudioVolume

        // Must stay in this first init: pipApplied, the second init, resetState and the recording
        // caps all read pipSourceParams.
        pipSourceParams = getPipSourceVideoParams(predefinedPictureInPictureVideo)
    }

    // Set by loadLastGalleryResource on the Main dispatcher each time openCamera runs with gallery
    // permission.
    val lastGalleryResourceData = MutableLiveData<Event<LastGalleryResourceResult>>()

    // Holds the finished takes in order. Total recorded duration, emptiness checks and the media
    // list all come from it.
    val videoRecordingTimeline = VideoRecordingTimeline(
        minLengthMs = cameraConfig.minRecordedTotalVideoDurationMs
    )

    private val _timerStateData = MutableLiveData<TimerEntry>()
    // Set by setTimerState. When it is unset, countdown view states fall back to TimerEntry(0).
    val timerStateData: LiveData<TimerEntry> get() = _timerStateData

    // Starts at the cap computed in the first init. nextVideoTimeInterval changes it.
    private val _videoTimeIntervalValue = MutableLiveData(cameraConfig.maxRecordedTotalVideoDurationMs)
    val videoTimeIntervalValue: LiveData<Long> get() = _videoTimeIntervalValue

    // The initial value does not go through the setter. Later assignments come from getSurfaceSize
    // on each surfaceChanged.
    internal var screenSizeParams: ScreenSizeParams = ScreenSizeParams(
        topOffset = 0,
        renderSize = drawSize
    )
        set(value) {
            // The equality check skips rebuilding the layouts when surfaceChanged reports the same
            // size again. Rebuilding would also throw away the user's current layout adjustments.
            if (field != value) {
                field = value
                updatePiPLayoutSettings()
            }
        }

    // Built from screenSizeParams, so that property must be declared above this one.
    private val _pipLayoutSettingsData =
        MutableLiveData<List<CheckableData<PipLayoutSettings>>>(getInitialPipLayoutSettings())
    val pipLayoutSettingsData: LiveData<List<CheckableData<PipLayoutSettings>>>
        get() = _pipLayoutSettingsData

    private val _showPipHeadphonesAlertData = MutableLiveData<Boolean>()
    // distinctUntilChanged makes each real change emit exactly one Event.
    // setShouldShowHeadphonesAlert only ever moves the value from false to true, so observers get
    // at most an Event(false) followed by one Event(true).
    val showPipHeadphonesAlertData: LiveData<Event<Boolean>> = _showPipHeadphonesAlertData.run {
        distinctUntilChanged().map {
            Event(it)
        }
    }

    // Sends the checked layout's composition to the SDK each time the layout list changes. Without
    // picture-in-picture it forces DEFAULT_2. It has no lifecycle owner: initCamera registers it
    // with observeForever and destroyCamera removes it.
    private val pipLayoutSettingsInternalObserver = Observer<List<CheckableData<PipLayoutSettings>>> { layoutSettings ->
        if (!pipApplied) {
            sdkManagerProvider.provide().setPiPComposition(PiPParamsComposition.DEFAULT_2)
            return@Observer
        }

        // When no item is checked, newSettings is null and the SDK keeps its previous composition.
        val newSettings = layoutSettings
            .firstOrNull { checkable -> checkable.checked }
            ?.data

        newSettings?.let { settings ->
            sdkManagerProvider.provide().setPiPComposition(settings.composition)
        }
    }

    // Set with .value by resetState and handleState, so both must run on the main thread.
    private val _cameraViewState = MutableLiveData<CameraViewState>()
    val cameraViewState: LiveData<CameraViewState> get() = _cameraViewState

    val takenPhotoData = MutableLiveData<Event<Bitmap>>()
    val clearSessionData = MutableLiveData<Event<Unit>>()
    val generatedVideoData = MutableLiveData<Event<VideoDetails>>()
    val finishedVideoRecord = MutableLiveData<Event<Unit>>()
    val takePhotoAlertReason = MutableLiveData<Event<Exception>>()
    // These come straight from the effect handler. errorToastData is also written here, from
    // onCameraOpenError and toggleBgSeparationSelection.
    val errorToastData = arEffectHandler.effectErrorData
    val maskEffectAppliedData = arEffectHandler.maskEffectAppliedData
    val beautificationEffectsAppliedData = arEffectHandler.beautificationEffectAppliedData
    val lutEffectAppliedData = arEffectHandler.lutEffectAppliedData
    val checkableLutsData = arEffectHandler.checkableLutsData
    val arEffectActionProvider = arEffectHandler.effectActionProvider
    // Fired only when the storage-based limit stops a take. It is emitted before resetState and
    // stopVideoRecording run.
    val recordingLengthLimitReached = MutableLiveData<Event<Unit>>()

    private val _cameraError = MutableLiveData<Event<Throwable>>()
    val cameraError: LiveData<Event<Throwable>> get() = _cameraError

    // videoRecordingSpeedValue reads this value, startVideoRecording uses it, and it feeds both
    // the stop delay and the end-of-time margin.
    private val _videoRecordSpeed = MutableLiveData<Speed>(DEFAULT_CAMERA_SPEED)
    val videoRecordSpeed: LiveData<Speed> get() = _videoRecordSpeed

    // Starts from the facing stored in cameraFacingManager. setCameraFacing keeps the two in step.
    private val _cameraFacing = MutableLiveData(cameraFacingManager.lastFacing)
    val cameraFacing: LiveData<Facing> get() = _cameraFacing

    private val _flashlightEnabled = MutableLiveData(false)
    val flashlightEnabled: LiveData<Boolean> get() = _flashlightEnabled

    // Starts false; the second init replaces it with the configured mute value for the PiP or
    // normal mode.
    private val _muteMicEnabled = MutableLiveData(false)
    val muteMicEnabled: LiveData<Boolean> get() = _muteMicEnabled

    // After every finished take this carries the durations of all takes in the timeline, not just
    // the newest one.
    private val _cameraRecordingFinishedData = MutableLiveData<Event<List<Long>>>()
    val cameraRecordingFinishedData: LiveData<Event<List<Long>>> get() = _cameraRecordingFinishedData

    private val _renderFpsData = MutableLiveData<Int>()
    val renderFpsData: LiveData<Int> get() = _renderFpsData

    private val _cameraFpsData = MutableLiveData<Int>()
    val cameraFpsData: LiveData<Int> get() = _cameraFpsData

    private val _debugMessageInfoData = MutableLiveData<String>()
    val debugMessageInfoData: LiveData<String> get() = _debugMessageInfoData

    private val _captureInfoData = MutableLiveData<Pair<Int, Int>>()
    val captureInfoData: LiveData<Pair<Int, Int>> get() = _captureInfoData

    private val _videoRecordingChangedData = MutableLiveData<Boolean>()
    val videoRecordingChangedData: LiveData<Boolean> get() = _videoRecordingChangedData

    // The current take's progress in ms. It is published only while the state is Recording.
    private val _videoRecordingLengthData = MutableLiveData(0)
    val videoRecordingLengthData: LiveData<Int> get() = _videoRecordingLengthData

    // Observers read the current mode with peekContent, so reading it does not consume the event.
    private val _cameraRecordMode = MutableLiveData<Event<RecordMode>>()
    val cameraRecordMode: LiveData<Event<RecordMode>> get() = _cameraRecordMode

    // Becomes true when startVideoRecording runs and false when a running recording is stopped.
    private val _keepScreenOnData = MutableLiveData<Event<Boolean>>(Event(false))
    val keepScreenOnData: LiveData<Event<Boolean>> get() = _keepScreenOnData

    // Posted by tryRecordVideo when stop is tapped before the minimum chunk length. It resets the
    // view, stops the recording, and only then clears the flag so later stop taps are accepted.
    private val delayedStopRecordingCallback = Runnable {
        resetState()
        stopVideoRecording()
        isStopRecordingDelayed = false
    }
    // Bound to the main looper, so the delayed stop runs on the thread that may set LiveData
    // values.
    private val handler = Handler(Looper.getMainLooper())

    // Stays true from the end of one take until a progress report of 0 or less arrives; see
    // onVideoRecordingInProgress.
    private var isFirstFrame = true

    val galleryThumbs: LiveData<List<CheckableSimpleGalleryResource>> = checkableThumbsHolder.checkableThumbs

    val currentSessionData: MutableLiveData<Event<Session>> = MutableLiveData()

    private val mediaFileNameHelper = MediaFileNameHelper()

    // Its source is replaced in prepareMaskEffects, which re-sorts the handler's masks.
    private val _checkableMasksData = MediatorLiveData<List<CheckableArEffect>>()
    val checkableMasksData: LiveData<List<CheckableArEffect>> get() = _checkableMasksData

    val activeAudioTrack: LiveData<TrackData?> = audioTrackHolder.audioTrackData

    // Runs on every assignment and reads the track duration on the calling thread.
    // updateSelectedMusicTrack only assigns when the track actually changes.
    private var selectedTrackData: TrackData? by Delegates.observable<TrackData?>(null) { _, _, trackData ->
        trackDurationMs = trackData?.let {
            audioDurationExtractor.extractDurationMilliSec(application, it.localUri)
        } ?: 0L
    }

    // True from openCamera until onFirstFrameAcquired or closeCamera.
    private val _cameraOpening = MutableLiveData(false)
    val cameraOpening: LiveData<Boolean> get() = _cameraOpening

    // A one-shot flag. isOpenPipSettings returns true at most once per ViewModel.
    private var pipSettingsWasNotOpened = true

    // Given to the SDK in initCamera. Every handler except onVideoRecordingChanged publishes with
    // .value, so those handlers must be invoked on the main thread.
    private val cameraCallback = object : CameraCallback {
        override fun onCameraOpenError(message: String) {
            errorToastData.value = Event(Exception(message))
        }

        override fun onTextureFrameRendered(
            texture: Int,
            textureResolution: Size,
            timestampNs: Long,
            transformMatrix: FloatArray
        ) = Unit

        // There are two photo paths: a ready bitmap goes straight to setTakenPicture, while a raw
        // buffer is turned into a bitmap in processPhotoBuffer first.
        override fun onPictureTaken(bitmap: Bitmap) {
            setTakenPicture(bitmap)
        }

        override fun onProcessCameraPhoto(byteBuffer: ByteBuffer, width: Int, height: Int) {
            processPhotoBuffer(byteBuffer, width, height)
        }

        override fun onVideoRecordingFinished(recordedVideoInfo: File, trackLengthUs: Long) {
            // The camera reports the clip's length in microseconds.
            val videoLengthMs = TimeUnit.MICROSECONDS.toMillis(trackLengthUs)
            // A take of 0 ms is neither added nor saved, but the state reset below still runs. For
            // example, 2_500_000 µs becomes 2500 ms and is kept, while 800 µs becomes 0 ms and is
            // dropped.
            if (videoLengthMs > 0) {
                // Each entry stores the speed and PiP flag in effect when the take finished. The
                // cap and music-position calculations read this timeline.
                videoRecordingTimeline.add(
                    CameraVideoDetails(
                        durationMs = videoLengthMs,
                        speed = videoRecordingSpeedValue.value,
                        sourceUri = Uri.fromFile(recordedVideoInfo),
                        pipApplied = pipSourceParams?.params?.uri != null
                    )
                )

                // Saving happens on IO after the timeline has already been updated.
                // prepareEffectsForSerialization therefore reads the effect state at the moment
                // the coroutine runs.
                launchCoroutine {
                    val pipUri = pipSourceParams?.params?.uri
                    val isPipVideo = pipUri != null
                    cameraSessionHelper.saveRecording(
                        uri = Uri.fromFile(recordedVideoInfo),
                        effects = prepareEffectsForSerialization(),
                        pipApplied = isPipVideo,
                        type = if (isPipVideo) VideoSourceType.PIP else VideoSourceType.CAMERA
                    )
                }
            }

            // Runs after the add, so the SDK receives a total that includes the new take.
            notifyVideoLengthChanged()

            // Idle is what lets tryRecordVideo start the next take. It must be set before
            // resetState, whose gallery and multi-record flags depend on the updated timeline.
            videoRecordingState = VideoRecordingState.Idle

            resetState()
            _cameraRecordingFinishedData.value =
                Event(videoRecordingTimeline.list().map { it.durationMs })

            // Resets the per-take counters. isFirstFrame goes back to true so the next take's
            // early reports are filtered again.
            recordingLength = 0
            isFirstFrame = true
            finishedVideoRecord.postEmptyEvent()
        }

        // While isFirstFrame is true, every report above 0 is dropped and the flag stays set. Only
        // a report of 0 or less clears it, and after that every report is handled. For example,
        // reports 0, 40, 80 are all processed, while 40, 80 with no 0 first are all dropped.
        override fun onVideoRecordingInProgress(recordingMsDuration: Int) {
            if (isFirstFrame && recordingMsDuration > 0) {
                return
            }

            isFirstFrame = false
            // Once the state has moved to StopPending, late reports are ignored, so the stop is
            // not requested twice.
            if (videoRecordingState is VideoRecordingState.Recording) {
                _videoRecordingLengthData.value = recordingMsDuration
                recordingLength = recordingMsDuration

                when {
                    // The storage limit is checked before the time limit, and only the storage
                    // limit raises recordingLengthLimitReached.
                    checkRecordingLengthLimitReached(recordingMsDuration) -> {
                        recordingLengthLimitReached.value = Event(Unit)
                        resetState()
                        stopVideoRecording()
                    }

                    checkRecordingTimeLimitReached(recordingMsDuration) -> {
                        resetState()
                        stopVideoRecording()
                    }
                }
            }
        }

        override fun onDrawFPSChanged(fps: Int) {
            _renderFpsData.value = fps
        }

        override fun onCameraFPSChanged(fps: Int) {
            _cameraFpsData.value = fps
        }

        override fun onDebugMessageInfoAvailable(debugMessageInfo: String) {
            _debugMessageInfoData.value = debugMessageInfo
        }

        override fun onCaptureInfo(currentISO: Int, currentExposureTime: Int) {
            _captureInfoData.value = Pair(currentISO, currentExposureTime)
        }

        // Music follows the SDK's own start and stop notice rather than the tap. postValue lets
        // this callback come from any thread.
        override fun onVideoRecordingChanged(started: Boolean) {
            _videoRecordingChangedData.postValue(started)
            if (started) playAudio() else pauseAudio()
        }

        override fun onCameraStatus(status: Boolean) {
        }

        override fun onCameraError(error: Throwable) {
            // Published before the stop request below runs.
            _cameraError.value = Event(error)
            // A running SDK recording is stopped first, then the state is set to Idle.
            stopVideoRecording()
            // Replaces the StopPending state that stopVideoRecording may have just set, so a new
            // take can start without waiting for onVideoRecordingFinished.
            videoRecordingState = VideoRecordingState.Idle
        }

        // The first frame marks the end of the opening phase begun in openCamera.
        override fun onFirstFrameAcquired() {
            _cameraOpening.value = false
        }

    }

    // Records the overlay set most recently built by resetState.
    private var currentOverlayViewsStates = OverlayViewsStates()

    // The photo flow moves Idle → Countdown or Capture → Idle. makeVideoFromBitmap returns it to
    // Idle once the slideshow step ends, and handleState(Normal) also does so.
    var photoCapturingState: PhotoState = PhotoState.Idle
    // The video flow moves Idle → StartPending or Countdown → Recording → StopPending → Idle. Both
    // fields must stay above the second init, because resetState reads them.
    var videoRecordingState: VideoRecordingState = VideoRecordingState.Idle

    init {
        // Picture-in-picture forces video mode. Otherwise the first available mode is used, with
        // Video when the list is empty.
        val recordMode = if (pipApplied) {
            RecordMode.Video
        } else {
            recordingModesProvider.availableModes.firstOrNull() ?: RecordMode.Video
        }
        _cameraRecordMode.value = Event(recordMode)
        // Builds the first overlay only after the mode event exists, because resetState reads the
        // mode to decide which controls to show.
        resetState()
        setMuteMic(
            if (pipApplied) muteMicConfig.muteInPipMode
            else muteMicConfig.muteInNormalMode
        )
    }

    // Requires both Video and Photo modes to be available, and is always false with
    // picture-in-picture.
    val supportsAllRecordingMode: Boolean
        get() = if (!pipApplied) {
            recordingModesProvider.availableModes.containsAll(setOf(RecordMode.Video, RecordMode.Photo))
        } else {
            false
        }

    // For example, a cap of 60000 with 42000 already recorded leaves 18000. The take in progress
    // is not counted until it finishes.
    val availableDurationMs: Long
        get() = maxRecordedTotalVideoDurationsMs - videoRecordingTimeline.recordedDurationMs()

    // Stores the facing in the manager, tells the SDK, then updates the LiveData. The flashlight
    // overlay depends on facing but is rebuilt only by the next resetState.
    fun setCameraFacing(newFacing: Facing) {
        cameraFacingManager.lastFacing = newFacing
        sdkManagerProvider.provide().setCameraFacing(newFacing)
        _cameraFacing.value = newFacing
    }

    // Changes only the LiveData. The new speed applies to the next startVideoRecording and to the
    // limit calculations.
    fun setSpeed(cameraSpeed: Speed) {
        _videoRecordSpeed.value = cameraSpeed
    }

    fun notifyVideoLengthChanged() {
        sdkManagerProvider.provide().notifyVideoLengthChanged(videoRecordingTimeline.recordedDurationMs())
    }

    // Compares the take's progress against the storage limit. tryRecordVideo and
    // sendStartRecordingWithCountdown both refresh that limit through isAvailableRecordVideo
    // before a take can start.
    fun checkRecordingLengthLimitReached(recordingLengthMs: Int): Boolean {
        return recordingLengthMs >= recordingLengthLimit
    }

    // The time check stops slightly early by recordingTimeAdditionalValue, or when the requested
    // take length is reached. For example, at speed 1 with 18000 ms available, a take stops once
    // progress reaches 17933.
    fun checkRecordingTimeLimitReached(recordingLengthMs: Int): Boolean {
        return (recordingLengthMs + recordingTimeAdditionalValue) >= availableDurationMs
                || (requestedRecordingDurationMs != 0L && recordingLengthMs >= requestedRecordingDurationMs)
    }

    // The fixed amount is divided by the speed value and rounded up. For example, speed 1 gives
    // 67, speed 2 gives 34, and speed 0.5 gives 134. A missing speed is treated as 1.
    private val recordingTimeAdditionalValue: Float
        get() = ceil(66.666664f / (_videoRecordSpeed.value?.value ?: 1f))

    // More than one minimum chunk of time must remain, and storage must allow more than one
    // minimum chunk. For example, with a cap of 60000, a min chunk of 1000 and 59500 recorded,
    // 59500 < 59000 fails. Any failure posts a TakePhotoNoTimeException event.
    fun isVideoRecordingAvailable(): Boolean {
        val availability = videoRecordingTimeline.recordedDurationMs() <
                maxRecordedTotalVideoDurationsMs - minRecordedChunkVideoDurationMs
                && hasEnoughSpaceForRecording()

        if (!availability) {
            takePhotoAlertReason.value = Event(TakePhotoNoTimeException())
        }

        return availability
    }

    // Turns free bytes into bits, divides by the bit rate for the current draw size and speed,
    // keeps 80%, floors the result and converts seconds to ms. For example, 1e9 bytes gives 8e9
    // bits; at 1e7 this becomes 800 × 0.8 = 640, stored as 640000 ms.
    private fun calculateAvailableDuration() {
        val stat = StatFs(cameraSessionHelper.cameraRecordingsStorage.path)
        val bytesAvailable = stat.availableBytes.toFloat() * 8

        // The drawSize getter asks both providers every time it is read, so it is read once here.
        val drawSize = drawSize

        recordingLengthLimit =
            TimeUnit.MILLISECONDS.convert(
                floor(
                    bytesAvailable / RecordingParams.getCommonBitRate(
                        drawSize.width,
                        drawSize.height,
                        videoRecordingSpeedValue.value
                    ) * AVAILABLE_DURATION_MULTIPLIER
                ).toLong(),
                TimeUnit.SECONDS
            )
    }

    fun hasEnoughSpaceForRecording() =
        recordingLengthLimit > minRecordedChunkVideoDurationMs

    // Runs on Main because the result is set with .value.
    private fun loadLastGalleryResource() {
        launchCoroutine(Dispatchers.Main) {
            val lastResourceUri = lastMediaResourceProvider.getLastResourceUri()
            lastGalleryResourceData.value = Event(
                if (lastResourceUri != null) {
                    LastGalleryResourceResult.Content(lastResourceUri)
                } else {
                    LastGalleryResourceResult.NotAvailable
                }
            )
        }
    }

    private val minRecordedTotalVideoDurationsMs: Long
        get() = cameraConfig.minRecordedTotalVideoDurationMs

    val minRecordedChunkVideoDurationMs: Long
        get() = cameraConfig.minRecordedChunkVideoDurationMs

    // A PiP source's length always caps the total. Without PiP, a non-looping track's length caps
    // it. For example, a cap of 60000 with a 30000 ms non-looping track gives 30000; a looping
    // track keeps 60000.
    val maxRecordedTotalVideoDurationsMs: Long
        get() {
            var maxDurationMs = cameraConfig.maxRecordedTotalVideoDurationMs
            val pipSourceParams = pipSourceParams
            if (pipSourceParams != null) {
                maxDurationMs = min(maxDurationMs, pipSourceParams.durationMs)
            } else if (!musicPlaybackParams.shouldLoopPlayback && trackDurationMs != 0L) {
                maxDurationMs = min(maxDurationMs, trackDurationMs)
            }
            return maxDurationMs
        }

    fun isNormalState() = _cameraViewState.value is CameraViewState.Normal

    // Rebuilds the whole normal-mode overlay from config, mode, facing and the timeline, then
    // cancels any pending countdown. It runs after every stop, every finish and in the second
    // init.
    fun resetState() {
        val isVideoMode = _cameraRecordMode.value?.peekContent() == RecordMode.Video
        // The arguments are positional, so their order must match the OverlayViewsStates
        // constructor.
        val states = OverlayViewsStates(
            true,
            cameraConfig.supportsSpeedRecording && !pipApplied && isVideoMode,
            supportsExternalMusic,
            cameraConfig.supportsMuteMic && isVideoMode,
            pipApplied,
            if (supportsAllRecordingMode) View.VISIBLE else View.GONE,
            cameraConfig.showCameraInfoAndPerformance,
            timerStateProvider.supportsTimer,
            cameraConfig.supportsSwitchFacing,
            cameraConfig.supportsFlashlight && _cameraFacing.value == Facing.BACK,
            View.VISIBLE,
            cameraConfig.supportsBeautificationEffect && canApplyAREffects,
            cameraConfig.supportsMasks && canApplyAREffects,
            cameraConfig.supportsColorEffects,
            videoRecordingTimeline.isNotEmpty() && cameraConfig.supportsMultiRecords,
            cameraConfig.supportsGallery && videoRecordingTimeline.isEmpty(),
            videoRecordingTimeline.isNotEmpty() && cameraConfig.supportsMultiRecords,
            View.VISIBLE
        )
        currentOverlayViewsStates = states
        _cameraViewState.value = CameraViewState.Normal(states)
        // Only countdowns are cleared here; Capture, StartPending, Recording and StopPending are
        // left as they are.
        if (photoCapturingState == PhotoState.Countdown) {
            photoCapturingState = PhotoState.Idle
        }
        if (videoRecordingState == VideoRecordingState.Countdown) {
            videoRecordingState = VideoRecordingState.Idle
        }
    }

    // Replaces each recording or overlay state with a copy whose overlay is built here, keeping
    // only the timer entry from newState. Normal passes through, and any other state passes
    // through unchanged.
    fun handleState(newState: CameraViewState) {
        val state = when (newState) {
            is CameraViewState.ToggleMasks -> CameraViewState.ToggleMasks(
                OverlayViewsStates(
                    debugInfoState = cameraConfig.showCameraInfoAndPerformance,
                    cameraSwitchState = cameraConfig.supportsSwitchFacing,
                    flashlightState = cameraConfig.supportsFlashlight && _cameraFacing.value == Facing.BACK,
                    closeState = View.INVISIBLE,
                    timelineRecorderState = View.INVISIBLE
                )
            )

            is CameraViewState.ToggleColorEffects -> CameraViewState.ToggleColorEffects(
                OverlayViewsStates(
                    debugInfoState = cameraConfig.showCameraInfoAndPerformance,
                    cameraSwitchState = cameraConfig.supportsSwitchFacing,
                    flashlightState = cameraConfig.supportsFlashlight && _cameraFacing.value == Facing.BACK,
                    closeState = View.INVISIBLE,
                    timelineRecorderState = View.INVISIBLE
                )
            )

            is CameraViewState.RecordingVideo -> CameraViewState.RecordingVideo(
                OverlayViewsStates(
                    recordBtnState = true,
                    recordingModeState = if (supportsAllRecordingMode) View.INVISIBLE else View.GONE,
                    debugInfoState = cameraConfig.showCameraInfoAndPerformance,
                    closeState = View.VISIBLE
                )
            )

            is CameraViewState.RecordingWithTimerVideo -> CameraViewState.RecordingWithTimerVideo(
                newState.timerEntry,
                OverlayViewsStates(
                    recordBtnState = true,
                    recordingModeState = if (supportsAllRecordingMode) View.INVISIBLE else View.GONE,
                    debugInfoState = cameraConfig.showCameraInfoAndPerformance
                )
            )

            is CameraViewState.CapturingPhoto -> CameraViewState.CapturingPhoto(
                OverlayViewsStates(
                    recordBtnState = true,
                    recordingModeState = if (supportsAllRecordingMode) View.INVISIBLE else View.GONE,
                    debugInfoState = cameraConfig.showCameraInfoAndPerformance,
                    closeState = View.VISIBLE
                )
            )

            is CameraViewState.CapturingWithTimerPhoto -> CameraViewState.CapturingWithTimerPhoto(
                newState.timerEntry,
                OverlayViewsStates(
                    recordBtnState = true,
                    recordingModeState = if (supportsAllRecordingMode) View.INVISIBLE else View.GONE,
                    debugInfoState = cameraConfig.showCameraInfoAndPerformance
                )
            )

            is CameraViewState.Normal -> {
                // Entering Normal returns the photo flow to Idle even if a capture was marked.
                photoCapturingState = PhotoState.Idle
                newState
            }

            else -> newState
        }
        _cameraViewState.value = state
    }

    // Hands the weak host reference to both content providers and starts loading effect data in
    // viewModelScope, so that loading is cancelled with the ViewModel.
    fun onCreate(hostFragment: WeakReference<Fragment>) {
        mediaContentProvider.init(hostFragment)
        musicTrackProvider.init(hostFragment)
        arEffectHandler.prepareData(viewModelScope)
    }

    // Removes a pending delayed stop so it cannot run after the ViewModel is cleared, then
    // releases the effects and the SDK provider.
    override fun onCleared() {
        handler.removeCallbacks(delayedStopRecordingCallback)
        arEffectHandler.release()
        sdkManagerProvider.clear()
        super.onCleared()
    }

    // Registers the surface-size listener before handing the surface to the SDK. The SDK receives
    // the callback, facing and PiP source at this point. observeForever delivers the current
    // layout list at once, which applies the composition immediately.
    fun initCamera(surfaceView: SurfaceView) {
        getSurfaceSize(surfaceView)
        sdkManagerProvider.provide().apply {
            onCreate(surfaceView)
            setHardwareClass(hardwareClassProvider.provideHardwareClass())
            setFpsMode(cameraConfig.cameraFpsMode)
            setPreferredSize(drawSize)
            setCallback(cameraCallback)
            setCameraFacing(cameraFacing.value ?: Facing.BACK)
            setPipVideoSource(pipSourceParams?.params ?: PictureInPictureSourceParams.EMPTY)
        }
        updateCurrentSession()

        pipLayoutSettingsData.observeForever(pipLayoutSettingsInternalObserver)
    }

    // Turns the flashlight back on if it was on, because the preference lives in the LiveData. The
    // last gallery item is loaded only with permission and gallery support.
    fun openCamera(hasGalleryPermission: Boolean) {
        sdkManagerProvider.provide().apply {
            onStart()
            setAllowCameraOpen(true)
            openCamera()
            if (_flashlightEnabled.value == true) onFlashChange(true)
        }
        if (hasGalleryPermission && cameraConfig.supportsGallery) loadLastGalleryResource()
        _cameraOpening.value = true
    }

    fun closeCamera() {
        sdkManagerProvider.provide().apply {
            onStop()
            setAllowCameraOpen(false)
        }
        _cameraOpening.value = false
    }

    // Removes the observer that initCamera added and releases the audio player and the SDK
    // surface.
    fun destroyCamera() {
        audioPlayer.release()
        sdkManagerProvider.provide().releaseSurface()

        pipLayoutSettingsData.removeObserver(pipLayoutSettingsInternalObserver)
    }

    fun toggleCameraFacing() {
        // If no facing is known, BACK is used.
        setCameraFacing(cameraFacing.value?.opposite() ?: Facing.BACK)
    }

    fun toggleEnableFlashlight() {
        setEnableFlashlight(_flashlightEnabled.value?.not() ?: true)
    }

    fun setEnableFlashlight(enable: Boolean) {
        _flashlightEnabled.value = enable
        sdkManagerProvider.provide().onFlashChange(enable)
    }

    fun toggleEnableMicrophone() {
        // If the value is unknown, the mic ends up unmuted.
        setMuteMic(_muteMicEnabled.value?.not() ?: false)
    }

    // Moves to the next preset and wraps around. indexOf returns -1 for a value not in the list,
    // which selects the first preset. For example, presets [15000, 30000, 60000] at 60000 give
    // (2+1)%3 = 0, so the next value is 15000. The new value is written to config, saved, and
    // emitted.
    fun nextVideoTimeInterval() {
        if (cameraConfig.videoDurations.isNotEmpty()) {
            val nextIdx = (cameraConfig.videoDurations.indexOf(_videoTimeIntervalValue.value) + 1) % cameraConfig.videoDurations.size
            val nextValue = cameraConfig.videoDurations[nextIdx]
            cameraConfig.maxRecordedTotalVideoDurationMs = nextValue
            cameraSessionHelper.saveMaxCameraVideoDuration(nextValue)
            _videoTimeIntervalValue.value = nextValue
        } else {
            Log.d(TAG, "videoDurations is empty")
        }
    }

    private fun setMuteMic(value: Boolean) {
        _muteMicEnabled.value = value
        // Each mute change re-evaluates the PiP headphones alert.
        setShouldShowHeadphonesAlert()
    }

    // The mask entry is added when a mask or beautification is active and the action provider has
    // a value. The mask and LUT entries keep only the part after the last "/", so "a/b/c" becomes
    // "c". The speed label and the timer flag are always added.
    fun prepareEffectsForSerialization(): List<String> {
        return mutableListOf<String>().apply {
            if (arEffectHandler.isMaskApplied() || beautificationEffectsAppliedData.value?.peekContent() == true) {
                arEffectActionProvider.value?.let { maskEffect ->
                    add(
                        Serialization.prepareMaskEffect(
                            maskEffect.effectInfo.effectPath.substringAfterLast("/")
                        )
                    )
                }
            }

            if (arEffectHandler.isLutEffectApplied()) {
                add(
                    Serialization.prepareLutEffect(
                        arEffectHandler.lastLutEffect.uri.substringAfterLast("/")
                    )
                )
            }
            val speedName = getApplication<Application>().getString(
                CameraSpeed.fromSpeed(_videoRecordSpeed.value ?: DEFAULT_CAMERA_SPEED).textRes
            )
            add(Serialization.prepareCameraSpeed(speedName))
            add(Serialization.prepareCameraTimer(timerIsUsed.toString()))
        }
    }

    // Each take contributes its video URI, followed by its image URI when it has one. For example,
    // two takes, one of them from a photo, give three URIs.
    fun getListOfMedias(): List<Uri> {
        val medias = mutableListOf<Uri>()
        videoRecordingTimeline.list().forEach { details ->
            medias.add(details.sourceUri)
            details.imageSourceUri?.let { medias.add(it) }
        }
        return medias
    }

    fun containsChanges(): Boolean = !videoRecordingTimeline.isEmpty()

    fun setTimerState(timerEntry: TimerEntry) {
        _timerStateData.value = timerEntry
    }

    val videoRecordingSpeedValue: Speed
        get() = _videoRecordSpeed.value ?: throw IllegalStateException("'speed' must be set!")

    // The result arrives later through onPictureTaken or onProcessCameraPhoto.
    fun takePhoto() {
        photoCapturingState = PhotoState.Capture
        sdkManagerProvider.provide().takeScreenshot()
    }

    fun getMaskTouchListener() = sdkManagerProvider.provide().getEffectPlayer().getOnTouchListener()

    fun clearMusicTrack() {
        // Clears only the holder's active track; selectedTrackData and the player are left
        // unchanged.
        setActiveAudioTrack(null)
    }

    /**
     * Updates the selected music track.
     * @param value A new music track
     *
     * @return True if the selected track has changed, false otherwise
     */
    fun updateSelectedMusicTrack(value: TrackData?): Boolean {
        // Runs before the equality check, so the player is prepared again even when the same track
        // is passed.
        updateAudioPlayer(value)

        if (selectedTrackData != value) {
            // This assignment triggers the duration read in the delegate, which changes the cap in
            // maxRecordedTotalVideoDurationsMs.
            selectedTrackData = value
            setMuteMic(muteMicConfig.muteWithAudioTrack && value != null)
            return true
        }

        return false
    }

    fun getMusicTrackData() = selectedTrackData

    // Does nothing unless a take is StartPending or in Countdown. The mic mode is: no capture when
    // audio capture is off, plain capture when no music is loaded and PiP is off, and echo
    // cancelling otherwise.
    fun startVideoRecording() {
        if (videoRecordingState.let { recordingState ->
                recordingState is VideoRecordingState.StartPending
                        || recordingState is VideoRecordingState.Countdown
            }) {
            _keepScreenOnData.value = Event(true)

            val captureMicParams = when {
                !shouldCaptureAudio() -> CaptureMicParams.NO_CAPTURE
                !containsAudio && !pipApplied -> CaptureMicParams.CAPTURE
                else -> CaptureMicParams.CAPTURE_WITH_ECHO_CANCELER
            }
            sdkManagerProvider.provide().startVideoRecording(
                cameraSessionHelper.cameraRecordingsStorage,
                generateRecordFileName(),
                captureMicParams,
                videoRecordingSpeedValue.value,
                false
            )
            // Set to Recording as soon as the request is made, before the SDK confirms it through
            // onVideoRecordingChanged.
            videoRecordingState = VideoRecordingState.Recording
        }
    }

    // A running take moves to StopPending and waits for onVideoRecordingFinished. Any other state
    // goes straight to Idle without calling the SDK, which also cancels StartPending or Countdown.
    fun stopVideoRecording() {
        if (videoRecordingState == VideoRecordingState.Recording) {
            videoRecordingState = VideoRecordingState.StopPending
            _keepScreenOnData.value = Event(false)
            sdkManagerProvider.provide().stopVideoRecording()
            requestedRecordingDurationMs = 0
        } else {
            videoRecordingState = VideoRecordingState.Idle
        }
    }

    fun setLastLutEffect(checkableArEffect: CheckableArEffect) {
        arEffectHandler.setLastLutEffect(checkableArEffect)
    }

    fun setLastMaskEffect(checkableArEffect: CheckableArEffect) {
        arEffectHandler.setLastMaskEffect(checkableArEffect)
    }

    companion object {
        /**
         * Only 80% of the storage-based estimate is used as the recording limit.
         */
        private const val AVAILABLE_DURATION_MULTIPLIER = 0.8f

        const val HANDS_FREE_REQUESTED_POSITION_ACCURACY = 100

        private const val TAG = "CameraViewModel"

        private val DEFAULT_CAMERA_SPEED = CameraSpeed.X1.speed
    }

    // Only background separation gets a parameter, the last checked gallery thumb; with none
    // checked, and for every other provider, Empty is returned.
    fun buildArEffectActionParams(arEffectActionDataProvider: EffectPlayerActionDataProvider): ArEffectActionParams {
        if (arEffectActionDataProvider is BackgroundSeparationActionDataProvider) {
            return checkableThumbsHolder.lastChecked?.let {
                ArEffectActionParams.BackgroundFile(it)
            } ?: ArEffectActionParams.Empty
        }
        return ArEffectActionParams.Empty
    }

    fun applyZoom(scale: Int) {
        sdkManagerProvider.provide().applyCameraZoom(scale)
    }

    fun applyExposureAtPoint(x: Float, y: Float, viewWidth: Int, viewHeight: Int) {
        sdkManagerProvider.provide().applyAEPoint(x, y, viewWidth, viewHeight, false)
    }

    fun handleBeautyMask(beautyContouringMap: Boolean) {
        // true applies the beauty mask; false cancels it on IO.
        if (beautyContouringMap) applyBeautyMask() else cancelBeautyEffect()
    }

    private fun applyBeautyMask() {
        arEffectHandler.applyBeautyEffect()
    }

    fun toggleEnableBeauty() {
        arEffectHandler.toggleBeautyEffect()
    }

    fun toggleLastLutEffect(lutEffect: CheckableArEffect) {
        arEffectHandler.toggleLastLutEffect(lutEffect)
    }

    fun toggleLastMaskEffect(lutEffect: CheckableArEffect) {
        arEffectHandler.toggleLastMaskEffect(lutEffect)
    }

    // Starts the music where the recorded takes left off, so it continues across takes. A track
    // with a right border loops between the computed position and toMs; otherwise it plays from
    // that position and repeats only when looping is configured.
    private fun playAudio() {
        val repeat = musicPlaybackParams.shouldLoopPlayback
        val trackPos = calculateMusicTrackRecentPos(repeat)

        if (cameraConfig.supportsAudioRateEqualsVideoSpeed) {
            audioPlayer.setSpeed(videoRecordingSpeedValue.opposite.value)
        }

        selectedTrackData?.also {
            if (it.hasRightBorder()) {
                audioPlayer.playRangeInLoop(trackPos, it.toMs)
            } else {
                audioPlayer.play(repeat, trackPos)
            }
        }
    }

    // A local duration shadows the field here. For example, with a 30000 ms track, 70000 recorded
    // and repeat on, the position is 70000 % 30000 = 10000, plus fromMs. Without repeat it is
    // 70000 plus fromMs, and with 20000 recorded it is 20000. If the read fails, the code logs and
    // returns the plain recorded total without fromMs.
    private fun calculateMusicTrackRecentPos(repeat: Boolean): Long {
        selectedTrackData?.let { trackData ->
            try {
                val trackDurationMs =
                    if (trackData.hasRightBorder()) trackData.durationMs()
                    else audioDurationExtractor.extractDurationMilliSec(trackData.localUri.toFile().path)

                val recordedDurationMs =
                    if (cameraConfig.supportsAudioRateEqualsVideoSpeed) {
                        videoRecordingTimeline.recordedDurationMs()
                    } else {
                        videoRecordingTimeline.recordedDurationNormalSpeed()
                    }

                val sameSongGroup = recordedDurationMs / trackDurationMs
                val recordedDurationMsRecentSong = if (sameSongGroup < 1 || !repeat) {
                    recordedDurationMs
                } else {
                    abs(recordedDurationMs % trackDurationMs)
                }

                return trackData.fromMs + recordedDurationMsRecentSong
            } catch (e: IOException) {
                Log.w(TAG, "DurationExtractor exception: ${e.message}")
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "DurationExtractor exception: ${e.message}")
            }
        }
        return videoRecordingTimeline.recordedDurationMs()
    }

    private fun pauseAudio() {
        audioPlayer.pause()
    }

    // Only the checked item is replaced, using its data's handleAction result. The new list
    // reaches the SDK through pipLayoutSettingsInternalObserver, and a null list stays null.
    fun handlePipAction(pipAction: PipLayoutAction) {
        _pipLayoutSettingsData.value = pipLayoutSettingsData.value?.map { checkableData ->
            if (checkableData.checked) {
                CheckableData(
                    data = checkableData.data.handleAction(pipAction),
                    checked = true
                )
            } else {
                checkableData
            }
        }
    }

    // Picking a different layout rebuilds the list from the provider, which drops changes made
    // through handlePipAction; picking the checked one keeps them. indexOfFirst returns -1 for an
    // unknown item, and the rebuilt list then has none checked.
    fun selectPipSettings(pipLayoutSettings: PipLayoutSettings) {
        val checkedPosition = _pipLayoutSettingsData.value?.indexOfFirst { it.checked } ?: 0
        val selectedItemPosition = _pipLayoutSettingsData.value?.indexOfFirst { it.data == pipLayoutSettings } ?: 0
        if (checkedPosition != selectedItemPosition) {
            _pipLayoutSettingsData.value = getInitialPipLayoutSettings(selectedItemPosition)
        }
    }

    fun setRecordMode(recordMode: RecordMode) {
        _cameraRecordMode.value = Event(recordMode)
    }

    // The layouts are regenerated from the current top offset and render size. Only the item at
    // checkedPosition is checked, and a position outside the list checks none.
    private fun getInitialPipLayoutSettings(checkedPosition: Int = 0): List<CheckableData<PipLayoutSettings>> {
        val topOffset = screenSizeParams.topOffset
        val renderSize = screenSizeParams.renderSize

        return pipLayoutProvider
            .provide(topOffsetPx = topOffset, renderSize = renderSize)
            .mapIndexed { index, pipLayoutSettings ->
                CheckableData(
                    data = pipLayoutSettings,
                    checked = index == checkedPosition
                )
            }
    }

    // Keeps the checked index across a size change. maxOf turns -1, meaning none checked, into 0,
    // the first item.
    private fun updatePiPLayoutSettings() {
        val checkedPosition = _pipLayoutSettingsData.value?.indexOfFirst { it.checked } ?: 0
        val newPiPLayoutSettings = getInitialPipLayoutSettings(checkedPosition = maxOf(0, checkedPosition))
        _pipLayoutSettingsData.value = newPiPLayoutSettings
    }

    // Each surfaceChanged replaces only the render size; the setter then rebuilds the layouts when
    // the size really changed.
    private fun getSurfaceSize(surfaceView: SurfaceView) {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {}
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                screenSizeParams = screenSizeParams.copy(renderSize = Size(width, height))
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
    }

    private fun updateAudioPlayer(trackData: TrackData?) {
        if (trackData == null) resetAudio() else prepareAudio(trackData.localUri)
    }

    private fun prepareAudio(uri: Uri) {
        audioPlayer.prepareTrack(uri)
    }

    private fun resetAudio() {
        audioPlayer.reset(true)
    }

    // True once a track has been prepared in the player. It affects both the mic mode and
    // shouldCaptureAudio.
    private val containsAudio: Boolean
        get() = audioPlayer.hasTrack()

    private fun generateRecordFileName() = mediaFileNameHelper.generateTimestampName()

    // Returns params only for a non-empty URI that validates as a file with a readable duration.
    // Both caught exceptions return null, which disables picture-in-picture.
    private fun getPipSourceVideoParams(source: PictureInPictureSourceParams): PipSourceParams? =
        if (source.uri != Uri.EMPTY &&
            videoValidator.getValidationResult(source.uri) == MediaValidationResultType.VALID_FILE
        ) try {
            videoDurationExtractor.extractDurationMilliSec(getApplication<Application>(), source.uri).let { pipDurationMs ->
                PipSourceParams(params = source, durationMs = pipDurationMs)
            }
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "DurationExtractor exception: ${e.message}")
            null
        } catch (e: IOException) {
            Log.w(TAG, "DurationExtractor exception: ${e.message}")
            null
        } else null

    fun setTakenPicture(bitmap: Bitmap) {
        // The slideshow video is started in the background before the bitmap event is published.
        makeVideoFromBitmap(bitmap)
        takenPhotoData.value = Event(bitmap)
    }

    fun sendStartRecordingWithCountdown(millsInFuture: Long) {
        // This is the length of the next take, not the total. For example, a countdown target of
        // 10000 ms with 4000 ms already recorded limits the take to 6000 ms. It is cleared to 0
        // when a running recording is stopped or a recording is started by a tap.
        requestedRecordingDurationMs = millsInFuture - videoRecordingTimeline.recordedDurationMs()

        // Photo mode enters Countdown only when isAvailableTakePhoto passes; video mode only when
        // isAvailableRecordVideo passes. In either case the countdown view gets the current timer
        // entry.
        if (_cameraRecordMode.value?.peekContent() == RecordMode.Photo) {
            with(photoCapturingState) {
                if (isAvailableTakePhoto()) {
                    photoCapturingState = PhotoState.Countdown
                    timerIsUsed = true
                    handleState(
                        CameraViewState.CapturingWithTimerPhoto(_timerStateData.value ?: TimerEntry(0))
                    )
                }
            }
        } else {
            with(videoRecordingState) {
                if (isAvailableRecordVideo()) {
                    videoRecordingState = VideoRecordingState.Countdown
                    timerIsUsed = true
                    handleState(
                        CameraViewState.RecordingWithTimerVideo(_timerStateData.value ?: TimerEntry(0))
                    )
                }
            }
        }
    }

    fun convertToSimpleGalleryResource(uri: Uri?): SimpleGalleryResource {
        // A null URI gives Empty().
        return uri?.let {
            simpleMediaDataProvider.convertToSimpleGalleryResource(it)
        } ?: Empty()
    }

    fun applySelectedBackground(galleryResource: SimpleGalleryResource) {
        lastBackgroundResource = galleryResource
        // doAction runs on IO. The equality check below then drops results for a selection that a
        // newer call has replaced.
        launchCoroutine {
            val actionDataProvider = arEffectActionProvider.value
            if (actionDataProvider is EffectPlayerActionDataProvider) {
                if (actionDataProvider is BackgroundSeparationActionDataProvider) {
                    val methodToInvokeOnEffectPlayer =
                        actionDataProvider.doAction(ArEffectActionParams.BackgroundFile(resource = galleryResource))
                    // Background gallery resource has been changed, ignore applying
                    if (lastBackgroundResource == galleryResource) {
                        arEffectHandler.invokeEffectPlayerMethod(methodToInvokeOnEffectPlayer)
                    }
                }
            }
        }
    }

    // Limits the track picker to the recorded total once something is recorded, and to the
    // configured cap before that. For example, 12000 recorded gives 12000.
    fun requestTrack(context: Context, value: TrackData?): ContentFeatureProvider.Result<TrackData> {
        val totalRecordedDuration = videoRecordingTimeline.recordedDurationMs()
        val maxTrackDurationMs = if (totalRecordedDuration > 0) {
            videoRecordingTimeline.recordedDurationMs()
        } else {
            cameraConfig.maxRecordedTotalVideoDurationMs
        }

        val input = ProvideTrackContract.createBundle(
            type = TrackType.ALL,
            lastProvidedTrackData = value,
            minDuration = minRecordedTotalVideoDurationsMs,
            videoDuration = maxTrackDurationMs
        )
        return musicTrackProvider.requestContent(context, input)
    }

    fun handleTrack(host: WeakReference<Fragment>, intent: Intent, callback: (TrackData?) -> Unit) {
        musicTrackProvider.handleResult(host, intent, callback)
    }

    // NORMAL allows up to maxGalleryVideoSources items and FEATURE_BACKGROUND allows one. Any
    // other mode sends an empty bundle.
    fun requestMediaData(context: Context, mode: OpenGalleryMode): ContentFeatureProvider.Result<List<Uri>> {
        val bundle: Bundle = when (mode) {
            OpenGalleryMode.NORMAL -> ProvideMediaContentContract.createBundle(
                mode = mode,
                maxCount = maxGalleryVideoSources
            )

            OpenGalleryMode.FEATURE_BACKGROUND -> ProvideMediaContentContract.createBundle(
                mode = mode,
                maxCount = 1
            )

            else -> bundleOf()
        }
        return mediaContentProvider.requestContent(context, bundle)
    }

    fun handleMediaData(host: WeakReference<Fragment>, intent: Intent, callback: (List<Uri>?) -> Unit) {
        mediaContentProvider.handleResult(host, intent, callback)
    }

    // Checks storage for one slideshow clip and posts TakePhotoNoSpaceException when it does not
    // fit.
    private fun hasEnoughSpaceForSlideshow(): Boolean {
        val result = cameraSessionHelper.hasEnoughSpace(slideshowVideoDurationProvider.slideshowVideoDuration)
        if (!result) takePhotoAlertReason.value = Event(TakePhotoNoSpaceException())
        return result
    }

    // For example, a 3000 ms slideshow with 2500 ms left fails and posts TakePhotoNoTimeException.
    private fun hasTimeLengthForSlideshow(): Boolean {
        val recordingTimeLeft = maxRecordedTotalVideoDurationsMs - videoRecordingTimeline.recordedDurationMs()
        val result = slideshowVideoDurationProvider.slideshowVideoDuration <= recordingTimeLeft
        if (!result) takePhotoAlertReason.value = Event(TakePhotoNoTimeException())
        return result
    }

    private fun setShouldShowHeadphonesAlert() {
        // Elvis binds tighter than || and &&, so this is (old ?: false) || (pipApplied && mic not
        // muted). Once true, it stays true.
        _showPipHeadphonesAlertData.value =
            _showPipHeadphonesAlertData.value ?: false || pipApplied && _muteMicEnabled.value != true
    }

    fun isOpenPipSettings(pipConfig: PipConfig?): Boolean {
        // Returns true the first time picture-in-picture is on and the config asks to open the
        // settings, and false on every later call.
        return if (pipApplied && pipConfig?.openPipSettings == true && pipSettingsWasNotOpened) {
            pipSettingsWasNotOpened = false
            true
        } else false
    }

    fun prepareMaskEffects() {
        // Clears the list, then removes the old source before adding it again, because
        // MediatorLiveData rejects the same source added a second time with a different observer.
        // This lets the method be called repeatedly.
        _checkableMasksData.apply {
            value = emptyList()
            removeSource(arEffectHandler.checkableArMasksData)

            val extraMasksNames = listOf("Background", "XYScanner")
            val maskModelsNames = arEffectHandler.getSortedMasksNames(
                inputSortedMasks = extraMasksNames,
                selector = { it.downloaded() }
            )

            // Names missing from maskModelsNames get index -1 and sort ahead of the listed ones;
            // sortedBy keeps their relative order.
            addSource(arEffectHandler.checkableArMasksData) { masks ->
                value = masks.sortedBy { mask -> maskModelsNames.indexOf(mask.arEffect.name) }
            }
        }
    }

    // When a capture is possible, only the state and view are set. Otherwise a tap during a
    // countdown cancels it.
    fun tryTakePhoto() {
        if (isAvailableTakePhoto()) {
            photoCapturingState = PhotoState.Capture
            timerIsUsed = false
            handleState(CameraViewState.CapturingPhoto())
        } else
            if (photoCapturingState == PhotoState.Countdown) {
                photoCapturingState = PhotoState.Idle
                resetState()
            }
    }

    // The checks short-circuit, so only the first failing check posts its alert, and no alert is
    // posted while the state is not Idle.
    private fun isAvailableTakePhoto() = photoCapturingState == PhotoState.Idle
            && hasTimeLengthForSlideshow()
            && hasEnoughSpaceForSlideshow()

    // Taps while StartPending or StopPending are ignored. A tap during a countdown cancels it. An
    // Idle tap that passes the checks moves to StartPending, clears any countdown length cap, and
    // switches the view. A tap while Recording stops the take, after a delay if it is shorter than
    // the minimum chunk.
    fun tryRecordVideo() {
        with(videoRecordingState) {
            if (this !is VideoRecordingState.StartPending &&
                this !is VideoRecordingState.StopPending
            ) {
                if (this is VideoRecordingState.Countdown) {
                    videoRecordingState = VideoRecordingState.Idle
                    resetState()
                } else if (isAvailableRecordVideo()) {
                    videoRecordingState = VideoRecordingState.StartPending
                    timerIsUsed = false
                    requestedRecordingDurationMs = 0
                    handleState(CameraViewState.RecordingVideo())
                } else if (videoRecordingState is VideoRecordingState.Recording && !isStopRecordingDelayed) {
                    if (recordingLength < cameraConfig.minRecordedChunkVideoDurationMs) {
                        isStopRecordingDelayed = true
                        handler.removeCallbacks(delayedStopRecordingCallback)
                        // For example, with a 1000 ms minimum and 400 ms recorded at speed value
                        // 1, the stop is posted 600 ms later.
                        val recordingDelayMs = getStopRecordingDelayMs(recordingLength)
                        handler.postDelayed(delayedStopRecordingCallback, recordingDelayMs)

                    } else {
                        handler.removeCallbacks(delayedStopRecordingCallback)
                        resetState()
                        stopVideoRecording()
                    }
                }
            }
        }
    }

    // The remaining ms up to the minimum chunk are multiplied by the speed value and rounded. For
    // example, 600 becomes 300 at 0.5 and 1200 at 2.
    private fun getStopRecordingDelayMs(currentProgressMs: Int): Long {
        val minProgress = minRecordedChunkVideoDurationMs - currentProgressMs
        return (minProgress * videoRecordingSpeedValue.value).roundToLong()
    }

    private fun isAvailableRecordVideo(): Boolean {
        // Must run first: isVideoRecordingAvailable reads recordingLengthLimit through
        // hasEnoughSpaceForRecording.
        calculateAvailableDuration()

        return videoRecordingState is VideoRecordingState.Idle
                && isVideoRecordingAvailable()
    }

    // With mute support, audio is captured unless the mic is muted; without it, audio is captured
    // only when no music track is loaded.
    private fun shouldCaptureAudio(): Boolean {
        return if (cameraConfig.supportsMuteMic) {
            !(_muteMicEnabled.value ?: false)
        } else {
            !containsAudio
        }
    }

    fun downloadEffect(checkableArEffect: CheckableArEffect) {
        arEffectHandler.downloadEffect(checkableArEffect, viewModelScope)
    }

    private val drawSize: Size
        get() {
            // The size is computed on every read from the optimal preview size and the current
            // aspect ratio.
            val exactSize = mediaResolutionProvider.provideOptimalCameraPreviewSize()
            return mediaSizeResolver.resolveSize(exactSize, aspectRatioProvider.provide())
        }

    // The bitmap is built on IO. rewind makes the copy start at position 0 whatever earlier reads
    // did. copyPixelsFromBuffer needs at least width × height × 4 bytes for ARGB_8888.
    // setTakenPicture runs on Main because it sets a LiveData value.
    fun processPhotoBuffer(photo: ByteBuffer, width: Int, height: Int) {
        launchCoroutine {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            photo.rewind()
            bitmap.copyPixelsFromBuffer(photo)
            withContext(Dispatchers.Main) {
                setTakenPicture(bitmap)
            }
        }
    }

    fun setActiveAudioTrack(trackData: TrackData?) {
        launchCoroutine { audioTrackHolder.audioTrack = trackData }
    }

    fun clearLastSession() {
        // The cleared event is posted only after all recordings have been removed.
        launchCoroutine {
            cameraSessionHelper.clearAllRecordings()
            clearSessionData.postEmptyEvent()
        }
    }

    private fun cancelBeautyEffect() {
        launchCoroutine { arEffectHandler.cancelBeautyEffect() }
    }

    fun cancelMask() {
        launchCoroutine { arEffectHandler.cancelMask() }
    }

    fun cancelLut() {
        launchCoroutine { arEffectHandler.cancelLutEffect() }
    }

    fun deleteRecording(videoDetails: VideoDetails) {
        launchCoroutine { cameraSessionHelper.deleteRecording(videoDetails) }
    }

    fun applyLutEffect(colorEffectUri: String?) {
        launchCoroutine { arEffectHandler.applyLutEffect(colorEffectUri) }
    }

    fun applyLutEffectIntensity(intensity: Float) {
        launchCoroutine { arEffectHandler.applyLutEffectIntensity(intensity) }
    }

    fun applyMaskEffect(arEffect: ArEffect) {
        launchCoroutine { arEffectHandler.applyMaskEffect(arEffect) }
    }

    // Runs the effect's activation commands when there are any, then reapplies the checked gallery
    // thumb as the background. applySelectedBackground starts its own coroutine.
    fun onEffectActivated() {
        launchCoroutine {
            arEffectActionProvider.value?.doOnActivate()?.let { commands ->
                if (commands.isNotEmpty()) {
                    arEffectHandler.invokeEffectPlayerMethod(commands)
                }
            }
            galleryThumbs.value
                ?.firstOrNull { checkable -> checkable.checked }
                ?.let { checkable -> applySelectedBackground(checkable.data) }
        }
    }

    fun makeVideoFromBitmap(picture: Bitmap) {
        launchCoroutine {
            // A null result skips saving, the PNG and the event, but the photo state still returns
            // to Idle.
            imageToVideoMaker.createFromBitmap(picture)?.also { generatedVideoFileData ->
                val pipUri = pipSourceParams?.params?.uri
                val isPipVideo = pipUri != null
                cameraSessionHelper.saveRecording(
                    uri = generatedVideoFileData.sourceUri,
                    effects = prepareEffectsForSerialization(),
                    pipApplied = isPipVideo,
                    type = if (isPipVideo) VideoSourceType.PIP else VideoSourceType.CAMERA_SLIDESHOW
                )
                try {
                    // The PNG goes to the image file that convertVideoUriToImageFile derives from
                    // the video URI.
                    val tempTakenPhotoFile = MediaFileNameHelper.convertVideoUriToImageFile(generatedVideoFileData.sourceUri, "png")
                    tempTakenPhotoFile.outputStream().use { out ->
                        // PNG is a lossless format, the compression factor (100) is ignored
                        picture.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    // The image URI is set before the event is posted, so observers receive both
                    // paths.
                    generatedVideoFileData.imageSourceUri = Uri.fromFile(tempTakenPhotoFile)
                    generatedVideoData.postValue(Event(generatedVideoFileData))
                } catch (e: IOException) {
                    // A write failure is shown as a photo alert. The video was already saved
                    // above.
                    takePhotoAlertReason.postValue(Event(e))
                }
            }
            // Runs after every attempt, which re-enables isAvailableTakePhoto.
            photoCapturingState = PhotoState.Idle
        }
    }

    fun prepareResourcesForBackground() {
        launchCoroutine { checkableThumbsHolder.prepareResources() }
    }

    fun toggleBgSeparationSelection(gallerySelectedResource: SimpleGalleryResource) {
        launchCoroutine {
            // A video that fails validation posts an error. Images, and videos that validate,
            // toggle their selection.
            if (gallerySelectedResource is Video
                && videoValidator.getValidationResult(gallerySelectedResource.sourceUri) != MediaValidationResultType.VALID_FILE
            ) {
                errorToastData.postValue(Event(BgEffectVideoException()))
            } else {
                checkableThumbsHolder.toggleSelection(gallerySelectedResource)
            }
        }
    }

    fun selectForBgSeparation(gallerySelectedResource: SimpleGalleryResource) {
        launchCoroutine { checkableThumbsHolder.select(gallerySelectedResource) }
    }

    fun updateCurrentSession() {
        launchCoroutine {
            // Posts from IO, so it uses postValue.
            currentSessionData.postValue(Event(cameraSessionHelper.currentSession!!))
        }
    }

    // Runs on the IO dispatcher by default inside viewModelScope, so the work is cancelled when
    // the ViewModel is cleared. Bodies must use postValue or switch to Main before setting
    // LiveData values.
    private fun launchCoroutine(
        context: CoroutineContext = CoroutineDispatcherProvider.IO,
        body: suspend CoroutineScope.() -> Unit
    ): Job =
        viewModelScope.launch(context) {
            body.invoke(this)
        }

    // Content carries the newest gallery item's URI; NotAvailable means the provider returned
    // none.
    sealed class LastGalleryResourceResult {
        object NotAvailable : LastGalleryResourceResult()

        data class Content(val sourceUri: Uri) : LastGalleryResourceResult()
    }
}
