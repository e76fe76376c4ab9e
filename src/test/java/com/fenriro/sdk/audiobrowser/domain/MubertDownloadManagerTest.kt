/*
 * Tests MubertDownloadManager against a MubertServer that serves one file. setUp grants the
 * licence, starts the server, stores its URL under MubertApiService.BASE_URL_SETTING and builds
 * the manager with a pass-through interceptor and a proxy DraftManager whose audio folder is a
 * temporary directory. One test checks that the file lands in that folder under the given name
 * with ".mp3" added. The other makes the server answer 500 and checks the mapped failure and that
 * no file was left behind.
 */
package com.fenriro.sdk.audiobrowser.domain

import android.net.Uri
import com.fenriro.sdk.audiobrowser.data.MubertApiExceptionParser
import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.mubert.MubertApiService
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.MediaSessionStorageProvider
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.stubs.mubert.MubertServer
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MubertDownloadManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: MubertServer
    private lateinit var audioDir: File
    private lateinit var manager: MubertDownloadManager

    @Before
    fun setUp() {
        LicenseTestHelper.grant("""{"client_id": "t", "veSdk": {"supportsAudioBrowser": true}}""")
        // The served folder holds one file whose text the success test reads back.
        val served = folder.newFolder("served").apply { File(this, "track.mp3").writeText("ID3 track") }
        audioDir = folder.newFolder("audio")
        server = MubertServer.start(served)
        // Set before the MubertApiService below is built and used.
        System.setProperty(MubertApiService.BASE_URL_SETTING, server.baseUrl())
        manager = MubertDownloadManager(
            MubertApiService(Interceptor { it.proceed(it.request()) }),
            draftManagerWithAudioDir(audioDir),
            MubertApiExceptionParser()
        )
    }

    @After
    fun tearDown() {
        // The server is closed first; the licence reset then clears the state that
        // LicenseTestHelper.grant set.
        server.close()
        LicenseTestHelper.reset()
    }

    @Test
    fun downloadsTheTrackIntoTheAudioFolder() = runBlocking {
        // The URL is formed by appending the file name to baseUrl(), so the base URL must end with
        // a slash.
        val result = manager.download(Uri.parse(server.baseUrl() + "track.mp3"), "chill_track")
        // The result is a Uri whose path is the local file.
        val file = File((result as Result.Data).data.path!!)
        // "chill_track" becomes chill_track.mp3 directly inside audioDir.
        assertEquals(File(audioDir, "chill_track.mp3"), file)
        assertEquals("ID3 track", file.readText())
    }

    @Test
    fun aRefusingServerGivesTheMappedFailureAndNoFile() = runBlocking {
        // Every request after this call gets HTTP 500.
        server.answerAllWith(500)
        val result = manager.download(Uri.parse(server.baseUrl() + "track.mp3"), "chill_track")
        // Compared with a fresh instance, so the test relies on TrackLoadingException values being
        // equal by value.
        assertEquals(TrackLoadingException.ServerError(), (result as Result.Failure).exception)
        // A failed download must not leave a file behind, not even an empty one.
        assertFalse(File(audioDir, "chill_track.mp3").exists())
    }

    /**
     * Any method other than getStorageProvider and getAudioDir throws
     * UnsupportedOperationException with its name.
     */
    private fun draftManagerWithAudioDir(dir: File): DraftManager {
        val storage = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MediaSessionStorageProvider::class.java)) { _, method, _ ->
            if (method.name == "getAudioDir") dir else throw UnsupportedOperationException(method.name)
        } as MediaSessionStorageProvider
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DraftManager::class.java)) { _, method, _ ->
            if (method.name == "getStorageProvider") storage else throw UnsupportedOperationException(method.name)
        } as DraftManager
    }
}
