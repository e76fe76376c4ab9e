/*
 * Runs the export path end to end under Robolectric, with Koin started from four modules: the SDK,
 * export, effect player and token storage. Koin and a licence are set up before each test and
 * stopped after. Input clips come from TestMedia and from the ffmpeg helper, which runs a host
 * binary. One test runs the same export twice under the ClipMuxer shadow and checks that each run
 * yields an interactive preview. The other exports two ranges with a visual effect and a music
 * track, then checks the output info, the added watermark effect and the failure that
 * Robolectric's codec leads to.
 */
package com.fenriro.sdk.export.internal

import android.net.Uri
import android.os.ParcelUuid
import android.util.Size
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.effectplayer.adapter.FenriroEffectPlayerKoinModule
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.export.data.ExportProgressListener
import com.fenriro.sdk.export.data.ExportTaskParams
import com.fenriro.sdk.export.di.VeExportKoinModule
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.token.storage.di.TokenStorageKoinModule
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.di.VeSdkKoinModule
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.util.DataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * The device's muxer as far as the GIF preview needs it: the exported file holds [clip] (Robolectric's
 * muxer writes bare samples, which ffmpeg can't read; they go beside it).
 */
@Implements(MediaMuxer::class)
class ClipMuxer : ShadowMediaMuxer() {
    /**
     * Opens the shadow muxer on the path with .samples appended, then copies clip over the path
     * itself, so readers of the exported path find a playable file. clip must be set before any
     * muxer is built, or reading the lateinit property throws.
     */
    @Implementation
    override fun __constructor__(path: String, format: Int) {
        super.__constructor__("$path.samples", format)
        clip.copyTo(File(path), overwrite = true)
    }

    /**
     * Set by the test before the export starts and shared by each muxer built while this shadow is
     * active.
     */
    companion object { lateinit var clip: File }
}

/**
 * The export API on two ranges of clips that ffmpeg makes, with a visual effect and a music track,
 * through the Koin module's data provider and export manager.
 */
@RunWith(RobolectricTestRunner::class)
class ExportApiTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The same context serves Koin and the filesDir folder the export writes into.
     */
    private val context = TestMedia.context()

    @Before
    fun start() {
        // Playback API and the grayscale effect, no export API: the export gets the watermark
        LicenseTestHelper.grant(
            """{"client_id": "test", "veApi": {"playbackApi": {"isEnabled": true}, "exportApi": {"isEnabled": false}, "ppEffects": [101]}, "features": []}"""
        )
        // Later lookups go through KoinJavaComponent.get, so these modules must supply
        // ExportDataProvider's whole dependency graph.
        startKoin {
            androidContext(context)
            modules(
                VeSdkKoinModule().module, VeExportKoinModule.module,
                FenriroEffectPlayerKoinModule().module, TokenStorageKoinModule().module
            )
        }
    }

    @After
    fun stop() {
        // Without stopKoin, the next test's startKoin would fail on an already started context.
        stopKoin()
        LicenseTestHelper.reset()
    }

    /**
     * Builds a 2000 ms gallery range at speed 1 playing fromMs to toMs of the file; range(b, 500,
     * 1500), for example, plays one second from the middle of b.
     */
    private fun range(file: File, fromMs: Long, toMs: Long) = VideoRecordRange(
        durationMs = 2000, speed = 1f, sourceUri = Uri.fromFile(file), playFromMs = fromMs, playToMs = toMs,
        type = VideoSourceType.GALLERY, pipApplied = false
    )

    /**
     * A music effect over the track file, starting at 0 on both source and timeline and lasting
     * 1500 ms at full volume, with no fade or equalizer. Each call gets a new random uuid.
     */
    private fun music(file: File) = object : MusicEffect {
        override val uuid = ParcelUuid(UUID.randomUUID())
        override val sourceUri: Uri = Uri.fromFile(file)
        override val playUri = sourceUri
        override val startOnSourceMs = 0L
        override val startOnTimelineMs = 0L
        override val effectDurationMs = 1500L
        override val normalSpeedEffectDurationMs = 1500L
        override val volume = 1f
        override val fadeEffect = FadeEffect.EMPTY
        override val equalizerEffect: EqualizerEffect? = null
    }

    /**
     * Runs ffmpeg with -v error and -y, then the given args, then the output path, writing a file
     * of that name under the temporary folder. The binary comes from the fenriro.ffmpegPath
     * property, else plain ffmpeg on the PATH. Output and errors are merged and read fully before
     * waitFor, so a full pipe cannot stall the process. A nonzero exit fails with the log as
     * message.
     */
    private fun ffmpeg(name: String, vararg args: String) = File(tmp.root, name).also { out ->
        val process = ProcessBuilder(listOf(System.getProperty("fenriro.ffmpegPath", "ffmpeg"), "-v", "error", "-y") + args + out.path)
            .redirectErrorStream(true).start()
        val log = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { log }
    }

    @Test
    @Config(shadows = [ClipMuxer::class])
    fun aSecondExportRunsToItsResultAsTheFirst() {
        // The clip is both the range's source and, through ClipMuxer, the content of each file the
        // muxer opens.
        val clip = TestMedia.video(tmp.newFolder()).also { ClipMuxer.clip = it }
        // The URI names export/export_video.mp4 under filesDir, and its folder is created here
        // first.
        val exported = Uri.fromFile(File(context.filesDir, "export/export_video.mp4")).also { File(it.path!!).parentFile!!.mkdirs() }
        // Robolectric's retriever knows no real media, so a 2000 ms duration is registered for the
        // exported file; without it the export ends in the No duration IOException the other test
        // expects.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, exported), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        val params = ExportTaskParams(VideoRangeList(listOf(range(clip, 0, 1000))), Effects(), emptyList(), 1f, Size(160, 120), AspectRatio(4.0 / 3))
        // Resolved from Koin, so the provider is the one the modules wire up, with all its
        // dependencies.
        val provider = get<ExportDataProvider>(ExportDataProvider::class.java)
        val listener = object : ExportProgressListener { override fun onProgress(progress: Int) = Unit }

        // Two exports in a row on the same provider under one 60 s timeout; single() demands
        // exactly one result each time, and getOrThrow fails the test if that result is a failure.
        val previews = runBlocking {
            withTimeout(60_000) { List(2) { provider.requestExportAsync(params, listener).await().single().result.getOrThrow().interactivePreviewUri } }
        }

        // Compared as a list of flags, so a failure shows which run lacked a preview URI.
        assertEquals(listOf(true, true), previews.map { it != Uri.EMPTY })
    }

    @Test
    fun exportOfTwoRangesWithEffectAndMusicRunsTheRealPath() {
        // Clip a comes from TestMedia; b is a 2 s, 160x120, 10 fps test pattern with a sine audio
        // track, cut to the shorter stream.
        val a = TestMedia.video(File(tmp.root, "a").apply { mkdirs() })
        val b = ffmpeg("b.mp4", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=2", "-pix_fmt", "yuv420p", "-shortest")
        // A 2 s 440 Hz tone in an m4a file, used as the music track.
        val track = ffmpeg("track.m4a", "-f", "lavfi", "-i", "sine=frequency=440:duration=2")
        // Takes the first fx effect available under this test's licence.
        val fx = VideoEffectsHelper.takeAvailableFxEffects(context).first().provide() as VisualEffectDrawable
        val params = ExportTaskParams(
            VideoRangeList(listOf(range(a, 0, 1000), range(b, 500, 1500))),
            Effects().apply { visualStack.push(VisualTimedEffect(fx)) },
            listOf(music(track)), 1f, Size(160, 120), AspectRatio(4.0 / 3)
        )
        // The flow manager makes the export folder before it exports
        File(context.filesDir, "export").mkdirs()
        val provider = get<ExportDataProvider>(ExportDataProvider::class.java)
        // Synchronized, since progress may be reported from threads other than the test's.
        val progressList = java.util.Collections.synchronizedList(mutableListOf<Int>())
        val result = runBlocking {
            provider.requestExportAsync(params, object : ExportProgressListener {
                override fun onProgress(progress: Int) { progressList += progress }
            }).await()
        }
        val data = result.single()
        // The whole timeline is one output, at the hardware class's optimal size for 4:3
        assertEquals(Size(640, 480), data.info.size)
        // Sources keep the order of the ranges, giving the titles clip and b for the ranges from a
        // and b.
        assertEquals(listOf("clip", "b"), data.info.sources.map { it.title })
        // The licence lacks the export API: the watermark is drawn over the effect
        assertEquals(listOf(1, 5), data.info.effects.visualStack.map { it.drawable.type })
        // Decoded, drawn and muxed (video and mixed audio) with progress all the way...
        assertTrue(progressList.isNotEmpty())
        // The output file exists and is not empty, so decoding, drawing and muxing ran even though
        // the result then fails.
        assertTrue(File(context.filesDir, "export/export_video.mp4").length() > 0)
        // ...but Robolectric's codec encodes no video frame, so the file has no duration
        val error = data.result.exceptionOrNull()
        assertTrue(error is IOException && error.message!!.startsWith("No duration"))
    }
}
