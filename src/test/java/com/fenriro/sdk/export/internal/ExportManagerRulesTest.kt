/*
 * Checks that export failures come back as distinct exception types and that no thread waiting on
 * an ExportTask is left blocked. Koin with four modules and a full licence grant are set up before
 * each test and undone after. ExportTask is driven directly with a decoder factory and mask
 * renderer factory taken from Koin, while ExportManager is resolved from Koin and called with
 * ExportParams from params(). The failure cases are a stop before start, an unknown range mime
 * type, a missing output folder and a file no decoder can read.
 */
package com.fenriro.sdk.export.internal

import android.net.Uri
import android.util.Size
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.VideoResolution
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.effectplayer.adapter.FenriroEffectPlayerKoinModule
import com.fenriro.sdk.export.data.ExportParams
import com.fenriro.sdk.export.data.ExportProgressListener
import com.fenriro.sdk.export.di.VeExportKoinModule
import com.fenriro.sdk.export.internal.exceptions.ExportDecodingException
import com.fenriro.sdk.export.internal.exceptions.ExportProcessException
import com.fenriro.sdk.export.internal.exceptions.ExportStoppedException
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.token.storage.di.TokenStorageKoinModule
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.di.VeSdkKoinModule
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.core.params.ConsistencyMode
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.render.IMaskRenderer
import com.fenriro.sdk.ve.render.IMaskRendererFactory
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
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

/**
 * [ExportManager] returns every failure of an export as its result and never throws.
 */
@RunWith(RobolectricTestRunner::class)
class ExportManagerRulesTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val context = TestMedia.context()

    @Before
    fun start() {
        LicenseTestHelper.grant()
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
        stopKoin()
        LicenseTestHelper.reset()
    }

    /**
     * Builds params for one 2000 ms range of source with the given mime type, exporting out.mp4 at
     * 160x120 into destDir. The default source is a TestMedia clip made in the temporary root. The
     * mime type is passed through as given, which lets a test force a type the export does not
     * know.
     */
    private fun params(destDir: File, mimeType: String, source: File = TestMedia.video(tmp.root)) = ExportParams(
        Uri.fromFile(destDir), "out", ".mp4", Size(160, 120), VideoResolution.Exact.VGA240, AspectRatio(4.0 / 3), false,
        VideoRangeList(listOf(VideoRecordRange(
            durationMs = 2000, speed = 1f, sourceUri = Uri.fromFile(source), mimeType = mimeType,
            type = VideoSourceType.GALLERY, pipApplied = false
        ))),
        Effects(), emptyList(), 1f, Uri.fromFile(File(destDir, "out.m4a")), null
    )

    @Test
    fun aStoppedOrFailedExportLeavesNoWaiterBlocked() {
        val listener = object : ExportProgressListener {
            override fun onProgress(progress: Int) = Unit
        }
        val masks = get<IMaskRendererFactory>(IMaskRendererFactory::class.java)
        // A var so the second case can swap in a fresh task; waiter and run read it at each call.
        var task = ExportTask()
        // Waits for the end of the export on another thread
        fun waiter() = Thread { task.waitForFinish() }.apply { start() }
        // Runs task.execute on the calling thread into destDir/out.mp4 and returns what it threw,
        // or null if it ended normally.
        fun run(params: ExportParams, maskFactory: IMaskRendererFactory = masks) = runCatching {
            task.execute(context, listener, get(VideoDecoderFactory::class.java), maskFactory, "${params.destDir.path}/out.mp4", params, null, false)
        }.exceptionOrNull()

        // Stopped before it starts
        task.stop()
        // Stopping before execute makes execute throw ExportStoppedException.
        assertTrue(run(params(tmp.newFolder("stopped"), "video/mp4")) is ExportStoppedException)
        // join(20_000) returns either way; a waiter still alive afterwards would mean
        // waitForFinish stayed blocked on a task that never ran.
        assertFalse(waiter().run { join(20_000); isAlive })

        // Waited for while it runs, then failing
        task = ExportTask()
        // Stays null until the export reaches mask renderer creation.
        var running: Thread? = null
        // Delegates to the Koin factory, but when the export asks for a mask renderer it first
        // starts a waiter. It then spins until that thread is in WAITING, so the later failure
        // happens while someone waits. The spin gives up after 20 s.
        val waitedFor = object : IMaskRendererFactory by masks {
            override fun createMaskRenderer(width: Int, height: Int, mode: ConsistencyMode): IMaskRenderer {
                running = waiter()
                val end = System.currentTimeMillis() + 20_000
                while (running!!.state != Thread.State.WAITING && System.currentTimeMillis() < end) Thread.yield()
                return masks.createMaskRenderer(width, height, mode)
            }
        }
        // text/plain makes execute throw ExportProcessException; running!! relies on mask creation
        // having happened before that failure, and the blocked waiter must then be released.
        assertTrue(run(params(tmp.newFolder("failed"), "text/plain"), waitedFor) is ExportProcessException)
        assertFalse(running!!.run { join(20_000); isAlive })
    }

    @Test
    fun failuresComeBackAsResults() {
        val manager = get<ExportManager>(ExportManager::class.java)
        val listener = object : ExportProgressListener {
            override fun onProgress(progress: Int) = Unit
        }

        // No folder to write into: the muxer can't open the file
        val noFolder = manager.export(context, params(File(tmp.root, "missing"), "video/mp4"), listener)
        assertTrue(noFolder.exceptionOrNull() is IOException)

        // A range of a type that the export does not know
        val unknown = manager.export(context, params(tmp.newFolder("out"), "text/plain"), listener)
        val error = unknown.exceptionOrNull()
        assertTrue(error is ExportProcessException)
        assertEquals("Unknown file mimetype text/plain", error!!.message)

        // A video that neither decoder can read
        val broken = File(tmp.root, "broken.mp4").apply { writeBytes(ByteArray(4096) { 7 }) }
        val undecodable = manager.export(context, params(tmp.newFolder("broken"), "video/mp4", broken), listener)
        assertTrue(undecodable.exceptionOrNull() is ExportDecodingException)
    }
}
