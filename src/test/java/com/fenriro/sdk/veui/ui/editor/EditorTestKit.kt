/*
 * Builds an EditorViewModel for the editor tests. It uses the program's real collaborators where
 * they run under Robolectric and handler-driven stubs where they can't. The stubbed player logs
 * every call into calls and captures the callback the model sets. Tests therefore read what was
 * asked of the player and push positions back through position(). Session storage lives in a JUnit
 * temporary folder, and the effects repository, export params holder and session file are fields
 * the tests inspect after driving the model. setUp grants a license and seeds the session file
 * before each test, and tearDown resets the license.
 */
package com.fenriro.sdk.veui.ui.editor

import android.net.Uri
import android.os.Looper
import android.view.SurfaceHolder
import com.fenriro.sdk.test.stub
import org.robolectric.RuntimeEnvironment
import com.fenriro.sdk.arcloud.data.source.ArEffectsRepository
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.OrderProvider
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import com.fenriro.sdk.core.domain.DraftAlertType
import com.fenriro.sdk.core.domain.DraftConfig
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.ui.alert.EditorConfirmationDialogProvider
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerFactory
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.domain.VideoEditorSizeResolver
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.processing.FFmpeg
import com.fenriro.sdk.ve.processing.FFmpegAudioProcessor
import com.fenriro.sdk.veui.data.EditorAREffectHandler
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.ExportParamsHolder
import com.fenriro.sdk.veui.data.captions.CaptionResultsParser
import com.fenriro.sdk.veui.data.captions.CaptionsLoader
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import com.fenriro.sdk.veui.data.captions.CaptionsProcess
import com.fenriro.sdk.veui.data.captions.CaptionsProcessor
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.domain.ColorGenerator
import com.fenriro.sdk.veui.domain.DefaultThumbAspectProvider
import com.fenriro.sdk.veui.domain.EditorEffects
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.VideoEditorEffectsRepository
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.ui.PlayState
import com.fenriro.sdk.veui.ui.TextOnVideoTypefaceProvider
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * What the editor tests share: an EditorViewModel on the program's own collaborators, with a
 * recording player and the session files in a temporary folder.
 */
abstract class EditorTestKit {

    /**
     * In Kotlin the rule must sit on the getter for JUnit to find it; the folder, and so the
     * session file, is fresh for each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    protected val context: android.content.Context = RuntimeEnvironment.getApplication()
    protected val calls = mutableListOf<String>()
    /**
     * Set when the view model calls setCallback on the player; position() dereferences it with !!,
     * so it throws until a callback has been set.
     */
    protected var playerCallback: VideoPlayer.Callback? = null
    /**
     * Read on every hasEnoughSpace call, so a test can flip it between two calls of the model.
     */
    protected var enoughSpace = true
    /**
     * Passed into every model this kit builds, so two models made in one test share the same
     * effects.
     */
    protected val repository = VideoEditorEffectsRepository()
    protected val exportParams = ExportParamsHolder()
    protected val ranges = VideoRangeList(listOf(clip(3000), clip(2000)))
    protected lateinit var sessionFile: File

    @Before
    fun setUp() {
        // The granted effect ids are 101 through 127 plus 201 and 202, 29 in all, joined into the
        // license JSON.
        val effects = (101..127) + listOf(201, 202)
        LicenseTestHelper.grant("""{"client_id": "test", "veSdk": {"ppEffects": [${effects.joinToString()}]}, "features": []}""")
        // Starts as an empty JSON object; both the session helper stub and the session provider
        // hand out this same file.
        sessionFile = folder.newFile("session.json").apply { writeText("{}") }
        context.applicationInfo.nativeLibraryDir = folder.root.path
    }

    @After
    fun tearDown() = LicenseTestHelper.reset()

    /**
     * Delivers a position the way the player would. It then drains the main looper, so whatever
     * the model does on the main thread has run before the test asserts.
     */
    protected fun position(ms: Int) {
        playerCallback!!.onVideoPositionChanged(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each clip's file name comes from its duration, so clip(3000) points at /clips/3000.mp4;
     * speed 1f keeps its played length equal to durationMs.
     */
    protected fun clip(durationMs: Long) = VideoRecordRange(
        durationMs = durationMs,
        speed = 1f,
        sourceUri = Uri.fromFile(File("/clips/$durationMs.mp4")),
        type = VideoSourceType.GALLERY,
        pipApplied = false
    )

    protected fun surface(): SurfaceHolder = stub()

    /**
     * Called once per viewModel(). The same config goes both to the model and to
     * StickerKeyProvider, and subclasses override it to switch features on.
     */
    protected open fun editorConfig() = EditorConfig()

    protected fun viewModel(draftConfig: DraftConfig): EditorViewModel {
        // isPrepared always answers true and setCallback is captured. Any other call is logged as
        // its name, a colon and its first argument, where a list is given by its size, and returns
        // null. For example, seekTo(1200) logs seekTo:1200, setVideoRanges with two clips logs
        // setVideoRanges:2, and a call with no arguments logs just its name.
        val player: VideoPlayer = stub { name, args ->
            when (name) {
                "isPrepared" -> true
                "setCallback" -> { playerCallback = args!![0] as VideoPlayer.Callback?; null }
                else -> { calls += name + (args?.firstOrNull()?.let { ":" + (if (it is List<*>) it.size else it) } ?: ""); null }
            }
        }
        // Any other session helper call returns null.
        val sessionHelper: EditorSessionHelper = stub { name, args ->
            when (name) {
                "getSessionParamsFile" -> sessionFile
                "getMoviesStorage" -> folder.root
                "hasEnoughSpace" -> enoughSpace
                else -> null
            }
        }
        val editorConfig = editorConfig()
        // Every ColorGenerator call answers 0.
        val colors: ColorGenerator = stub { _, _ -> 0 }
        val draft = MutableStateFlow(Draft(0, 0L, Draft.Preview.EMPTY, folder.root, 0L, null))
        // getCurrent always returns the same state flow, which holds one draft rooted in the
        // temporary folder; any other draft manager call returns null.
        val draftManager: DraftManager = stub { name, _ -> if (name == "getCurrent") draft else null }
        // The player factory gets its own Koin application, not the global one, so it does not
        // clash with tests that call startKoin, and its factory returns the recording player each
        // time. The AR repository stub answers any observe call with a new empty MutableLiveData
        // and everything else with null.
        return EditorViewModel(
            context = context,
            arEffectHandler = EditorAREffectHandler(
                context, 1000, null,
                stub<ArEffectsRepository> { name, _ -> if (name.startsWith("observe")) MutableLiveData<Any>() else null },
                OrderProvider { emptyList() }, OrderProvider { emptyList() }, colors
            ),
            sessionHelper = sessionHelper,
            stickerLoader = stub(),
            maskRenderFactory = stub(),
            editorConfig = editorConfig,
            editorEffects = EditorEffects(
                visual = VideoEffectsHelper.takeAvailableFxEffects(context),
                time = VideoEffectsHelper.takeAvailableSpeedEffects(context)
            ),
            stickerKeyProvider = StickerKeyProvider(editorConfig),
            typefaceProvider = stub<TextOnVideoTypefaceProvider>(),
            mediaSizeResolver = VideoEditorSizeResolver(DefaultAspectRatioProvider()),
            mediaResolutionProvider = MediaResolutionProvider(context),
            videoPlayerProvider = VideoPlayerProvider(
                VideoPlayerFactory(koinApplication { modules(module { factory { player } }) }.koin)
            ),
            objectEffectEditorFeatureProvider = stub(),
            effectsRepository = repository,
            exportParamsHolder = exportParams,
            draftManager = draftManager,
            confirmationDialogProvider = EditorConfirmationDialogProvider(),
            colorGenerator = colors,
            draftConfig = draftConfig,
            playerScaleType = PlayerScaleType.values().first(),
            sessionProvider = EditorSessionProvider { sessionFile },
            aspectRatioProvider = DefaultAspectRatioProvider(),
            thumbCollectorsCache = ThumbCollectorsCache(context),
            thumbAspectProvider = DefaultThumbAspectProvider(),
            backDialogProvider = EditorBackDialogProvider(),
            captionsProcess = CaptionsProcess(
                sessionHelper,
                CaptionsProcessor(context, FFmpegAudioProcessor(FFmpeg(context)), stub<CaptionsLoader>(), CaptionResultsParser())
            ),
            captionsPreference = CaptionsPreference(context)
        )
    }
}
