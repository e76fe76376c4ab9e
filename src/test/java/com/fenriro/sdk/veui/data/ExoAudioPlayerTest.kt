/*
 * Drives ExoAudioPlayer over a three-second WAV that ffmpeg writes for each test. Each step is
 * followed by idleUntil, which pumps the main looper until the player's state shows the step took
 * effect, within 10 s. tearDown releases the player again, so a second release must do no harm.
 */
package com.fenriro.sdk.veui.data

import android.net.Uri
import android.os.Looper
import com.fenriro.sdk.test.LicenseTestHelper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The music preview player as the trimmer and the music cutter drive it, over a real WAV file. */
@RunWith(RobolectricTestRunner::class)
class ExoAudioPlayerTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * One player per test instance, built on the application context.
     */
    private val player = ExoAudioPlayer(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = LicenseTestHelper.grant()

    @After
    fun tearDown() {
        player.release()
        // A condition that is already true gives exactly one idle pass, which runs whatever
        // release left on the main looper before the license is reset.
        idleUntil { true }
        LicenseTestHelper.reset()
    }

    @Test
    fun preparedTrackPlaysPausesAndIsGoneAfterRelease() {
        // Prepare, seek, loop and play are issued back to back; the playing state is checked only
        // after idling.
        player.prepareTrack(track())
        player.seekTo(500)
        player.repeat(true)
        player.play(true, 500)
        idleUntil { player.hasTrack() && player.isPlaying }

        player.pause()
        idleUntil { !player.isPlaying }
        assertTrue(player.hasTrack())

        player.release()
        idleUntil { !player.hasTrack() }
        assertFalse(player.isPlaying)
    }

    @Test
    fun rangeLoopBringsAPositionPastItsEndBackToItsStart() {
        val positions = CopyOnWriteArrayList<Long>()
        player.prepareTrack(track())
        // Positions go into a list that allows concurrent use, since it is read here while the
        // listener adds to it.
        player.setPositionUpdateListener { positions += it }
        player.playRangeInLoop(200, 1000)
        // 1500 ms lies past the loop's 1000 ms end.
        player.seekTo(1500)

        idleUntil { positions.size > 5 }
        // The list is printed if the assertion fails.
        assertTrue(positions.toString(), positions.last() < 1500)
    }

    private fun track(): Uri {
        val out = File(folder.root, "track.wav")
        val process = ProcessBuilder(
            System.getProperty("fenriro.ffmpegPath", "ffmpeg"), "-v", "error", "-y",
            "-f", "lavfi", "-i", "sine=duration=3", "-c:a", "pcm_s16le", out.path
        ).redirectErrorStream(true).start()
        // The output is read before waitFor so that a full pipe cannot stall the process; stderr
        // is merged into this output.
        val log = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { log }
        return Uri.fromFile(out)
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The looper is idled before the first check, so at least one pass always runs.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("condition not met")
    }
}
