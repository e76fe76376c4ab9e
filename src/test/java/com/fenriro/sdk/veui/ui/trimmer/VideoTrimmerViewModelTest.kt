/*
 * Robolectric tests for VideoTrimmerViewModel, mostly called directly and in a few cases through
 * VideoTrimmerFragment in TrimmerHost. viewModel() builds the model from real helpers and stubs,
 * and keeps the stubbed EditorSessionHelper in sessionHelper so a test can reread the session
 * file. setUp starts Koin with an AspectRatioProvider, and open() adds the fragment's dependencies
 * on top through loadKoinModules, so open() needs setUp to have run first. Each test uses three
 * 2000 ms clips from clips(). The cases cover deleting, splitting, rotating, trimming, reordering,
 * aspect choice, music, the back flow and the transition titles.
 */
package com.fenriro.sdk.veui.ui.trimmer

import android.net.Uri
import android.os.Looper
import android.util.Range
import android.view.SurfaceView
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.data.AudioPlayer
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.test.stub
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.veui.domain.EditorAlertType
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import java.util.UUID

/**
 * Records each range list passed to onTrimmerOpenEditor; the other callbacks do nothing.
 */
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
        // The license JSON names a client and lists empty ppEffects and features.
        LicenseTestHelper.grant("""{"client_id": "test", "veSdk": {"ppEffects": []}, "features": []}""")
        startKoin {
            androidContext(context)
            // loadKoinModules in open() adds to this Koin instance, so setUp must start it before
            // any fragment is opened.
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
        val (host, fragment) = open(model, clips)

        // The clicks go straight to the model, while Done is tapped on the fragment's button, so
        // the result reaches the host through ActionCallback.
        model.onVideoRangeClicked(clips[1])
        model.onActionSelected(TrimmerAction.DELETE)
        fragment.requireView().findViewById<View>(R.id.trimmerActionDoneButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Media ids are compared, and the single list shows that Done opened the editor once.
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
        // A rejected split leaves all three clips in place.
        assertEquals(3, model.videoRecordRanges.size)

        // 3000 ms on the timeline is 1000 ms into the second clip. The left part is expected to
        // cover 0 to 1000 and the right part 1001 to 2000, both above the minimum.
        model.playerPositionData.value = 3000L
        model.onActionSelected(TrimmerAction.SPLIT)
        val (left, right) = model.videoRecordRanges.subList(1, 3)
        assertEquals(4, model.videoRecordRanges.size)
        assertEquals(0L to 1000L, left.playFromMs to left.playToMs)
        assertEquals(1001L to 2000L, right.playFromMs to right.playToMs)
        // The right part keeps the original mediaId, so the left part is the new range.
        assertEquals(clips[1].mediaId, right.mediaId)
    }

    @Test
    fun `Back closes the aspects first, then asks before dropping the changes and leaves on yes`() {
        val clips = clips()
        val asked = mutableListOf<Pair<String, List<Any?>>>()
        // asked is read by call name and argument position, so the expected alert type sits at
        // index 2 and a no-argument function at index 4.
        val model = viewModel(confirm = stub(asked))
        val (host, _) = open(model, clips)

        model.showAspects()
        host.onBackPressedDispatcher.onBackPressed()
        // With aspects open, the first back press only returns to the preview and asks nothing.
        assertTrue(model.isPreviewOpen())
        assertTrue(asked.isEmpty())

        model.onVideoRangeClicked(clips[1])
        // Rotating the selected clip creates a change, so the next back press is expected to ask
        // before leaving.
        model.onActionSelected(TrimmerAction.ROTATE)
        host.onBackPressedDispatcher.onBackPressed()
        val (_, args) = asked.single { it.first == "show" }
        assertEquals(EditorAlertType.RESET_ALL, args[2])
        assertFalse(host.isFinishing)
        @Suppress("UNCHECKED_CAST")
        (args[4] as () -> Unit)()
        assertTrue(host.isFinishing)
    }

    @Test
    fun `rotate turns the selected clip a quarter clockwise`() {
        val clips = clips()
        val model = viewModel()
        model.setup(clips, sessionWasRestored = false, aspect = null)
        model.onVideoRangeClicked(clips[2])
        model.onActionSelected(TrimmerAction.ROTATE)
        // From the initial rotation, one ROTATE step is expected to give ROTATION_90, and the
        // change is counted by hasChanges.
        assertEquals(Rotation.ROTATION_90, model.videoRecordRanges[2].rotation)
        assertTrue(model.hasChanges())
    }

    @Test
    fun `trim opens the single trimmer, Done writes the new bounds into the timeline`() {
        val clips = clips()
        val model = viewModel()
        model.setup(clips, sessionWasRestored = false, aspect = null)
        model.onVideoRangeClicked(clips[1])
        model.onActionSelected(TrimmerAction.TRIM)
        assertTrue(model.isTrimOpen())

        // Bounds 500 to 1500 inside the 2000 ms second clip, with the player at 500; Done then
        // closes the trimmer and writes those bounds into the clip.
        model.updateTrimVideoRange(Range(500L, 1500L), 500L, stopPlayback = true)
        model.performDoneAction()
        assertTrue(model.isPreviewOpen())
        assertEquals(500L to 1500L, model.videoRecordRanges[1].let { it.playFromMs to it.playToMs })
    }

    @Test
    fun `reordered thumbs become the timeline order on Done`() {
        val clips = clips()
        val model = viewModel()
        model.setup(clips, sessionWasRestored = false, aspect = null)
        model.showThumbs(clips[0])
        // Swapping 0 and 2 in the thumbs list turns the order 0,1,2 into 2,1,0, and the timeline
        // takes that order only once Done is performed.
        model.swapVideo(0, 2)
        model.performDoneAction()
        assertEquals(listOf(clips[2], clips[1], clips[0]).map { it.mediaId }, model.videoRecordRanges.map { it.mediaId })
    }

    @Test
    fun `an aspect picked and cancelled is dropped, one picked and done is kept in the session file`() {
        val model = viewModel()
        model.setup(clips(), sessionWasRestored = false, aspect = null)
        model.showAspects()
        model.selectAspectSettings(EditorAspectSettings._4_5)
        model.performCancelAction()
        // Cancel drops the 4:5 choice, so the checked aspect is expected to stay Original.
        assertTrue(model.aspectSettingsData.value!!.single { it.checked }.data is EditorAspectSettings.Original)

        model.showAspects()
        model.selectAspectSettings(EditorAspectSettings._16_9)
        model.performDoneAction()
        // A fresh session provider over the same sessionHelper reads the session file again, which
        // shows that Done wrote 16:9 to disk.
        val reread = VideoTrimmerSessionProvider(sessionHelper, EditorAspectProvider())
        assertEquals(EditorAspectSettings._16_9, reread.currentSession.aspect.value)
    }

    @Test
    fun `the music the trimmer opens with plays beside the clips and goes on to the editor`() {
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        val track = TrackData(UUID.randomUUID(), "song", Uri.fromFile(folder.newFile("song.m4a")), toMs = 5000L)
        // The audio stub records calls by name. The player stub answers true to isPrepared and
        // null to anything else, so playback treats the player as ready.
        val model = viewModel(audio = stub(calls), player = stub { name, _ -> if (name == "isPrepared") true else null })
        model.setup(clips(), sessionWasRestored = false, aspect = null)
        model.prepare(SurfaceView(context).holder, track)
        // prepare is expected to call prepareTrack exactly once, with the track's localUri.
        assertEquals(listOf(listOf<Any?>(track.localUri)), calls.filter { it.first == "prepareTrack" }.map { it.second })

        model.performDoneAction()
        shadowOf(Looper.getMainLooper()).idle()
        // The result arrives as an event after the looper is idled, and the cast fails if it is
        // not Success.
        val result = model.resultData.value!!.peekContent() as VideoTrimmerViewModel.TrimmerResult.Success
        assertEquals(track, result.trackData)
    }

    @Test
    fun `the transitions list names each transition`() {
        val titles = viewModel().checkableTransitions.value!!.map { context.getString(it.data.titleRes) }

        // Eleven titles in this exact order, resolved from each transition's titleRes in the test
        // context.
        assertEquals(
            listOf("None", "Fade", "Scroll left", "Scroll right", "Scroll up", "Scroll down", "Whip left", "Whip right", "Whip up", "Whip down", "Spin"),
            titles
        )
    }

    private fun open(model: VideoTrimmerViewModel, clips: List<VideoRecordRange>): Pair<TrimmerHost, VideoTrimmerFragment> {
        // viewModel { model } makes the fragment receive the test's own instance, so calls on
        // model and taps in the fragment act on the same state.
        loadKoinModules(module {
            factory { GlideImageLoaderFactory(this, it) }
            factory { BlurFactory(this, it) }
            viewModel { model }
        })
        val host = Robolectric.buildActivity(TrimmerHost::class.java)
            .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()
        val fragment = VideoTrimmerFragment.newInstance(VideoRangeList(clips), null, false)
        // commitNow attaches the fragment at once, and idle runs its posted setup before the test
        // touches it.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return host to fragment
    }

    /**
     * Three clips, each 2000 ms at speed 1, so the timeline spans 0 to 6000.
     * TemporaryFolder.newFolder fails on a name that already exists, so calling this twice in one
     * test throws.
     */
    private fun clips() = (1..3).map { index ->
        VideoRecordRange(
            durationMs = 2000,
            speed = 1f,
            sourceUri = Uri.fromFile(TestMedia.video(folder.newFolder("clip$index"))),
            type = VideoSourceType.GALLERY,
            pipApplied = false
        )
    }

    /**
     * Set only inside viewModel(), so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sessionHelper: EditorSessionHelper

    private fun viewModel(
        confirm: ConfirmationDialogProvider = stub(),
        audio: AudioPlayer = stub(),
        player: VideoPlayer = stub()
    ): VideoTrimmerViewModel {
        // The session file starts as an empty JSON object. newFile fails if the file exists, so
        // viewModel() can run only once per test.
        val sessionFile = folder.newFile("session.json").apply { writeText("{}") }
        // getSessionParamsFile returns the temp file, hasEnoughSpace returns true, and every other
        // call returns null.
        sessionHelper = stub { name, _ ->
            when (name) {
                "getSessionParamsFile" -> sessionFile
                "hasEnoughSpace" -> true
                else -> null
            }
        }
        // The model and its session provider share one EditorAspectProvider.
        val aspects = EditorAspectProvider()
        return VideoTrimmerViewModel(
            context = context,
            editorConfig = EditorConfig(),
            confirmationDialogProvider = confirm,
            timelineDurationFormatter = DurationFormatter(),
            videoDecoderFactory = stub(),
            editorSessionHelper = sessionHelper,
            draftManager = stub(),
            mediaSizeResolver = VideoEditorSizeResolver(DefaultAspectRatioProvider()),
            mediaResolutionProvider = MediaResolutionProvider(context),
            mediaContentProvider = stub(),
            audioPlayer = audio,
            aspectsProvider = aspects,
            hardwareClassProvider = object : HardwareClassProvider {
                // The hardware class is fixed at PERF_C4_HIGH for every test.
                override fun provideHardwareClass() = HardwareClass.PERF_C4_HIGH
            },
            vibrationManager = stub(),
            sessionProvider = VideoTrimmerSessionProvider(sessionHelper, aspects),
            videoPlayerProvider = VideoPlayerProvider(
                VideoPlayerFactory(koinApplication { modules(module { factory { player } }) }.koin)
            ),
            audioDurationExtractor = DurationExtractor(),
            videoDurationExtractor = DurationExtractor(),
            singleVideoMode = false,
            thumbAspectProvider = DefaultThumbAspectProvider(),
            thumbCollectorsCache = ThumbCollectorsCache(context),
            trimmerActionsProvider = DefaultTrimmerActionsProvider(),
            editorEffects = EditorEffects(
                visual = VideoEffectsHelper.takeAvailableFxEffects(context),
                time = VideoEffectsHelper.takeAvailableSpeedEffects(context),
                transitions = VideoEffectsHelper.takeAvailableTransitionEffects(context)
            )
        )
    }
}
