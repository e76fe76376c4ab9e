/*
 * Runs DeviceTrackLoader against Robolectric's MediaStore. The test inserts two audio rows, one
 * with an artist and one without, loads with the filter "night", and checks the single track that
 * comes back. The DraftManager it passes is a pair of proxies that answer only getStorageProvider
 * and getAudioDir, backed by a fresh temporary folder.
 */
package com.fenriro.sdk.audiobrowser.data

import android.content.ContentValues
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.TrackSource
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.MediaSessionStorageProvider
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.test.LicenseTestHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class DeviceTrackLoaderTest {

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() = LicenseTestHelper.reset()

    @Test
    fun theDevicesMusicListsAndFiltersByTitle() = runBlocking {
        // Grants only supportsAudioBrowser; tearDown resets the licence after every test.
        LicenseTestHelper.grant("""{"client_id": "t", "veSdk": {"supportsAudioBrowser": true}}""")
        val context = RuntimeEnvironment.getApplication()
        listOf(
            arrayOf<Any?>("Morning walk", 61_000L, "Ann"),
            arrayOf<Any?>("Night drive", 95_000L, null)
        ).forEach { (name, duration, artist) ->
            context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, name as String)
                put(MediaStore.Audio.Media.DURATION, duration as Long)
                // The cast to String? lets the null artist be stored as null.
                put(MediaStore.Audio.Media.ARTIST, artist as String?)
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
                put(MediaStore.Audio.Media.IS_MUSIC, 1)
            })
        }
        val loader = DeviceTrackLoader(context, draftManagerWithAudioDir(), DurationExtractor())

        // "night" matches "Night drive" only if the filter ignores case, and it must exclude
        // "Morning walk".
        val tracks = (loader.loadTracks(filter = "night") as Result.Data<List<DurationTrackData>>).data

        val track = tracks.single()
        // The expected title carries ".mp3", although the inserted DISPLAY_NAME did not.
        assertEquals("Night drive.mp3", track.title)
        assertEquals("file", track.uri.scheme)
        assertEquals(95_000L, track.durationMs)
        // A row stored without an artist must come back with a null artist.
        assertEquals(null, track.artist)
        assertEquals(TrackSource.LOCAL, track.source)
    }

    private fun draftManagerWithAudioDir(): DraftManager {
        // Throws if a folder named "audio" already exists in this test's temporary folder.
        val dir = folder.newFolder("audio")
        val storage = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MediaSessionStorageProvider::class.java)) { _, m, _ ->
            if (m.name == "getAudioDir") dir else throw UnsupportedOperationException(m.name)
        } as MediaSessionStorageProvider
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DraftManager::class.java)) { _, m, _ ->
            if (m.name == "getStorageProvider") storage else throw UnsupportedOperationException(m.name)
        } as DraftManager
    }
}
