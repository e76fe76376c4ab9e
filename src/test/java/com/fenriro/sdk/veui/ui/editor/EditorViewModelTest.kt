package com.fenriro.sdk.veui.ui.editor

import android.net.Uri
import android.os.Looper
import android.view.SurfaceHolder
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
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class EditorViewModelTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val context: android.content.Context = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()
    private var playerCallback: VideoPlayer.Callback? = null
    private var enoughSpace = true
    private val repository = VideoEditorEffectsRepository()
    private val exportParams = ExportParamsHolder()
    private val ranges = VideoRangeList(listOf(clip(3000), clip(2000)))
    private lateinit var sessionFile: File

    @Before
    fun setUp() {
        val effects = (101..127) + listOf(201, 202)
        LicenseTestHelper.grant("""{"client_id": "test", "veSdk": {"ppEffects": [${effects.joinToString()}]}, "features": []}""")
        sessionFile = folder.newFile("session.json").apply { writeText("{}") }
        context.applicationInfo.nativeLibraryDir = folder.root.path
    }

    @After
    fun tearDown() = LicenseTestHelper.reset()

    @Test
    fun twoClipsOpenPlayPauseAndSeek() {
        val vm = viewModel(DraftConfig.DISABLED)
        vm.onOpen(surface(), ranges.data)

        assertEquals(5000, vm.editorTotalDurationData.value)
        assertTrue(calls.contains("setVideoRanges:2"))
        vm.togglePlay()
        assertEquals(PlayState.PAUSED, vm.playState.value)
        vm.togglePlay()
        assertEquals(PlayState.PLAYING_ALONG_WITH_EFFECT, vm.playState.value)
        vm.userSeeksTo(1200)
        assertEquals("seekTo:1200", calls.last())
        assertEquals(PlayState.USER_TRACKING_TIMELINE, vm.playState.value)
    }

    @Test
    fun heldEffectCoversThePlayedRangeAndUndoRemovesIt() {
        val vm = viewModel(DraftConfig.DISABLED)
        vm.onOpen(surface(), ranges.data)
        vm.prepareEditorEffects(2001)
        position(1000)

        assertTrue(vm.prepareStartEffect())
        vm.startApplyingEffect(VideoEffectsHelper.takeAvailableFxEffects(context).first().provide())
        position(2500)
        vm.stopApplyingEffect()

        val effect = repository.visualEffects().single()
        assertEquals(1000 to 2500, effect.startTotal to effect.endTotal)
        assertNull(vm.editorApplyingEffect.value)
        assertTrue(vm.effectsAppliedData.value!!)
        vm.undoLastEffect()
        assertTrue(repository.visualEffects().isEmpty())
        assertFalse(vm.effectsAppliedData.value!!)
    }

    @Test
    fun savedEffectsComeBackWhenTheEditorIsRestored() {
        val vm = viewModel(DraftConfig.DISABLED)
        vm.onOpen(surface(), ranges.data)
        vm.prepareEditorEffects(2001)
        vm.startApplyingEffect(VideoEffectsHelper.takeAvailableFxEffects(context).first().provide())
        position(1500)
        vm.stopApplyingEffect()
        var saved = false
        vm.serializeAllEffects { saved = true }
        repeat(100) { if (!saved) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        repository.reset()

        val restored = viewModel(DraftConfig.DISABLED)
        restored.onOpen(surface(), ranges.data)
        restored.onStart(restartPlayback = true, needRestoreEffects = true)
        repeat(100) { if (repository.visualEffects().isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }

        assertEquals(0 to 1500, repository.visualEffects().single().let { it.startTotal to it.endTotal })
        assertEquals(EditorViewModel.WaitingState.EffectsLoaded, restored.waitingState.value)
    }

    @Test
    fun nextStoresExportParamsThenCallsBack() {
        val vm = viewModel(DraftConfig.DISABLED)
        vm.onOpen(surface(), ranges.data)
        var result: Pair<Boolean, Any?>? = null
        vm.onNext(ranges, saveDrafts = true) { skipExport, draft -> result = skipExport to draft }

        (vm.nextActionData.value!!.getContentIfNotHandled() as EditorViewModel.EditorNextAction.DoActionNext).onActionNext()
        repeat(100) { if (result == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }

        assertEquals(false to null, result)
        assertEquals(ranges, exportParams.exportTaskParams!!.videoRanges)
        assertTrue(sessionFile.readText().contains("volume"))
    }

    @Test
    fun nextAsksToSaveADraftOrReportsNoSpace() {
        val vm = viewModel(DraftConfig.ENABLED_ASK_TO_SAVE)
        vm.onNext(ranges, saveDrafts = true) { _, _ -> }
        val dialog = vm.nextActionData.value!!.getContentIfNotHandled() as EditorViewModel.EditorNextAction.ShowDialog
        assertEquals(DraftAlertType.SAVE, dialog.alertType)

        enoughSpace = false
        vm.onNext(ranges, saveDrafts = true) { _, _ -> }
        assertEquals(EditorViewModel.NotEnoughSpaceEvent, vm.actionEventData.value!!.peekContent())
        assertNull(vm.nextActionData.value!!.getContentIfNotHandled())
    }

    private fun position(ms: Int) {
        playerCallback!!.onVideoPositionChanged(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun clip(durationMs: Long) = VideoRecordRange(
        durationMs = durationMs,
        speed = 1f,
        sourceUri = Uri.fromFile(File("/clips/$durationMs.mp4")),
        type = VideoSourceType.GALLERY,
        pipApplied = false
    )

    private fun surface(): SurfaceHolder = stub()

    private fun viewModel(draftConfig: DraftConfig): EditorViewModel {
        val player: VideoPlayer = stub { name, args ->
            when (name) {
                "isPrepared" -> true
                "setCallback" -> { playerCallback = args!![0] as VideoPlayer.Callback?; null }
                else -> { calls += name + (args?.firstOrNull()?.let { ":" + (if (it is List<*>) it.size else it) } ?: ""); null }
            }
        }
        val sessionHelper: EditorSessionHelper = stub { name, args ->
            when (name) {
                "getSessionParamsFile" -> sessionFile
                "getMoviesStorage" -> folder.root
                "hasEnoughSpace" -> enoughSpace
                else -> null
            }
        }
        val editorConfig = EditorConfig()
        val colors: ColorGenerator = stub { _, _ -> 0 }
        val draft = MutableStateFlow(Draft(0, 0L, Draft.Preview.EMPTY, folder.root, 0L, null))
        val draftManager: DraftManager = stub { name, _ -> if (name == "getCurrent") draft else null }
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

    // An interface whose calls the test answers; anything unanswered gives the type's zero.
    private inline fun <reified T> stub(noinline answer: (String, Array<Any?>?) -> Any? = { _, _ -> null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                java.lang.Float.TYPE -> 0f
                else -> null
            }
        } as T
}
