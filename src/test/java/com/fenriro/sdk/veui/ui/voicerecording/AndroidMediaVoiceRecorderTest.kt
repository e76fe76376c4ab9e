/*
 * Checks that the voice recorder captures microphone audio into a WAV file inside the draft's
 * session folder and stops cleanly. Robolectric's ShadowAudioRecord gets a source that fills every
 * read with the byte 7. DraftManager and MediaSessionStorageProvider are faked with
 * java.lang.reflect.Proxy, so only the calls the recorder needs return anything. The test prepares
 * with an error listener, starts, polls until enough bytes arrive, then stops. It then checks the
 * state, the bytes, the file's place and name, and that no error was reported, before releasing.
 */
package com.fenriro.sdk.veui.ui.voicerecording

import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.MediaSessionStorageProvider
import com.fenriro.sdk.core.media.MediaFileNameHelper
import com.fenriro.sdk.veui.data.VoiceRecorderErrorListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AndroidMediaVoiceRecorderTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The fake audio source is static, so it is cleared after each test to keep it out of other
     * tests that use ShadowAudioRecord.
     */
    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun recordsTheMicrophoneIntoTheSessionFolderUntilStopped() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Fills exactly the requested span and returns sizeInBytes as a full read, so every
            // recorded byte should be 7, which the check after stopping relies on.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                audioData.fill(7, offsetInBytes, offsetInBytes + sizeInBytes)
                return sizeInBytes
            }
        })
        val session = folder.newFolder("session")
        // Every method other than getSessionDir answers null, so the recorder must get by on the
        // session folder alone; a method with a primitive return type would throw on that null.
        val storage = proxy<MediaSessionStorageProvider> { name -> if (name == "getSessionDir") session else null }
        // startsWith matches any getStorageProvider overload, whatever its arguments.
        val drafts = proxy<DraftManager> { name -> if (name.startsWith("getStorageProvider")) storage else null }
        val errors = mutableListOf<Throwable>()
        val recorder = AndroidMediaVoiceRecorder(MediaFileNameHelper(), drafts)

        recorder.prepare(object : VoiceRecorderErrorListener { override fun onError(e: Throwable) { errors += e } })
        recorder.startRecording(10_000) {}
        // Polls at most 2000 times at 10 ms each, about 20 s, and stops sleeping as soon as 4096
        // bytes have been recorded.
        repeat(2000) { if (recorder.recordedBytesArray.size < 4096) Thread.sleep(10) }
        assertTrue(recorder.isRecordingInProgress)
        recorder.stopRecording()

        assertFalse(recorder.isRecordingInProgress)
        assertTrue(recorder.recordedBytesArray.size >= 4096)
        assertTrue(recorder.recordedBytesArray.all { it == 7.toByte() })
        // The trailing "/" makes the check reject a sibling folder whose name merely starts with
        // "session".
        assertTrue(recorder.recordingFile.path.startsWith(session.path + "/"))
        assertTrue(recorder.recordingFile.name.endsWith(".wav"))
        assertEquals(listOf<Throwable>(), errors)
        recorder.release()
    }

    /**
     * Every call on the proxy is answered by the lambda from the method name alone, ignoring the
     * arguments; the reified T supplies the interface to implement.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T
}
