/*
 * Runs FenriroCaptionsLoader through CaptionsApiService against CaptionsServer. A video without
 * sound is uploaded and the server keeps its exact bytes. Transcription then answers NoContent on
 * the first call and an empty Success on the next. The parser turns that empty response into no
 * captions.
 */
package com.fenriro.sdk.veui.data.captions

import android.os.Bundle
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.veui.captions.CaptionsLanguage
import com.fenriro.stubs.captions.CaptionsServer
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptionsLoaderTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val server = CaptionsServer.start(1)

    @Before
    fun setUp() = LicenseTestHelper.grant()

    @After
    fun tearDown() {
        server.close()
        LicenseTestHelper.reset()
    }

    @Test
    fun anUploadWithoutSoundIsTranscribedOnceReadyAsNoSpeech() = runBlocking {
        // The interceptor passes every request on unchanged.
        val service = CaptionsApiService(Interceptor { it.proceed(it.request()) }).apply {
            initialize(Bundle().apply {
                putString(CaptionsApiService.ARG_API_KEY, "key")
                putString(CaptionsApiService.ARG_CAPTIONS_UPLOAD_URL, server.uploadUrl())
                putString(CaptionsApiService.ARG_CAPTIONS_TRANSCRIBE_URL, server.transcribeUrl())
            })
        }
        val loader = FenriroCaptionsLoader(service)
        val silent = TestMedia.video(folder.root)

        // Upload returns the server's location for the file; a null location fails the test.
        val location = loader.upload(silent, CaptionsLanguage.ENGLISH, "key")!!

        assertArrayEquals(silent.readBytes(), server.uploaded(location))
        // The order matters: the first poll is not ready yet, and the second one succeeds.
        assertEquals(LoadCaptionsResult.NoContent, loader.transcribe(location))
        val answer = loader.transcribe(location) as LoadCaptionsResult.Success
        assertEquals(CaptionsApiResponse("", emptyList()), answer.response)
        // No captions: the process reports an empty result as no speech recognised.
        assertEquals(
            emptyList<CaptionResultsParser.Result>(),
            CaptionResultsParser().parse(answer.response, CaptionResultsParser.Params(3000, 1000, 32))
        )
    }
}
