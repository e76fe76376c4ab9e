/*
 * Runs ThumbCollectorThread and talks to it only through the handler it returns. Request params
 * describe the clips and thumb size, collect-all starts decoding, and shutdown ends the thread
 * after each test. Results come back through VideoThumbsMessageHandler to the consumer, which
 * stores the latest meta and thumbnails in fields. While waiting, the test idles the main looper
 * so those results get through. Each wait ends on its condition or after 30 s, and the assertions
 * then report what arrived.
 */
package com.fenriro.sdk.ve.thumbs

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelUuid
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.TestMedia
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ThumbCollectorThreadTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The last meta received; it stays null until the first one arrives.
     */
    private var meta: ThumbCollectorThread.ResultVideoThumbsMeta? = null
    private var thumbs: List<Bitmap?> = emptyList()
    private val consumer = object : VideoThumbsMessageConsumer {
        override fun handleVideoThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
            this@ThumbCollectorThreadTest.meta = meta
        }

        override fun handleThumbnails(data: Map<ParcelUuid, List<Bitmap?>>) {
            // single() expects exactly one entry, since each test requests exactly one clip.
            thumbs = data.values.single()
        }
    }
    private lateinit var handler: ThumbCollectorHandler

    @Before
    fun start() {
        LicenseTestHelper.grant()
        // A fresh thread is started for each test.
        handler = ThumbCollectorThread(TestMedia.context(), VideoThumbsMessageHandler(consumer)).startAndGetHandler()
    }

    @After
    fun stop() {
        handler.sendShutdown()
        LicenseTestHelper.reset()
    }

    /**
     * Each request holds one clip with a random id.
     */
    private fun request(config: ThumbRequestParams.ThumbsConfig, uri: Uri, rangeMs: LongRange) =
        handler.sendRequestParams(
            ThumbRequestParams(config, listOf(ThumbRequestParams.ThumbVideoRequestParams(ParcelUuid(UUID.randomUUID()), uri, rangeMs)))
        )

    /**
     * Does not fail by itself after 30 s; the assertions that follow report the timeout.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun collectsRequestedNumberOfFrames() {
        val video = TestMedia.video(tmp.root, seconds = 2)
        // 80×60 thumbs, four per 2000 ms screen, over a 2 s clip gives four thumbs.
        request(ThumbRequestParams.ThumbsConfig(80, 60, 4, 2000), Uri.fromFile(video), 0L..2000L)
        // Without this, only the meta is produced, as the next test shows.
        handler.sendCollectAll()

        idleUntil { thumbs.size == 4 && thumbs.all { it != null } }

        assertEquals(4, meta!!.totalThumbsCount)
        assertEquals(4, thumbs.filterNotNull().size)
        val first = thumbs.first()!!
        // 160x120 halved to the thumb size; the test pattern is not one colour.
        assertEquals(80 to 60, first.width to first.height)
        assertNotEquals(first.getPixel(5, 5), first.getPixel(75, 55))
    }

    @Test
    fun lastThumbOfPartlyCoveredSlotCountsWithItsRemainder() {
        // One screen of 4 thumbs spans 4 s, so 2.5 s of clip needs 3 thumbs, the last half filled.
        request(ThumbRequestParams.ThumbsConfig(80, 60, 4, 4000, fillEntireScreen = false), Uri.parse("file:///none.mp4"), 0L..2500L)

        idleUntil { meta != null }

        val clip = meta!!.videoRangesThumbsMeta.single()
        // Worked: 4000 / 4 = 1000 ms per thumb, and 2500 / 1000 = 2.5, rounded up to 3 thumbs with
        // half of the last one filled.
        assertEquals(3, clip.thumbsCount)
        assertEquals(0.5, clip.lastThumbRemainderPart, 1e-9)
        // The 4000 ms screen span, expressed in microseconds.
        assertEquals(4_000_000L, meta!!.durationScreenScaleMicroSec)
    }

    @Test
    fun sameParamsAreNotSentTwice() {
        val config = ThumbRequestParams.ThumbsConfig(80, 60, 4, 4000)
        val params = ThumbRequestParams(config, listOf(ThumbRequestParams.ThumbVideoRequestParams(ParcelUuid(UUID.randomUUID()), Uri.EMPTY, 0L..1000L)))
        // The first send of new params is accepted.
        assertEquals(true, handler.sendRequestParams(params))
        idleUntil { meta != null }
        // An equal copy counts as the same params, so they are compared by value, not by identity.
        assertEquals(false, handler.sendRequestParams(params.copy()))
    }
}
