package com.fenriro.sdk.veui.ui.trimmer

import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.di.BlurFactory
import com.fenriro.sdk.veui.di.GlideImageLoaderFactory
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.loadKoinModules
import org.robolectric.Robolectric
import com.fenriro.sdk.core.HardwareClass
import com.fenriro.sdk.core.HardwareClassProvider
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.playback.VideoPlayer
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

class TrimmerHost : AppCompatActivity(), VideoTrimmerFragment.ActionCallback {
    val opened = mutableListOf<List<VideoRecordRange>>()
    override fun onTrimmerBack() = Unit
    override fun onTrimmerReady() = Unit
    override fun onTrimmerOpenEditor(videoRanges: List<VideoRecordRange>, trackData: TrackData?) { opened += videoRanges }
    override fun onGalleryPermissionsRequest() = Unit
}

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
    fun `three clips in the trimmer, the second selected and deleted, Next hands on the first and the third`() {
        val clips = clips()
        val model = viewModel()
        loadKoinModules(module {
            factory { GlideImageLoaderFactory(this, it) }
            factory { BlurFactory(this, it) }
            viewModel { model }
        })
        val host = Robolectric.buildActivity(TrimmerHost::class.java)
            .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()
        val fragment = VideoTrimmerFragment.newInstance(VideoRangeList(clips), null, false)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()

        model.onVideoRangeClicked(clips[1])
        model.onActionSelected(TrimmerAction.DELETE)
        fragment.requireView().findViewById<View>(R.id.trimmerActionDoneButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(listOf(clips[0].mediaId, clips[2].mediaId)), host.opened.map { ranges -> ranges.map { it.mediaId } })
    }

    @Test
    fun `a split keeps both parts at least the minimum source length, the right part keeps the id`() {
        val clips = clips()
        val model = viewModel()
        model.setup(clips, sessionWasRestored = false, aspect = null)
        model.onVideoRangeClicked(clips[1])

        // 200 ms into the second clip leaves a left part under the 300 ms minimum.
        model.playerPositionData.value = 2200L
        model.onActionSelected(TrimmerAction.SPLIT)
        assertEquals(VideoTrimmerViewModel.ActionError.SPLIT, model.actionsError.value!!.peekContent())
        assertEquals(3, model.videoRecordRanges.size)

        model.playerPositionData.value = 3000L
        model.onActionSelected(TrimmerAction.SPLIT)
        val (left, right) = model.videoRecordRanges.subList(1, 3)
        assertEquals(4, model.videoRecordRanges.size)
        assertEquals(0L to 1000L, left.playFromMs to left.playToMs)
        assertEquals(1001L to 2000L, right.playFromMs to right.playToMs)
        assertEquals(clips[1].mediaId, right.mediaId)
    }

    private fun clips() = (1..3).map { index ->
        VideoRecordRange(
            durationMs = 2000,
            speed = 1f,
            sourceUri = Uri.fromFile(TestMedia.video(folder.newFolder("clip$index"))),
            type = VideoSourceType.GALLERY,
            pipApplied = false
        )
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
            videoPlayerProvider = VideoPlayerProvider(
                VideoPlayerFactory(koinApplication { modules(module { factory { stub<VideoPlayer>() } }) }.koin)
            ),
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
