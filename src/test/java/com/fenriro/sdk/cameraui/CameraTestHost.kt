/*
 * Runs the camera screen under Robolectric for tests. CameraTestHost's constructor registers two
 * cameras, grants permissions and starts Koin with the SDK modules plus its own bindings; open
 * then puts CameraFragment into a CameraHostActivity and drives the surface callbacks by hand.
 * CameraHostActivity records the fragment's callbacks as strings, which tests read. Tests act
 * through viewModel, await and encoderWrote, and call stop last, which releases the surface before
 * the manager and then stops Koin. RecordButton, Countdown and Recordings are not private, so
 * tests can drive them or read what they kept.
 */
package com.fenriro.sdk.cameraui

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.SurfaceView
import android.graphics.SurfaceTexture
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.fenriro.android.sdk.camera.CameraSdkManagerProvider
import com.fenriro.android.sdk.camera.FenriroCameraSdkManagerProvider
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.arcloud.data.source.ArEffectsRepositoryProvider
import com.fenriro.sdk.arcloud.di.ArCloudKoinModule
import com.fenriro.sdk.cameraui.data.CameraAREffectHandler
import com.fenriro.sdk.cameraui.data.CameraConfig
import com.fenriro.sdk.cameraui.data.CameraExposureAnimationProvider
import com.fenriro.sdk.cameraui.data.CameraFacingManager
import com.fenriro.sdk.cameraui.data.CameraPreference
import com.fenriro.sdk.cameraui.data.CameraRecordingAnimationProvider
import com.fenriro.sdk.cameraui.data.CameraRecordingAnimationProvider.VideoState
import com.fenriro.sdk.cameraui.data.CameraRecordingModesProvider
import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import com.fenriro.sdk.cameraui.data.CameraTimerActionProvider
import com.fenriro.sdk.cameraui.data.CameraTimerAnimationProvider
import com.fenriro.sdk.cameraui.data.CameraTimerStateProvider
import com.fenriro.sdk.cameraui.data.CameraTimerUpdateProvider
import com.fenriro.sdk.cameraui.data.CheckableThumbsHolder
import com.fenriro.sdk.cameraui.data.InternalCameraSessionHelper
import com.fenriro.sdk.cameraui.data.PipLayoutProvider
import com.fenriro.sdk.cameraui.data.EditorPipLayoutSettings
import com.fenriro.sdk.cameraui.data.SlideshowVideoDurationProvider
import com.fenriro.sdk.cameraui.data.TimerEntry
import com.fenriro.sdk.cameraui.domain.CameraMuteMicConfig
import com.fenriro.sdk.cameraui.session.CameraSessionType
import com.fenriro.sdk.cameraui.ui.CameraFragment
import com.fenriro.sdk.cameraui.ui.CameraVideoDetails
import com.fenriro.sdk.cameraui.ui.CameraViewModel
import com.fenriro.sdk.cameraui.ui.RecordMode
import com.fenriro.sdk.cameraui.ui.alert.CameraResetDialogProvider
import com.fenriro.sdk.core.HardwareClass
import com.fenriro.sdk.core.HardwareClassProvider
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.CameraAudioTrackHolder
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.EditorMediaContentLoader
import com.fenriro.sdk.core.data.LastSessionProvider
import com.fenriro.sdk.core.data.MediaDataGalleryValidationWrapper
import com.fenriro.sdk.core.data.OnGalleryResultHandler
import com.fenriro.sdk.core.domain.SerializableCameraTrackParams
import com.fenriro.sdk.core.data.SessionSerializer
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.TrackDataValidatorImpl
import com.fenriro.sdk.core.data.UriHelper
import com.fenriro.sdk.core.data.VeSdkStorageProviderFactory
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.domain.ActionHandler
import com.fenriro.sdk.core.domain.ActionPerIntervalHandler
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.DefaultActionDataProvider
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import com.fenriro.sdk.core.domain.EffectPlayerActionDataManager
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.domain.ImageToVideoMaker
import com.fenriro.sdk.core.domain.MediaNavigationProcessor
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.effects.ArEffectInfo
import com.fenriro.sdk.core.gl.EglCore
import com.fenriro.sdk.core.encoding.RecordedVideoInfo
import com.fenriro.sdk.core.encoding.RecordingListener
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.core.media.MediaFileNameHelper
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.core.pip.PictureInPictureProvider
import com.fenriro.sdk.core.pip.PictureInPictureSource
import com.fenriro.sdk.core.pip.PictureInPictureDrawData
import com.fenriro.sdk.core.pip.params.PiPParamsSourceType
import com.fenriro.sdk.core.encoding.AudioDataSender
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams
import com.fenriro.sdk.core.ui.AnimatorCallback
import com.fenriro.sdk.core.ui.EmptyMediaContentProvider
import com.fenriro.sdk.core.ui.SimpleMusicTrackProvider
import com.fenriro.sdk.core.ui.alert.EditorConfirmationDialogProvider
import com.fenriro.sdk.core.ui.ext.permissionsForStorage
import com.fenriro.sdk.core.ui.widget.blur.IBlur
import com.fenriro.sdk.effectplayer.adapter.FenriroEffectPlayerKoinModule
import com.fenriro.sdk.gallery.RecordingImageLoader
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.token.storage.di.TokenStorageKoinModule
import com.fenriro.sdk.ve.data.DefaultMusicPlaybackParams
import com.fenriro.sdk.veui.data.ExoAudioPlayer
import com.fenriro.sdk.ve.domain.VideoEditorSizeResolver
import com.fenriro.sdk.ve.media.ImageGalleryValidator
import com.fenriro.sdk.ve.media.VideoGalleryResourceValidator
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** The flow's part: hosts the camera screen and notes what the screen hands on. */
class CameraHostActivity : AppCompatActivity(), CameraFragment.OnActionCallback, OnGalleryResultHandler {
    /**
     * Each recorded callback appends one line, such as "editor 2" for two videos handed on, so a
     * test can assert what the screen did and in which order.
     */
    val events = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate, as AppCompat needs it before the window and
        // views are made.
        setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi)
        super.onCreate(savedInstanceState)
        // The content is a bare container with a generated id; open finds it as the content view's
        // first child and adds the fragment by that id.
        setContentView(FrameLayout(this).apply { id = View.generateViewId() })
    }

    override fun onCameraOpening(opening: Boolean) { events += "opening $opening" }
    override fun onCameraOverlayReady() { events += "overlay ready" }
    override fun cameraKeepScreenOn(keep: Boolean) = Unit
    /**
     * Editor and trimmer record only how many videos were handed on, not the track.
     */
    override fun onCameraOpenEditor(videos: List<VideoDetails>, trackData: TrackData?) { events += "editor ${videos.size}" }
    override fun onCameraOpenTrimmer(videos: List<VideoDetails>, trackData: TrackData?) { events += "trimmer ${videos.size}" }
    override fun onCameraOpenTextOnMask() = Unit
    override fun onGalleryPermissionsRequest() { events += "gallery permission" }
    override fun onCameraPermissionsRequest() { events += "camera permission" }
    override fun handleGalleryResult(mode: OpenGalleryMode, uris: List<Uri>) { events += "gallery $mode ${uris.size}" }
}

/**
 * Starts the camera screen as the flow does: Koin with the SDK's modules and the camera's bindings,
 * two stand-in cameras, permissions granted. Where an implementation belongs to another area (the
 * flow's providers and drafts, the engine's PiP player) or needs the editor's session (its
 * serializer and slideshow maker), the host gives a small one of its own.
 */
internal class CameraTestHost(
    val config: CameraConfig = CameraConfig(),
    timers: List<TimerEntry> = emptyList(),
    licenseJson: String = LicenseTestHelper.FULL_LICENSE_JSON,
    val recordButton: CameraRecordingAnimationProvider = RecordButton()
) {
    /**
     * The Robolectric application is the context for Koin, the permission grants and the camera
     * manager.
     */
    val context = RuntimeEnvironment.getApplication()
    /**
     * The drafts folder is deleted and remade at each construction, so files from an earlier host
     * do not carry into the next.
     */
    val storage = File(context.cacheDir, "drafts").apply { deleteRecursively(); mkdirs() }
    /**
     * One countdown per host; the Koin factory below hands out this same instance, so a test can
     * read what the screen played.
     */
    val countdown = Countdown()
    /**
     * Both CameraTimerActionProvider and the view model get this one provider, so they see the
     * same timer list.
     */
    private val timerStates = object : CameraTimerStateProvider { override val timerStates = timers }

    init {
        // The flow's hardware class provider loads the core library (the LUT texture's loader); this host's fixed class does not.
        System.loadLibrary("native-core-sdk")
        LicenseTestHelper.grant(licenseJson)
        // permissionsForStorage is spread into the vararg list so its storage permissions are
        // granted along with camera and microphone.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, *permissionsForStorage)
        // The camera service's shadow lets the host register cameras: id 0 faces back and id 1
        // faces front.
        val cameras = shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        cameras.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK))
        cameras.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT))
        // Koin is global, so only one host may be alive at a time: a second startKoin before stop
        // fails because Koin is already started.
        startKoin {
            androidContext(context)
            modules(ArCloudKoinModule.module, FenriroEffectPlayerKoinModule().module, TokenStorageKoinModule().module, module {
                // A fixed hardware class replaces detection, so every test runs with the same
                // class.
                single<HardwareClassProvider> { object : HardwareClassProvider { override fun provideHardwareClass() = HardwareClass.PERF_C3_MEDIUM } }
                single { config }
                // The camera manager gets NoPipVideo as its picture-in-picture provider, so no
                // second video is decoded.
                single<CameraSdkManagerProvider> { FenriroCameraSdkManagerProvider(get(), get(), NoPipVideo) }
                single { CameraFacingManager(CameraPreference(get()), get()) }
                // The two list lambdas give no effects, and the IO dispatcher is resolved from the
                // named binding in one of the included SDK modules, since this module defines
                // none.
                single { CameraAREffectHandler(get(), get(), config.fenriroMasksAssetsPath, config.fenriroMaskBeauty, get<ArEffectsRepositoryProvider>().provide(), get(named("ioDispatcher")), { emptyList() }, { emptyList() }, EffectActions) }
                single<AspectRatioProvider> { DefaultAspectRatioProvider() }
                single<MediaSizeResolver> { VideoEditorSizeResolver(get()) }
                single { DurationExtractor() }
                // The audio holder and the session helper share the Recordings object, so both see
                // the same saved recordings.
                single<AudioTrackHolder> { CameraAudioTrackHolder(Recordings) }
                single<CameraSessionHelper> {
                    // Drafts and NoSavedSessions both root at storage, so draft files and
                    // session.json land in the folder emptied above.
                    InternalCameraSessionHelper(Drafts(VeSdkStorageProviderFactory(get(), UriHelper(get())), storage), MediaFileNameHelper(), NoSavedSessions(storage), get(),
                        get(), MediaResolutionProvider(get()), Recordings, get(), get(), get())
                }
                single { EditorMediaContentLoader(get(), 1000L, MediaDataGalleryValidationWrapper(get(), VideoGalleryResourceValidator(get()), ImageGalleryValidator(get()))) }
                factory<ActionHandler> { ActionPerIntervalHandler() }
                single<ImageLoader> { RecordingImageLoader() }
                // Each named formatter the screen asks for gets its own DurationFormatter; a name
                // left out here fails when it is first resolved.
                listOf("cameraTimelineDurationFormatter", "galleryDurationFormatter", "videoTimeIntervalFormatter",
                    "handsFreeTimelineDurationFormatter", "handsFreeTimerDurationFormatter").forEach { single(named(it)) { DurationFormatter() } }
                single { MediaNavigationProcessor() }
                factory<IBlur> { NoBlur }
                factory<CameraExposureAnimationProvider> { ExposureMark() }
                // These are factories, yet recordButton and countdown return the same instances
                // each time, so a test holds the objects the screen uses.
                factory<CameraRecordingAnimationProvider> { recordButton }
                factory<CameraTimerAnimationProvider> { countdown }
                factory<CameraTimerUpdateProvider> { NoTimerUpdates }
                // params.get() takes the one parameter passed when the view model is created; the
                // argument order follows CameraViewModel's constructor, and each bare get() is
                // resolved by type from the bindings above.
                factory { params ->
                    CameraViewModel(get(), false, EditorConfirmationDialogProvider(), TrackDataValidatorImpl(get()), CameraTimerActionProvider(timerStates),
                        timerStates, CameraResetDialogProvider(get()), params.get(), androidApplication(), get(), get(), get(), ExoAudioPlayer(get()),
                        get<EditorMediaContentLoader>(), Slideshow, get(), MediaResolutionProvider(get()), SlideshowLength, get(), SimpleMusicTrackProvider(),
                        EmptyMediaContentProvider(), DefaultMusicPlaybackParams(), CheckableThumbsHolder(get<EditorMediaContentLoader>(), Dispatchers.IO), get(),
                        VideoGalleryResourceValidator(get()), NoPipLayouts, 10, get<EditorMediaContentLoader>(), CameraMuteMicConfig(), get(), get(), get(),
                        RecordModes, get())
                }
            })
        }
    }

    /**
     * As the screen ends: its surface goes first, which stops the render and camera threads, then
     * the manager. Released the other way round, the manager's reset to the back camera reopens a
     * camera on the camera thread while Robolectric resets its camera manager.
     */
    fun stop() {
        GlobalContext.get().get<CameraSdkManagerProvider>().apply { provide().releaseSurface(); clear() }
        stopKoin()
        LicenseTestHelper.reset()
    }

    /** Opens the camera screen in a host activity and gives the surface its size, as the device does. */
    fun open(sessionType: CameraSessionType = CameraSessionType.NEW_SESSION): ActivityController<CameraHostActivity> {
        // setup() takes the activity through create, start and resume, so the container exists
        // before the fragment is added.
        val controller = Robolectric.buildActivity(CameraHostActivity::class.java).setup()
        val activity = controller.get()
        val container = (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0)
        // commitNow adds the fragment at once, so its views, the surface view among them, exist
        // for the lines below.
        activity.supportFragmentManager.beginTransaction()
            .add(container.id, CameraFragment.newInstance(null, null, sessionType), CameraFragment.TAG).commitNow()
        // The fake holder's surface is never valid: the manager gets a valid one, as a device's holder has.
        GlobalContext.get().get<CameraSdkManagerProvider>().provide().onCreate(Surface(SurfaceTexture(1)))
        // The shadow's holder is driven by hand: surfaceCreated goes to each registered callback,
        // then a change to 1080 wide by 1920 high.
        val holder = shadowOf(activity.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(0, 1080, 1920)
        // The controller is returned so the test can move the activity through later lifecycle
        // states.
        return controller
    }

    /** The screen's view model, shared at the activity's scope. */
    fun viewModel(activity: CameraHostActivity): CameraViewModel = ViewModelProvider(activity)[CameraViewModel::class.java]

    /**
     * What the encoder reports once a clip's frames are written. Robolectric's codec writes none
     * (its muxer reports an empty clip), so the host reports the clip as a device's would.
     */
    fun encoderWrote(file: File, lengthMs: Long) {
        val manager = GlobalContext.get().get<CameraSdkManagerProvider>().provide()
        // The listener comes from the manager's private field mInternalCombinedCallback by
        // reflection, so renaming that field breaks this at run time. RecordedVideoInfo takes the
        // length in microseconds, so 5,000 ms is passed as 5,000,000.
        val listener = manager.javaClass.getDeclaredField("mInternalCombinedCallback").apply { isAccessible = true }.get(manager)
        (listener as RecordingListener).onRecordingCompleted(RecordedVideoInfo(file.path, lengthMs * 1000))
    }

    /** Runs the main looper, where the camera's events arrive, until [done] or 10 s. */
    fun await(done: () -> Boolean) {
        // The deadline is ten seconds of wall time, not looper time, since the camera and render
        // threads run in real time.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // check throws IllegalStateException with "timed out" once the deadline passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round moves the main looper's clock 10 ms ahead and runs what is due, such as
            // the Countdown's delayed end, then sleeps 5 ms so the other threads can post more; a
            // 3,000 ms timer takes about 300 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /**
     * Builds what the camera code reads for one lens: its facing, a sensor turned 90 degrees, a
     * 4000 by 3000 active array, two frame rate ranges, and output sizes of 1280 by 720 and 1920
     * by 1080.
     */
    private fun characteristics(facing: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val shadow = shadowOf(it)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 60)))
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1280, 720)).addOutputSize(0x21, Size(1920, 1080)).build())
    }

    /** The record button: the flow's animated one plays its animation; this one answers at once. */
    class RecordButton : CameraRecordingAnimationProvider {
        /**
         * The view is made on first request and reused, so every provideView call returns the same
         * view.
         */
        private var view: View? = null
        private var onStart: () -> Unit = {}
        private var onEnd: (Boolean) -> Unit = {}
        private var onPicture: () -> Unit = {}
        override fun provideView(context: Context) = view ?: View(context).also { view = it }
        /**
         * A start with no duration left fires no start callback; a stop always reports the end
         * with true; other states are ignored.
         */
        override fun setRecordingVideoState(state: VideoState) {
            when (state) {
                is VideoState.StartRecord -> if (state.availableDurationMs > 0) onStart()
                is VideoState.StopRecord -> onEnd(true)
                else -> Unit
            }
        }
        override fun setRecordingPhotoState(state: CameraRecordingAnimationProvider.PhotoState) {
            // Only the Capture state fires the picture callback.
            if (state == CameraRecordingAnimationProvider.PhotoState.Capture) onPicture()
        }
        override fun animateResumeRecording() = Unit
        override fun animatePauseRecording() = Unit
        /**
         * The screen sets these callbacks; until then each one does nothing.
         */
        override fun setOnStartRecordingAnimationCallback(callback: () -> Unit) { onStart = callback }
        override fun setOnEndRecordingAnimationCallback(callback: (Boolean) -> Unit) { onEnd = callback }
        override fun setOnEndTakenPictureAnimationCallback(callback: () -> Unit) { onPicture = callback }
    }

    /** The countdown: tells the overlay its animation ended once the timer's length has passed. */
    class Countdown : CameraTimerAnimationProvider {
        /**
         * Posts to the main looper, so the end fires only while a test idles that looper, as await
         * does.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * The end passes a new ValueAnimator because the callback takes one; if no callback is set
         * by then, nothing is told.
         */
        private val end = Runnable { callback?.onAnimationEnd(ValueAnimator()) }
        private var callback: AnimatorCallback? = null
        /**
         * The last timer entry animated, so a test can check which timer ran.
         */
        var played: TimerEntry? = null
        /**
         * In progress while the end is still posted: from animate until it runs or cancel removes
         * it.
         */
        override val isInProgress get() = handler.hasCallbacks(end)
        override fun provideView(context: Context) = View(context)
        override fun animate(timerEntry: TimerEntry) {
            played = timerEntry
            // The end is posted after the entry's durationMs in looper time, for example 3,000 ms
            // for a 3 s timer.
            handler.postDelayed(end, timerEntry.durationMs)
        }
        /**
         * Removing the end means the callback never fires for that countdown.
         */
        override fun cancel() = handler.removeCallbacks(end)
        override fun pause() = Unit
        override fun setCallback(callback: AnimatorCallback?) { this.callback = callback }
    }

    /**
     * The exposure mark keeps one reused view and plays no animation.
     */
    private class ExposureMark : CameraExposureAnimationProvider {
        private var view: View? = null
        override fun provideView(context: Context) = view ?: View(context).also { view = it }
        override fun animateStartExposure() = Unit
        override fun animateCancelExposure() = Unit
    }

    private object NoTimerUpdates : CameraTimerUpdateProvider {
        override fun start() = Unit
        override fun update() = Unit
        override fun finish() = Unit
    }

    private object RecordModes : CameraRecordingModesProvider {
        /**
         * availableModes is a var on a shared object, so a reassignment lasts for later hosts in
         * the same process.
         */
        override var availableModes = setOf(RecordMode.Video, RecordMode.Photo)
    }

    /** The wait dialog's blur (RenderScript has no Robolectric shadow). */
    private object NoBlur : IBlur {
        override fun prepare(buffer: Bitmap, radius: Float) = Unit
        override fun blur(input: Bitmap, output: Bitmap) = Unit
        override fun release() = Unit
    }

    private object SlideshowLength : SlideshowVideoDurationProvider {
        /**
         * Photo slideshows last 3000 ms, the same length as the clip Slideshow returns.
         */
        override val slideshowVideoDuration = 3000L
    }

    private object NoPipLayouts : PipLayoutProvider {
        /**
         * The screen is offered no PiP layouts.
         */
        override fun provide(topOffsetPx: Int, renderSize: Size) = emptyList<EditorPipLayoutSettings>()
    }

    /** The video beside the camera: none is played. */
    private object NoPipVideo : PictureInPictureProvider, PictureInPictureSource {
        /**
         * The object is both provider and source and returns itself as the source.
         */
        override fun providePictureInPictureVideoSource(context: Context, sharedEglCore: EglCore) = this
        override val type = PiPParamsSourceType.EXTRA
        override val audioEncodeParams = null
        override fun init() = Unit
        override fun input(files: List<PictureInPictureSourceParams>) = Unit
        override fun prepareToPlay() = Unit
        /**
         * Always ready, so nothing waits for it to prepare.
         */
        override fun isReadyToPlay() = true
        override fun play(audioDataSender: AudioDataSender?, timeBaseNs: Long) = Unit
        override fun stop() = Unit
        override fun seekTo(positionMs: Long) = Unit
        /**
         * No draw data, so no frame from this source is drawn.
         */
        override fun update(timestampNs: Long): PictureInPictureDrawData? = null
        override fun onUpdateFinished() = Unit
        override fun release() = Unit
    }

    private object EffectActions : EffectPlayerActionDataManager {
        /**
         * Every effect counts as available, and each gets a default action data provider.
         */
        override fun createProvider(arEffectInfo: ArEffectInfo) = DefaultActionDataProvider(arEffectInfo)
        override fun isEffectAvailable(effect: ArEffect) = true
        override fun release() = Unit
    }

    /** A photo's slideshow clip of 3 s (the editor's maker, StoriesMaker, needs native graphics). */
    private object Slideshow : ImageToVideoMaker {
        /**
         * Every picture gives the same 3000 ms clip, photo.mp4 in the cache folder; no file is
         * written here.
         */
        override suspend fun createFromBitmap(picture: Bitmap): VideoDetails = CameraVideoDetails(3000, 1f,
            Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, "photo.mp4")), type = VideoSourceType.CAMERA_SLIDESHOW, pipApplied = false)
        /**
         * A picture given by URI yields no clip.
         */
        override suspend fun createFromUri(picture: Uri): VideoDetails? = null
        override fun cancelCreateVideo() = Unit
    }

    /** The session serializer: keeps what it is told. */
    object Recordings : SessionSerializer {
        /**
         * Recordings is a singleton, so saved and maxDuration outlast a host; a test that needs an
         * empty list must clear it.
         */
        val saved = mutableListOf<Uri>()
        private var maxDuration: Long? = null
        override fun removeRecording(uri: Uri) { saved -= uri }
        override fun clearRecordings() = saved.clear()
        /**
         * Only the URI is kept; effects, the PiP flag and the type are dropped, and saving one URI
         * twice lists it twice, while removing drops one entry.
         */
        override fun saveRecording(uri: Uri, effects: List<String>, isPipApplied: Boolean, type: VideoSourceType) { saved += uri }
        override fun saveMaxCameraVideoDuration(maxCameraVideoDuration: Long) { maxDuration = maxCameraVideoDuration }
        /**
         * Null until a length is saved.
         */
        override fun getMaxCameraVideoDuration() = maxDuration
        override fun serializeCameraTrack(value: SerializableCameraTrackParams?) = Unit
        override fun deserializeCameraEffects(withTypes: Boolean) = emptyList<String>()
        override fun deserializeCameraTrack(): SerializableCameraTrackParams? = null
    }

    /** The drafts: one folder, the current draft's. */
    private class Drafts(private val storage: VeSdkStorageProviderFactory, private val root: File) : DraftManager {
        /**
         * Only the storage provider is used; every other member throws IllegalStateException with
         * "not used".
         */
        override val current: StateFlow<Draft> get() = error("not used")
        override val allDrafts: StateFlow<List<Draft>> get() = error("not used")
        override fun setCurrentDraft(draft: Draft, overwriteCover: Boolean, cleanPreviousIfEmpty: Boolean) = error("not used")
        override fun addNewDraft(): Draft = error("not used")
        override fun copy(draft: Draft, overwriteCover: Boolean): Draft = error("not used")
        override fun delete(draft: Draft) = error("not used")
        override fun update(draft: Draft) = error("not used")
        override fun resetPreviousDraft() = error("not used")
        /**
         * A null root falls back to the host's drafts folder.
         */
        override fun getStorageProvider(rootDir: File?) = storage.getStorageProvider(rootDir ?: root)
    }

    /**
     * Reports no earlier trimmer or editor session; the session file sits in the drafts folder,
     * and clearing does nothing.
     */
    private class NoSavedSessions(private val root: File) : LastSessionProvider {
        override fun getLastTrimmerSession() = null
        override fun getLastEditorSession() = null
        override fun getSessionFile() = File(root, "session.json")
        override fun clearTrimmerSession() = Unit
    }
}
