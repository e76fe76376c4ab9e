/*
 * Gives the timeline editor tests a shared fixture: a host activity that records add-effect
 * requests, and an abstract base class. The base grants the licence, makes a per-test session
 * file, runs every coroutine dispatcher unconfined, restores the dispatchers afterwards and stops
 * Koin after each test. Its player stub hands its callback back to the kit, so reportRange can
 * play the engine's part and report the video's range. Its sessionHelper maps save calls to files
 * in the temporary folder. Tests either build view models directly from these parts or start Koin
 * with the timeline definitions and open fragments in a host, then drive them through clicks and
 * looper idling.
 */
package com.fenriro.android.sdk.ve.timeline

import android.net.Uri
import android.os.Looper
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.blur.BlurEffectEditorViewModel
import com.fenriro.android.sdk.ve.timeline.blur.data.BlurEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorActionButton
import com.fenriro.android.sdk.ve.timeline.music.EditMusicPlayer
import com.fenriro.android.sdk.ve.timeline.music.MusicEditorViewModel
import com.fenriro.android.sdk.ve.timeline.music.data.EqualizerEffectsHandler
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorConfig
import com.fenriro.android.sdk.ve.timeline.`object`.ObjectEffectEditorViewModel
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorConfig
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.AnimationProvider
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.core.ui.alert.EditorConfirmationDialogProvider
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.test.stub
import com.fenriro.sdk.ve.domain.VideoEditorSizeResolver
import com.fenriro.sdk.ve.flow.di.*
import com.fenriro.sdk.ve.processing.FFmpeg
import com.fenriro.sdk.ve.processing.FFmpegAudioProcessor
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.StickerLoader
import com.fenriro.sdk.veui.data.captions.CaptionsLoader
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoTypeface
import android.graphics.Bitmap
import android.graphics.Typeface
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import com.fenriro.sdk.veui.ui.TextOnVideoTypefaceProvider
import com.fenriro.sdk.veui.data.captions.CaptionResultsParser
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import com.fenriro.sdk.veui.data.captions.CaptionsProcess
import com.fenriro.sdk.veui.data.captions.CaptionsProcessor
import com.fenriro.sdk.veui.data.captions.CaptionsUtils
import com.fenriro.sdk.veui.domain.DefaultThumbAspectProvider
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.TimelineViewProvider
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.ui.OnObjectEffectEditorActionHandler
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import java.time.Duration
import kotlin.reflect.KClass
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerFactory
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.VideoEditorEffectsRepository
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Hosts the timeline editors like VideoCreationActivity and records the effect editors it is asked to open. */
class TimelineHostActivity : AppCompatActivity(), OnObjectEffectEditorActionHandler {
    /**
     * Holds every requested effect type in call order; the effect argument is dropped.
     */
    val opened = mutableListOf<KClass<out ObjectEffect>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate, so the editors' views, inflated later, resolve
        // its attributes.
        setTheme(R.style.Theme_Timeline)
        super.onCreate(savedInstanceState)
    }

    override fun handleAddObjectEffect(type: KClass<out ObjectEffect>, effect: ObjectEffect?) { opened += type }
    /**
     * Requests to show an editor are ignored, so nothing opens on top of the fragment under test.
     */
    override fun handleOpenObjectEffectEditor(fragment: Fragment, tag: String) {}
}

/**
 * What the timeline editor tests share: the licence, the session file in a temporary folder, the
 * dispatchers run in place, a recording-free player and a 10 s video that the player reports.
 */
abstract class TimelineTestKit {

    @get:Rule
    val folder = TemporaryFolder()

    protected val context = RuntimeEnvironment.getApplication()
    /**
     * The same instance is bound in Koin below, so within a test, view models built either way
     * share one repository.
     */
    protected val repository = VideoEditorEffectsRepository()
    protected lateinit var sessionFile: File
    /**
     * Written by the setCallback of every player stub this kit makes, so it holds the last
     * callback given to any of them; until then it is null, and reportRange fails on its !!.
     */
    private var playerCallback: VideoPlayer.Callback? = null

    @Before
    fun setUpKit() {
        LicenseTestHelper.grant()
        // Written before each test, so the file exists and parses as an empty JSON object before
        // anything has been saved.
        sessionFile = folder.newFile("session.json").apply { writeText("{}") }
        context.applicationInfo.nativeLibraryDir = folder.root.path
        // The provider is process-wide, which is why tearDownKit resets it; with Unconfined, a
        // launched coroutine runs on the caller's thread up to its first suspension instead of on
        // another thread or in a later looper pass.
        CoroutineDispatcherProvider.set(object : CoroutineDispatcherProvider.DispatcherProvider {
            override val immediate = Dispatchers.Unconfined
            override val main = Dispatchers.Unconfined
            override val default = Dispatchers.Unconfined
            override val io = Dispatchers.Unconfined
            override val unconfined = Dispatchers.Unconfined
        })
    }

    @After
    fun tearDownKit() {
        LicenseTestHelper.reset()
        // Later test classes get the program's dispatchers back.
        CoroutineDispatcherProvider.set(object : CoroutineDispatcherProvider.DispatcherProvider {
            override val immediate = Dispatchers.Main.immediate
            override val main = Dispatchers.Main
            override val default = Dispatchers.Default
            override val io = Dispatchers.IO
            override val unconfined = Dispatchers.Unconfined
        })
    }

    /**
     * Runs every task now due on Robolectric's main looper, including the ones those tasks post.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done], while the IO work that it waits for goes on. */
    protected fun await(done: () -> Boolean) {
        // Checks before each sleep, so a condition that is already true returns at once; 800
        // rounds of 25 ms give the 20 s in the message.
        repeat(800) { if (done()) return; Thread.sleep(25); idle() }
        throw AssertionError("not done in 20 s")
    }

    protected fun playerProvider(): VideoPlayerProvider {
        // Only isPrepared and setCallback have answers; every other call returns null.
        val player = stub<VideoPlayer> { name, args ->
            when (name) {
                "isPrepared" -> true
                // Like the engine, the player reports where it stands once it has a callback.
                "setCallback" -> { playerCallback = (args!![0] as VideoPlayer.Callback?)?.apply { onVideoPositionChanged(0) }; null }
                else -> null
            }
        }
        // The player is bound in a private Koin application, apart from the global one, and its
        // factory returns this same stub on every request.
        return VideoPlayerProvider(VideoPlayerFactory(koinApplication { modules(module { factory { player } }) }.koin))
    }

    /**
     * Each saver returns a file URI in the temporary folder, named after its first argument, and
     * the stub writes nothing itself; getTextBitmap returns a 4 × 4 bitmap and any other call
     * returns null.
     */
    protected fun sessionHelper(): EditorSessionHelper =
        stub { name, args ->
            when (name) {
                "getSessionParamsFile" -> sessionFile
                "saveBlurMaskBitmap" -> Uri.fromFile(File(folder.root, "mask_${args!![0]}.png"))
                "saveTextBitmap" -> Uri.fromFile(File(folder.root, "text_${args!![0]}.png"))
                "saveGif" -> Uri.fromFile(File(folder.root, "sticker_${args!![0]}.gif"))
                "getMoviesStorage" -> folder.root
                "getTextBitmap" -> Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                else -> null
            }
        }

    /**
     * The defaults describe a 10 s gallery clip at normal speed, without picture in picture and
     * with an empty URI.
     */
    protected fun clip(uri: Uri = Uri.EMPTY, durationMs: Long = 10_000) =
        VideoRecordRange(durationMs = durationMs, speed = 1f, sourceUri = uri, type = VideoSourceType.GALLERY, pipApplied = false)

    /** Prepares [vm] on a 10 s video, which the player reports as its range. */
    protected fun prepareOn10sVideo(vm: TimelineBaseViewModel<*>) {
        // The first argument is a stub; prepare must give the player its callback before
        // reportRange reads it.
        vm.prepare(stub(), listOf(clip()))
        reportRange(vm)
    }

    /** The player reports the prepared video's range, and the thumbnails its duration. */
    protected fun reportRange(vm: TimelineBaseViewModel<*>, durationMs: Long = 10_000) {
        // The player reports one range from 0 to the duration, 0..10_000 with the default, which
        // needs a callback from an earlier setCallback.
        playerCallback!!.onRangeDurationsMsUpdated(listOf(0L..durationMs))
        vm.totalDurationMs = durationMs
    }

    /**
     * Starts Koin with the timeline editors' definitions as ve/flow/di binds them, the host's parts
     * that the tests stand in for (player, session, renderer) and [extra].
     */
    protected fun startTimelineKoin(extra: Module) {
        // Made once here, so each single below hands out these exact instances and the player's
        // callback still reaches the kit.
        val player = playerProvider()
        val session = sessionHelper()
        // The global Koin is started per test and stopped in stopTimelineKoin; starting it a
        // second time without a stop throws.
        startKoin {
            androidContext(context)
            modules(module {
                single { player }
                single { session }
                single<IMaskRendererFactory> { stub() }
                single<EffectsRepository> { repository }
                single<MediaSizeResolver> { VideoEditorSizeResolver(DefaultAspectRatioProvider()) }
                single<VibrationManager> { stub() }
                single { MediaResolutionProvider(context) }
                // The enum's first constant, whatever it is, fills the named scale type.
                single(named("editorVideoScaleType")) { PlayerScaleType.values().first() }
                single<AspectRatioProvider> { DefaultAspectRatioProvider() }
                single<ThumbAspectProvider> { DefaultThumbAspectProvider() }
                single { ThumbCollectorsCache(context) }
                single<ConfirmationDialogProvider> { EditorConfirmationDialogProvider() }
                single<ImageLoader> { stub() }
                single(named("audioDurationExtractor")) { DurationExtractor() }
                // From here on, the ve/flow/di definitions build the editors' parts from this
                // scope and the parameters given.
                single<DurationFormatter>(named("timelineDurationFormatter")) { TimelineDurationFormatterDefinition(this, it) }
                single<DurationFormatter>(named("musicTrimmerDurationFormatter")) { MusicTrimmerDurationFormatterDefinition(this, it) }
                single<TimelineViewProvider>(named("musicEffectTimelineViewProvider")) { MusicTimelineViewProviderFactory()(this, it) }
                single<TimelineViewProvider>(named("objectEffectTimelineViewProvider")) { ObjectEffectTimelineViewProviderFactory()(this, it) }
                factory<AnimationProvider>(named("voiceRecordTimerAnimationProvider")) { VoiceRecordTimerAnimationProviderDefinition(this, it) }
                single<MusicEditorConfig> { MusicEditorConfigDefinition(this, it) }
                single<ObjectEditorConfig> { ObjectEditorConfigDefinition(this, it) }
                factory<MusicEditorViewModel> { MusicEditorViewModelFactory(this, it) }
                factory<ObjectEffectEditorViewModel> { ObjectEffectEditorViewModelFactory(this, it) }
                factory<BlurEffectEditorViewModel> { BlurEffectEditorViewModelFactory()(this, it) }
                factory<ObjectEditorActionProvider> { ObjectEditorActionProviderFactory()(this, it) }
                factory<MusicEditorActionProvider> { MusicEditorActionProviderFactory()(this, it) }
                factory<BlurEditorActionProvider> { BlurEditorActionProviderFactory()(this, it) }
                factory<EditMusicPlayer> { EditMusicPlayerFactory()(this, it) }
                factory<EqualizerEffectsHandler> { EqualizerEffectsHandlerFactory(this, it) }
                single<CaptionsPreference> { CaptionsPreferenceFactory(this, it) }
                single<CaptionsProcessor> { CaptionsProcessorDefinition(this, it) }
                single<CaptionsProcess> { CaptionsProcessDefinition(this, it) }
                single<CaptionsUtils> { CaptionsUtilsDefinition(this, it) }
                single<CaptionResultsParser> { CaptionResultsParserDefinition(this, it) }
                single { FFmpegAudioProcessor(FFmpeg(context)) }
            }, extra)
        }
    }

    /**
     * Runs after every test in any subclass, including those that build their view models without
     * Koin.
     */
    @After
    fun stopTimelineKoin() = stopKoin()

    /** What the text, sticker and captions editor takes besides the timeline's definitions. */
    protected fun objectEditorModule(captionsLoader: CaptionsLoader = stub()) = module {
        single { EditorConfig(supportsTextOnVideo = true, stickersApiKey = "key") }
        // Gets the EditorConfig bound just above from this same module.
        single { StickerKeyProvider(get()) }
        single<StickerLoader> { stub() }
        single { TextOnVideoColorProvider() }
        // The device's fonts, which Robolectric's Typeface does not list.
        single<TextOnVideoTypefaceProvider> {
            object : TextOnVideoTypefaceProvider {
                override val textOnVideoTypefaceResources = listOf(TextOnVideoTypeface("sans-serif", Typeface.SANS_SERIF))
            }
        }
        // The caller's loader, a stub by default, is bound as it is.
        single { captionsLoader }
    }

    /** Opens [fragment] in a new host the way the flow does: on the back stack, over the content. */
    protected fun <F : Fragment> open(fragment: F, tag: String, host: TimelineHostActivity = newHost()): F {
        // replace puts the fragment over the activity's content, and addToBackStack lets a test
        // see done pop it; commit is asynchronous, so idle() runs it before returning.
        host.supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment, tag).addToBackStack(tag).commit()
        idle()
        return fragment
    }

    /**
     * setup() takes the activity through create, start and resume, so fragments can be committed
     * to it at once.
     */
    protected fun newHost(): TimelineHostActivity = Robolectric.buildActivity(TimelineHostActivity::class.java).setup().get()

    /** Taps the editor's action button for [action], then lets the click throttles pass. */
    protected fun clickAction(fragment: Fragment, action: KClass<out TimelineEffectEditorAction>) {
        val buttons = fragment.requireView().findViewById<RecyclerView>(R.id.timelineEffectEditorActionButtonsRecyclerView)
        // Matches the child whose tag is a button for an action of that class; first() throws if
        // nothing matches, and the cast fails for a child tagged with anything else.
        buttons.children.first { action.isInstance((it.tag as TimelineEffectEditorActionButton).action) }.performClick()
        // Advancing the looper clock by one second also runs the delayed tasks that fall due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    protected fun Fragment.click(id: Int) {
        requireView().findViewById<View>(id).performClick()
        // The same one-second advance as clickAction, after a plain view click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
