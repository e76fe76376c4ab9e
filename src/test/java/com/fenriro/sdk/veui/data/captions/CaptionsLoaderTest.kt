package com.fenriro.sdk.veui.data.captions

import android.os.Bundle
import com.fenriro.sdk.test.LicenseTestHelper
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

    private val server = CaptionsServer.start(
        """{"text": "hi there", "segments": [{"startMs": 0, "endMs": 900, "text": "hi there"}]}""", 1
    )

    @Before
    fun setUp() = LicenseTestHelper.grant()

    @After
    fun tearDown() {
        server.close()
        LicenseTestHelper.reset()
    }

    @Test
    fun uploadedAudioIsTranscribedOnceTheServiceHasIt() = runBlocking {
        val service = CaptionsApiService(Interceptor { it.proceed(it.request()) }).apply {
            initialize(Bundle().apply {
                putString(CaptionsApiService.ARG_API_KEY, "key")
                putString(CaptionsApiService.ARG_CAPTIONS_UPLOAD_URL, server.uploadUrl())
                putString(CaptionsApiService.ARG_CAPTIONS_TRANSCRIBE_URL, server.transcribeUrl())
            })
        }
        val loader = FenriroCaptionsLoader(service)
        val audio = folder.newFile("caption_1.m4a").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        val location = loader.upload(audio, CaptionsLanguage.ENGLISH, "key")!!

        assertArrayEquals(byteArrayOf(1, 2, 3), server.uploaded(location))
        assertEquals(LoadCaptionsResult.NoContent, loader.transcribe(location))
        assertEquals(
            LoadCaptionsResult.Success(CaptionsApiResponse("hi there", listOf(Segment(0, 900, "hi there")))),
            loader.transcribe(location)
        )
    }
}
