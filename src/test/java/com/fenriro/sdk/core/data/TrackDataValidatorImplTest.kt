/*
 * Checks how TrackDataValidatorImpl classifies a track Uri against a minimum duration in
 * milliseconds. Each track is a real file in a temporary folder holding a bare WAVE header. Its
 * duration is planted in Robolectric's metadata shadow under the file path, so a duration lookup
 * by that path sees the chosen value. The bytes vary only in the WAVE format code.
 */
package com.fenriro.sdk.core.data

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.fenriro.sdk.core.media.DurationExtractor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class TrackDataValidatorImplTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val validator = TrackDataValidatorImpl(DurationExtractor())

    private fun track(name: String, durationMs: Long?, audioFormat: Short = 1): Uri {
        val file = folder.newFile(name)
        file.writeBytes(wav(audioFormat))
        durationMs?.let {
            // Metadata is keyed by path, so this must be the same path the Uri is built from; a
            // null duration registers nothing.
            ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, it.toString())
        }
        return Uri.fromFile(file)
    }

    @Test
    fun goodTrackIsAcceptable() {
        assertEquals(TrackDataValidationResult.ACCEPTABLE, validator.validateByUri(track("song.wav", 5_000), 3_000))
        // 3_000 against a minimum of 3_000 passes while 2_999 fails below, so the minimum is
        // inclusive; a .mp3 name over WAVE bytes is also accepted.
        assertEquals(TrackDataValidationResult.ACCEPTABLE, validator.validateByUri(track("exact.mp3", 3_000), 3_000))
    }

    @Test
    fun missingFileIsBroken() {
        assertEquals(
            TrackDataValidationResult.BROKEN_FILE,
            validator.validateByUri(Uri.fromFile(File(folder.root, "missing.mp3")), 1_000)
        )
    }

    @Test
    fun networkUrlAndOtherSchemesAreRejected() {
        // A minimum of 0 leaves the scheme alone to decide: http gives NETWORK_URL and content
        // gives WRONG_PATH.
        assertEquals(TrackDataValidationResult.NETWORK_URL, validator.validateByUri(Uri.parse("http://127.0.0.1/a.mp3"), 0))
        assertEquals(TrackDataValidationResult.WRONG_PATH, validator.validateByUri(Uri.parse("content://media/1"), 0))
    }

    @Test
    fun shortTrackNonPcmWaveAndNonAudioAreRejected() {
        assertEquals(TrackDataValidationResult.MIN_DURATION, validator.validateByUri(track("short.mp3", 2_999), 3_000))
        // Format code 3 marks IEEE float samples in WAVE, so a non-PCM wave is refused even with a
        // long enough duration.
        assertEquals(
            TrackDataValidationResult.UNSUPPORTED_FORMAT,
            validator.validateByUri(track("float.wav", 5_000, audioFormat = 3), 3_000)
        )
        // A .txt file with the same bytes and a valid duration is refused by its type, even at
        // minimum 0.
        assertEquals(TrackDataValidationResult.UNSUPPORTED_FORMAT, validator.validateByUri(track("notes.txt", 5_000), 0))
    }

    /** A RIFF/WAVE header with a "fmt " chunk of the given format and no samples. */
    private fun wav(audioFormat: Short): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        // RIFF size 36 is the 44-byte total minus the 8 bytes of the RIFF tag and size field.
        put("RIFF".toByteArray()); putInt(36); put("WAVE".toByteArray())
        // After the chunk size 16 come the format code and then 1 channel.
        put("fmt ".toByteArray()); putInt(16); putShort(audioFormat); putShort(1)
        // 44_100 samples per second at 2 bytes per frame gives the byte rate 88_200; block align 2
        // and 16 bits per sample describe one mono 16-bit frame.
        putInt(44_100); putInt(88_200); putShort(2); putShort(16)
        // The data chunk is declared empty, so the file ends at 44 bytes.
        put("data".toByteArray()); putInt(0)
    }.array()
}
