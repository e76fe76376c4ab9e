/*
 * Checks EffectConfigParser reading config.json from an effect folder given as a Uri of its plain
 * path. The text area comes from the first entry of userTextAreas, and the duration from
 * recordDuration in seconds, returned in milliseconds. Without a config, or without those keys, it
 * gives null and 0.
 */
package com.fenriro.sdk.core

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EffectConfigParserTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val parser = EffectConfigParser()

    @Test
    fun readsTextAreaAndDurationOfEffectFolder() {
        val effect = folder.newFolder("effect")
        effect.resolve("config.json").writeText(
            """{"userTextAreas": [{"area": "top"}, {"area": "bottom"}], "recordDuration": 15}"""
        )
        val uri = Uri.parse(effect.path)
        assertEquals("top", parser.getEffectTextArea(uri))
        // 15 s in the config is returned as 15 000 ms.
        assertEquals(15_000L, parser.getEffectDuration(uri))
    }

    @Test
    fun missingOrIncompleteConfigGivesNothing() {
        val noConfig = Uri.parse(folder.newFolder("none").path)
        assertNull(parser.getEffectTextArea(noConfig))
        assertEquals(0L, parser.getEffectDuration(noConfig))

        val empty = folder.newFolder("empty")
        empty.resolve("config.json").writeText("""{"userTextAreas": []}""")
        assertNull(parser.getEffectTextArea(Uri.parse(empty.path)))
        assertEquals(0L, parser.getEffectDuration(Uri.parse(empty.path)))
    }
}
