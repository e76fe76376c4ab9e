package com.fenriro.sdk.veui.ui.trimmer

import android.net.Uri
import android.os.Looper
import com.fenriro.sdk.core.HardwareClass
import com.fenriro.sdk.core.HardwareClassProvider
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.playback.VideoPlayerFactory
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.data.EditorAspectProvider
import com.fenriro.sdk.ve.domain.VideoEditorSizeResolver
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.DefaultThumbAspectProvider
import com.fenriro.sdk.veui.domain.EditorEffects
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.TrimmerAction
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class VideoTrimmerViewModelTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val context = TestMedia.context()

    @Before
    fun setUp() {
        LicenseTestHelper.grant("""{"client_id": "test", "veSdk": {"ppEffects": []}, "features": []}""")
        startKoin {
            androidContext(context)
            modules(module { single<AspectRatioProvider> { DefaultAspectRatioProvider() } })
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        LicenseTestHelper.reset()
    }

    @Test
    fun `three clips, the second selected and deleted, Next hands on the first and the third`() {
        val clips = (1..3).map { index ->
            val file = TestMedia.video(folder.newFolder("clip$index"))
            VideoRecordRange(
                durationMs = 2000,
                speed = 1f,
                sourceUri = Uri.fromFile(file),
                type = VideoSourceType.GALLERY,
                pipApplied = false
            )
        }
        val model = viewModel()
        model.setup(clips, sessionWasRestored = false, aspect = null)

        model.onVideoRangeClicked(clips[1])
        model.onActionSelected(TrimmerAction.DELETE)
        model.performDoneAction()
        shadowOf(Looper.getMainLooper()).idle()

        val result = model.resultData.value!!.peekContent() as VideoTrimmerViewModel.TrimmerResult.Success
        assertEquals(listOf(clips[0].mediaId, clips[2].mediaId), result.videoRecordRanges.map { it.mediaId })
    }

    private fun viewModel(): VideoTrimmerViewModel {
        val sessionFile = folder.newFile("session.json").apply { writeText("{}") }
        val sessionHelper: EditorSessionHelper = stub { name ->
            when (name) {
                "getSessionParamsFile" -> sessionFile
                "hasEnoughSpace" -> true
                else -> null
            }
        }
        val aspects = EditorAspectProvider()
        return VideoTrimmerViewModel(
            context = context,
            editorConfig = EditorConfig(),
            confirmationDialogProvider = stub(),
            timelineDurationFormatter = DurationFormatter(),
            videoDecoderFactory = stub(),
            editorSessionHelper = sessionHelper,
            draftManager = stub(),
            mediaSizeResolver = VideoEditorSizeResolver(DefaultAspectRatioProvider()),
            mediaResolutionProvider = MediaResolutionProvider(context),
            mediaContentProvider = stub(),
            audioPlayer = stub(),
            aspectsProvider = aspects,
            hardwareClassProvider = object : HardwareClassProvider {
                override fun provideHardwareClass() = HardwareClass.PERF_C4_HIGH
            },
            vibrationManager = stub(),
            sessionProvider = VideoTrimmerSessionProvider(sessionHelper, aspects),
            videoPlayerProvider = VideoPlayerProvider(VideoPlayerFactory(koinApplication { }.koin)),
            audioDurationExtractor = DurationExtractor(),
            videoDurationExtractor = DurationExtractor(),
            singleVideoMode = false,
            thumbAspectProvider = DefaultThumbAspectProvider(),
            thumbCollectorsCache = ThumbCollectorsCache(context),
            trimmerActionsProvider = DefaultTrimmerActionsProvider(),
            editorEffects = EditorEffects(
                visual = VideoEffectsHelper.takeAvailableFxEffects(context),
                time = VideoEffectsHelper.takeAvailableSpeedEffects(context)
            )
        )
    }

    // An interface whose calls the test answers; anything unanswered gives the type's zero.
    private inline fun <reified T> stub(noinline answer: (String) -> Any? = { null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answer(method.name) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                java.lang.Float.TYPE -> 0f
                else -> null
            }
        } as T
}
