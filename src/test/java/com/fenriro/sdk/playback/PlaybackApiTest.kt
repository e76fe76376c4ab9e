/*
 * Starts Koin with the VE, playback, effect player and token storage modules. It then takes a
 * VideoPlayer, prepares it at 160x120 and gives it two overlapping ranges of one generated clip.
 * The callback appends each reported state and range-duration list to events. The tests then poll
 * the main looper and compare what arrived: the full state changes with a valid licence, and
 * nothing at all with an expired one.
 */
package com.fenriro.sdk.playback

import android.net.Uri
import android.os.Looper
import android.util.Size
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.effectplayer.adapter.FenriroEffectPlayerKoinModule
import com.fenriro.sdk.playback.di.VePlaybackSdkKoinModule
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.token.storage.di.TokenStorageKoinModule
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.di.VeSdkKoinModule
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.x_license_utils.LicenseStatus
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
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/**
 * The playback API as a host uses it: a player from the Koin module plays ranges of a clip that
 * ffmpeg makes. No surface is set, so no frame is drawn and no position is reported.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackApiTest {

    /**
     * The folder holds the clip that TestMedia.video writes, and JUnit deletes it after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val context = TestMedia.context()
    /**
     * A synchronized list, because the polling test thread reads it while callbacks add to it.
     */
    private val events = Collections.synchronizedList(mutableListOf<Any>())

    @Before
    fun start() {
        LicenseTestHelper.grant()
        startKoin {
            androidContext(context)
            modules(
                VeSdkKoinModule().module, VePlaybackSdkKoinModule().module,
                FenriroEffectPlayerKoinModule().module, TokenStorageKoinModule().module
            )
        }
    }

    @After
    fun stop() {
        stopKoin()
        LicenseTestHelper.reset()
    }

    private fun preparedPlayer(): VideoPlayer {
        val player = get<VideoPlayer>(VideoPlayer::class.java)
        // prepare reports failure by returning false, which the assertion turns into a test
        // failure.
        assertTrue(player.prepare(Size(160, 120)))
        // The callback is set before the ranges, so the range update and the LOADING state are
        // captured.
        player.setCallback(object : VideoPlayer.Callback {
            override fun onPlayStateChanged(state: PlayerState) { events.add(state) }
            override fun onRangeDurationsMsUpdated(durationsMs: List<LongRange>) { events.add(durationsMs) }
        })
        val clip = Uri.fromFile(TestMedia.video(tmp.root))
        // The pairs become ranges 0..1000 and 500..1500 of the same clip, which is the list
        // asserted in the first test.
        player.setVideoRanges(
            listOf(0L to 1000L, 500L to 1500L).map { (from, to) ->
                VideoRecordRange(durationMs = 2000, speed = 1f, sourceUri = clip, playFromMs = from, playToMs = to,
                    type = VideoSourceType.GALLERY, pipApplied = false)
            },
            0
        )
        return player
    }

    /** Runs the main looper (the licence answers there) until [done] holds or [ms] pass. */
    private fun idleUntil(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun playerPlaysPausesSeeksAndReportsItsState() {
        val player = preparedPlayer()
        idleUntil { events.size >= 2 }
        // The first two events must be LOADING followed by the two range durations, in that order.
        assertEquals(listOf(PlayerState.LOADING, listOf(0L..1000L, 500L..1500L)), events.take(2))

        player.play(false)
        idleUntil { player.isPlaying }
        assertTrue(player.isPlaying)
        player.pause()
        idleUntil { !player.isPlaying }
        assertFalse(player.isPlaying)

        // Clearing first ensures that the LOADING check below sees only what the seek causes.
        events.clear()
        player.setVolume(0.5f)
        player.seekTo(1200)
        idleUntil { PlayerState.LOADING in events }
        assertTrue(PlayerState.LOADING in events)

        player.release(true)
        // After release(true) the player no longer reports being prepared.
        assertFalse(player.isPrepared)
    }

    @Test
    fun expiredLicenceIgnoresRangesAndPlay() {
        // The static sessionLicenseState field is set to EXPIRED through reflection, so the player
        // sees an expired licence from the start.
        FenriroLicenseManager::class.java.getDeclaredField("sessionLicenseState")
            .apply { isAccessible = true }.set(null, LicenseStatus.EXPIRED)
        val player = preparedPlayer()
        player.play(false)
        // The condition never holds, so the loop idles the full 1000 ms to give any late event
        // time to arrive.
        idleUntil(1000) { false }

        // With the licence expired, not even LOADING or the range list is reported.
        assertEquals(emptyList<Any>(), events.toList())
        assertFalse(player.isPlaying)
        player.release(true)
    }
}
