/*
 * Runs CaptionsProcess end to end against CaptionsServer. Audio is taken from a generated clip and
 * uploaded, and transcription is then polled until statusFlow reports a result. The process is
 * built from a proxied EditorSessionHelper that answers only moviesStorage, a CaptionsProcessor
 * made of FFmpegAudioProcessor, FenriroCaptionsLoader and CaptionResultsParser, and short delays.
 * Work runs in a scope on Dispatchers.IO, which tearDown cancels before closing the server. Tests
 * block with runBlocking and give each wait 20 s. The last test calls the audio tools directly.
 */
package com.fenriro.sdk.veui.data.captions

import android.net.Uri
import android.os.Bundle
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.processing.FFmpeg
import com.fenriro.sdk.ve.processing.FFmpegAudioProcessor
import com.fenriro.sdk.veui.captions.CaptionsLanguage
import com.fenriro.sdk.veui.captions.CaptionsProcessStatus
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.stubs.captions.CaptionsServer
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The editor's captions pipeline (audio from the clip, upload, polling) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CaptionsProcessTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val server = CaptionsServer.start(0)
    /**
     * Launched work runs on IO threads while the test thread waits in runBlocking.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @Before
    fun setUp() = LicenseTestHelper.grant()

    @After
    fun tearDown() {
        // The scope is cancelled first, so no launched job is still calling the server when it
        // closes.
        scope.cancel()
        server.close()
        LicenseTestHelper.reset()
    }

    @Test
    fun anUnknownLocationIsUploadedAgainBeforeTranscribing() = runBlocking {
        val process = process()
        process.upload(scope, CaptionsLanguage.ENGLISH, listOf(clip(withSound = true)))
        // Upload runs in the scope; this loop waits until a location is recorded for English.
        withTimeout(20_000) { while (process.getLocation(CaptionsLanguage.ENGLISH) == null) delay(20) }
        // The server forgets the first upload, so its location is no longer known there.
        server.forget("1")

        // Transcribing now meets an unknown location, so the process uploads again before polling.
        process.transcribe(scope)
        val done = withTimeout(20_000) { process.statusFlow.first { it is CaptionsProcessStatus.Success } }

        // The second upload's location "2" has replaced the first.
        assertEquals("2", process.getLocation(CaptionsLanguage.ENGLISH))
        // 4.5 s of audio: five stand-in words, at most 32 characters a line; the last half-second
        // caption is under the 1 s minimum and joins the one before.
        assertEquals(
            listOf("stand-in-word-1 stand-in-word-2", "stand-in-word-3 stand-in-word-4 stand-in-word-5"),
            (done as CaptionsProcessStatus.Success).captions.map { it.text }
        )
    }

    @Test
    fun aClipWithoutSoundEndsAsNoSpeechWithoutUploading() = runBlocking {
        val process = process()
        process.upload(scope, CaptionsLanguage.ENGLISH, listOf(clip(withSound = false)))

        // Waits for the no-speech status, reached without any upload.
        withTimeout(20_000) { process.statusFlow.first { it == CaptionsProcessStatus.NoSpeechRecognized } }
        // Nothing was stored under the first location.
        assertNull(server.uploaded("1"))
    }

    @Test
    fun audioToolsAnswerOnceFfmpegHasFinished() {
        val audio = FFmpegAudioProcessor(FFmpeg(TestMedia.context()))
        // The range is passed as strings, the form the processor takes.
        val range = FFmpegAudioProcessor.Range("0", "1")
        val params = FFmpegAudioProcessor.Params()
        val silence = File(folder.root, "silence.m4a")

        // Each tool returns true on success and writes its output file.
        assertTrue(audio.createSilentAudio(silence, range, params))
        val length = silence.length()
        assertTrue(length > 0)
        val both = File(folder.root, "both.m4a")
        // Joining two copies must give a file longer than one copy.
        assertTrue(audio.combine(both, listOf(silence.path, silence.path), params))
        assertTrue(both.length() > length)
        // A clip without sound has no audio stream to extract
        assertFalse(audio.extract(File(folder.root, "none.m4a"), clip(withSound = false).sourceUri.path!!, range, params))
    }

    private fun process(): CaptionsProcess {
        val context = TestMedia.context()
        val service = CaptionsApiService(Interceptor { it.proceed(it.request()) }).apply {
            initialize(Bundle().apply {
                putString(CaptionsApiService.ARG_API_KEY, "key")
                putString(CaptionsApiService.ARG_CAPTIONS_UPLOAD_URL, server.uploadUrl())
                putString(CaptionsApiService.ARG_CAPTIONS_TRANSCRIBE_URL, server.transcribeUrl())
            })
        }
        val movies = folder.newFolder("movies")
        // A dynamic proxy can implement EditorSessionHelper because it is an interface. Only
        // getMoviesStorage, the getter of moviesStorage, is answered; every other call returns
        // null, which would throw on a method that returns a primitive.
        val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EditorSessionHelper::class.java)) { _, method, _ ->
            if (method.name == "getMoviesStorage") movies else null
        } as EditorSessionHelper
        val processor = CaptionsProcessor(context, FFmpegAudioProcessor(FFmpeg(context)), FenriroCaptionsLoader(service), CaptionResultsParser())
        // Delays of 10 keep progress updates and transcription retries quick.
        return CaptionsProcess(session, processor, progressIncrementDelay = 10, restartTranscribeDelay = 10)
    }

    private fun clip(withSound: Boolean): VideoRecordRange {
        val out = File(folder.root, "clip_$withSound.mp4")
        // When sound is wanted, it is a 4.5 s sine encoded as AAC and added as a second input.
        val sound = if (withSound) listOf("-f", "lavfi", "-i", "sine=duration=4.5", "-c:a", "aac") else emptyList()
        // The video is a 4.5 s test pattern, 160×120 at 10 fps in yuv420p; -y lets the file be
        // written again.
        val cmd = listOf(System.getProperty("fenriro.ffmpegPath", "ffmpeg"), "-v", "error", "-y",
            "-f", "lavfi", "-i", "testsrc=duration=4.5:size=160x120:rate=10") + sound + listOf("-pix_fmt", "yuv420p", out.path)
        // The output is read before waitFor so that a full pipe cannot stall the process; the log
        // goes into the failure message.
        val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val log = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { log }
        // The 4500 ms duration matches the generated clip.
        return VideoRecordRange(durationMs = 4500, speed = 1f, sourceUri = Uri.fromFile(out), type = VideoSourceType.CAMERA, pipApplied = false)
    }
}
