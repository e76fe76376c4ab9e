/*
 * Checks that VideoStorageProvider lays out its folders inside a draft's directory, and that
 * Draft.sameAs identifies a draft by its folder. The provider is built straight from the draft's
 * dir and read through the MediaSessionStorageProvider interface.
 */
package com.fenriro.sdk.core.data

import android.net.Uri
import com.fenriro.sdk.core.Rotation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoStorageProviderTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun draftFolderHoldsRecordingsAudioAndSlideshowApart() {
        val draft = Draft(1, 1_000L, Draft.Preview.EMPTY, folder.newFolder("1000"), 0L, null)
        val storage: MediaSessionStorageProvider =
            VideoStorageProvider(UriHelper(RuntimeEnvironment.getApplication()), draft.dir)

        val dirs = listOf(storage.cameraDir, storage.slideshowDir, storage.audioDir, storage.sessionDir)
        // Every folder must already exist and lie under the draft dir.
        assertTrue(dirs.all { it.isDirectory && it.startsWith(draft.dir) })
        // Equal sizes mean no two of the four folders share a path.
        assertEquals(dirs.size, dirs.toSet().size)
        assertEquals(draft.dir, storage.rootStorageDir)
        // The movies folder is made by the session params code; until then it stays absent.
        assertTrue(storage.moviesDir.startsWith(storage.sessionDir))
        assertFalse(storage.moviesDir.exists())
    }

    @Test
    fun draftKeepsItsIdentityAcrossUpdates() {
        val draft = Draft(1, 1_000L, Draft.Preview.EMPTY, folder.newFolder("d"), 0L, null)
        val updated = draft.copy(index = 2, preview = Draft.Preview(Uri.parse("file:///c.gif"), Rotation.ROTATION_90), parent = draft)
        // Index, preview and parent differ after the copy, yet sameAs still holds; a different dir
        // breaks it below.
        assertTrue(updated.sameAs(draft))
        assertFalse(draft.sameAs(draft.copy(dir = folder.newFolder("other"))))
    }
}
