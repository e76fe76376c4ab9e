/*
 * Checks that a licence with supportsAudioBrowser set to false, and no supportMusicLibrary flag,
 * shuts out both music pickers. Koin and the host fragment are set up as usual. Each provider's
 * request must still be a RequestUi, but handling its intent only shows a toast and adds no
 * fragment. Showing AudioBrowserBottomSheet directly must fail with an IllegalAccessException
 * somewhere in the cause chain.
 */
package com.fenriro.sdk.audiobrowser.domain

import android.content.Intent
import com.fenriro.sdk.audiobrowser.AudioBrowserTestSupport
import com.fenriro.sdk.audiobrowser.ui.AudioBrowserArgs
import com.fenriro.sdk.audiobrowser.ui.AudioBrowserBottomSheet
import com.fenriro.sdk.core.domain.ProvideTrackContract
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class MusicProvidersLicenceTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        // Granted before Koin starts, so everything resolved afterwards sees the restricted
        // licence.
        LicenseTestHelper.grant("""{"client_id": "t", "veSdk": {"supportsAudioBrowser": false}}""")
        AudioBrowserTestSupport.startKoinWithNetwork(folder.newFolder("audio"))
    }

    @After
    fun tearDown() {
        stopKoin()
        LicenseTestHelper.reset()
    }

    @Test
    fun withoutTheirLicenceBothPickersRefuse() {
        val host = AudioBrowserTestSupport.startHost()
        listOf(AudioBrowserMusicProvider(), MusicLibraryProvider()).forEach { provider ->
            val request = provider.requestContent(host.requireContext(), ProvideTrackContract.createBundle())
            provider.handleResult(WeakReference(host), (request as ContentFeatureProvider.Result.RequestUi).intent) {}
            assertEquals("The music picker is not available in your plan", ShadowToast.getTextOfLatestToast())
            // A refused picker must not add the sheet or any other child fragment.
            assertTrue(host.childFragmentManager.fragments.isEmpty())
        }

        // Any exception type is caught, because the licence failure may arrive wrapped in another
        // exception.
        val refused = assertThrows(Exception::class.java) {
            AudioBrowserBottomSheet.newInstance(AudioBrowserArgs(minTrackDurationMs = 0)).showNow(host.childFragmentManager, "sheet")
        }
        // Walks the cause chain until a null cause and passes if any link is an
        // IllegalAccessException.
        assertTrue(generateSequence<Throwable>(refused) { it.cause }.any { it is IllegalAccessException })
    }
}
