/*
 * Runs MubertTrackLoader against MubertServer serving the shared catalogue. The loader is built by
 * hand, not through Koin, with a pass-through interceptor and one MubertApiExceptionParser shared
 * by its mappers. The first test walks from the top level to a group and pages its tracks by
 * offset. The second switches the server's answer before each loadCategories call and checks how
 * API error codes and HTTP statuses map to TrackLoadingException values.
 */
package com.fenriro.sdk.audiobrowser.mubert

import com.fenriro.sdk.audiobrowser.AudioBrowserTestSupport
import com.fenriro.sdk.audiobrowser.data.MubertApiConfig
import com.fenriro.sdk.audiobrowser.data.MubertApiExceptionParser
import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.GetPlayMusicMapper
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.domain.TrackStatusResultMapper
import com.fenriro.sdk.test.LicenseTestHelper
import kotlinx.coroutines.runBlocking
import com.fenriro.stubs.mubert.MubertServer
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MubertTrackLoaderTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: MubertServer
    private lateinit var loader: MubertTrackLoader

    @Before
    fun setUp() {
        LicenseTestHelper.grant(AudioBrowserTestSupport.LICENSE)
        // startServer also stores the server URL under MubertApiService.BASE_URL_SETTING before
        // the service below is built.
        server = AudioBrowserTestSupport.startServer(folder.newFolder("served"))
        val context = RuntimeEnvironment.getApplication()
        val parser = MubertApiExceptionParser()
        loader = MubertTrackLoader(
            context, MubertApiConfig(), MubertApiService(Interceptor { it.proceed(it.request()) }),
            GetPlayMusicMapper(parser, context), TrackStatusResultMapper(parser), TrackStatusResultMapper(parser), parser
        )
    }

    @After
    fun tearDown() {
        server.close()
        LicenseTestHelper.reset()
    }

    @Test
    fun groupsGenerateTracksThatPageOnByOffset() = runBlocking {
        // The top level's first entry is Calm, and Calm's first child is Ambient.
        val calm = categories(null).first()
        val ambient = categories(calm).first()
        // TRACKS marks a category whose content is tracks rather than further groups.
        assertEquals(TrackCategory.Type.TRACKS, ambient.type)
        // Asking Ambient for its parent of type GROUPS must give back the Calm instance loaded
        // above.
        assertEquals(calm, ambient.getParentByType(TrackCategory.Type.GROUPS))

        // The expected titles number tracks from 1, so offset 2 starts at "Ambient 3".
        val page = (loader.loadTracks(ambient, offset = 2) as Result.Data<List<DurationTrackData>>).data

        assertEquals(listOf("Ambient 3", "Ambient 4"), page.map { it.title })
        // This page's two tracks point at a.mp3 and b.mp3 on the server.
        assertEquals(listOf("a.mp3", "b.mp3"), page.map { it.uri.lastPathSegment })
        // The track length must come back as 30 seconds.
        assertEquals(30_000L, page.first().durationMs)
    }

    @Test
    fun serverErrorCodesMapToTheirFailures() = runBlocking {
        // Codes 106 and 300 to 303 each map to their own licence failure; any other code, such as
        // 999, is Unknown.
        mapOf(106 to TrackLoadingException.ApiLicenseWrongKey(), 300 to TrackLoadingException.ApiLicenseNotActive(),
            301 to TrackLoadingException.ApiLicenseExpired(), 302 to TrackLoadingException.ApiLicenseNoAccess(),
            303 to TrackLoadingException.ApiLicenseWrongApi(), 999 to TrackLoadingException.Unknown()
        ).forEach { (code, expected) ->
            server.answerApiError(code, "refused")
            assertEquals(expected, (loader.loadCategories() as Result.Failure).exception)
        }
        // Plain HTTP statuses map to a client error for 404 and a server error for 503.
        mapOf(404 to TrackLoadingException.ClientError(), 503 to TrackLoadingException.ServerError()).forEach { (status, expected) ->
            server.answerAllWith(status)
            assertEquals(expected, (loader.loadCategories() as Result.Failure).exception)
        }
    }

    /**
     * Throws ClassCastException if the load fails.
     */
    private suspend fun categories(parent: TrackCategory?) =
        (loader.loadCategories(parent) as Result.Data<List<TrackCategory>>).data
}
