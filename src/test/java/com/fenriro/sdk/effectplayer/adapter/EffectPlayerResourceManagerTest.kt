/*
 * Checks how EffectPlayerResourceManager unpacks bundled assets into a temporary folder. The first
 * init() extracts the files and leaves no archive behind. A second init() keeps edited files as
 * they are while the stored checksum matches, and writing a different zip_checksum makes the next
 * init() unpack again, overwriting the edit.
 */
package com.fenriro.sdk.effectplayer.adapter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EffectPlayerResourceManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun resourcesAreUnpackedOnceAndAgainWhenChecksumChanges() {
        val manager = EffectPlayerResourceManager(RuntimeEnvironment.getApplication().assets, folder.root)
        manager.init()
        val unpacked = manager.effectResourcesDir.resolve("android_nn/README.txt")
        assertTrue(unpacked.isFile)
        assertEquals(manager.nnDirPath, unpacked.parent)
        assertTrue(!manager.effectResourcesDir.resolve("bnb-resources.zip").exists())

        // The edit survives the next init(), which shows nothing is extracted again while the
        // checksum still matches.
        unpacked.writeText("changed")
        manager.init()
        assertEquals("changed", unpacked.readText())

        manager.effectResourcesDir.resolve("zip_checksum").writeText("old")
        manager.init()
        assertTrue(unpacked.readText() != "changed")
    }
}
