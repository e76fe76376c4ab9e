/*
 * Drives ObjectEffectEditorFragment inside a TimelineHostActivity, once for a text effect and once
 * for a sticker, both on the same host. For each one, the test reports the player's range and
 * waits until the host has been asked to add an effect of that type. It then hands the fragment a
 * finished effect, as the host's editor would, and taps done. Finally it reads the session file
 * back and checks that both effects were saved and that every editor left the back stack.
 */
package com.fenriro.android.sdk.ve.timeline

import android.graphics.Bitmap
import com.fenriro.android.sdk.ve.timeline.`object`.ObjectEffectEditorFragment
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.StickerEffectCreationParams
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ObjectEffectEditorFragmentTest : TimelineTestKit() {

    @Test
    fun textAndStickerComeFromTheHostsEditorsAndDoneSavesThem() {
        startTimelineKoin(objectEditorModule())
        // One host serves both editors, so its opened list grows across them and the second wait
        // looks for two entries.
        val host = newHost()
        val ranges = VideoRangeList(listOf(clip()))

        // Without captions in the licence, the text editor opens the host's text screen at once.
        val text = open(ObjectEffectEditorFragment.newInstance(ranges, null, ObjectEffect.TextEffect::class, false), ObjectEffectEditorFragment.TAG, host)
        // reportRange goes through the callback the stub player last received, so it has to come
        // after open has created the fragment.
        reportRange(text.viewModel)
        await { host.opened.size == 1 }
        text.onTextEditorEffectAdded(
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), TextOnVideoAppearanceParams("Hello", 0, 0, 0, 0, false, "", false), 1f
        )
        text.click(R.id.playbackControllerDoneButton)

        val sticker = open(ObjectEffectEditorFragment.newInstance(ranges, null, ObjectEffect.StickerEffect::class, false), ObjectEffectEditorFragment.TAG, host)
        reportRange(sticker.viewModel)
        await { host.opened.size == 2 }
        sticker.onStickerEffectAdded(StickerEffectCreationParams(ByteBuffer.wrap(ByteArray(16)), 40, 40, "", "cat", "1"))
        sticker.click(R.id.playbackControllerDoneButton)

        assertEquals(listOf(ObjectEffect.TextEffect::class, ObjectEffect.StickerEffect::class), host.opened)
        val saved = SessionJsonSerializer.deserializeTypedEffects(sessionFile)
        assertEquals("Hello", saved.filterIsInstance<SerializableObjectEffectParams.Text>().single().appearanceParams.text)
        assertEquals("cat", saved.filterIsInstance<SerializableObjectEffectParams.Sticker>().single().title)
        // Zero entries means done popped each editor that open pushed.
        assertEquals(0, host.supportFragmentManager.backStackEntryCount)
    }
}
