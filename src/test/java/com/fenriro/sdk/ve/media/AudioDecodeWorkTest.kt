/*
 * Decodes the sound of a file that is reached only through a content URI. ffmpeg writes one second
 * of sine tone, a MediaStore row points at that file, and AudioDecodeWork reads the sound back in
 * REDUCED mode.
 */
package com.fenriro.sdk.ve.media

import android.content.ContentValues
import android.provider.MediaStore
import com.fenriro.sdk.gallery.TestMediaStore
import com.fenriro.sdk.ve.TestMedia
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The sound of a clip that the gallery or a picker hands over as a MediaStore address. */
@RunWith(RobolectricTestRunner::class)
class AudioDecodeWorkTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun aMediaStoreAddressIsDecodedFromItsFile() {
        val song = File(tmp.root, "song.m4a")
        // The ffmpeg path comes from the fenriro.ffmpegPath property, or else ffmpeg on the PATH;
        // a non-zero exit stops the test.
        val process = ProcessBuilder(System.getProperty("fenriro.ffmpegPath", "ffmpeg"), "-v", "error", "-f", "lavfi", "-i", "sine=duration=1", song.path).start()
        check(process.waitFor() == 0)
        // Registers TestMediaStore under the media authority, which MediaStore URIs use, so the
        // insert below goes to it.
        Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
        val context = TestMedia.context()
        val uri = context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DATA, song.path) })!!

        // A null result fails the test; the allowed spread of 400 is 5% of the expected 8000
        // samples.
        val data = AudioDecodeWork.decode(context, uri, AudioDecodeWork.Mode.REDUCED)!!

        // One second, mono at 8 kHz
        assertEquals(8000.0, data.shortsArray.size.toDouble(), 400.0)
    }
}
