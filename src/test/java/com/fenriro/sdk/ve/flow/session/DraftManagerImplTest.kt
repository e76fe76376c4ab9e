/*
 * Tests DraftManagerImpl against a temporary folder. A fresh manager holds one draft, and adding
 * or deleting drafts updates allDrafts and current. A second manager built on the same root reads
 * the stored list back. The camera and editor session arguments are lazies that throw when read,
 * so these paths must work without ever touching either session.
 */
package com.fenriro.sdk.ve.flow.session

import android.content.Context
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.core.data.UriHelper
import com.fenriro.sdk.ve.processing.FFmpeg
import com.fenriro.sdk.ve.processing.GifMaker
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DraftManagerImplTest {

    private val context: Context = TestMedia.context()
    /**
     * JUnit makes a new test class instance for each test, so each test gets its own empty draft
     * root.
     */
    private val root: File = Files.createTempDirectory("drafts").toFile()

    private fun manager() = DraftManagerImpl(
        root,
        UriHelper(context),
        lazy { error("no camera session in this test") },
        lazy { error("no editor session in this test") },
        GifMaker(FFmpeg(context)),
        context,
        CaptionsPreference(context)
    )

    @Test
    fun draftsAreStoredDeletedAndReadBackByANewManager() {
        val first = manager()
        assertEquals(1, first.allDrafts.value.size)
        Thread.sleep(2) // a draft's folder is named by its creation time
        val added = first.addNewDraft()
        assertEquals(2, first.allDrafts.value.size)

        // Deleting the current draft makes the remaining one current, and the list is stored.
        val oldCurrent = first.current.value
        // The folder is created so that the check below proves delete removes it from disk.
        oldCurrent.dir.mkdirs()
        first.delete(oldCurrent)
        assertTrue(first.current.value.sameAs(added))
        assertFalse(oldCurrent.dir.exists())

        val second = manager()
        assertEquals(1, second.allDrafts.value.size)
        assertTrue(second.current.value.sameAs(added))
        assertEquals(added.creationTimestampMs, second.current.value.creationTimestampMs)
    }

    @Test
    fun deletingTheLastDraftLeavesANewEmptyOne() {
        val drafts = manager()
        val only = drafts.current.value
        // Sleeps so the replacement draft that delete creates gets a later creation time than the
        // one removed.
        Thread.sleep(2)
        drafts.delete(only)
        assertEquals(1, drafts.allDrafts.value.size)
        assertFalse(drafts.current.value.sameAs(only))
    }
}
