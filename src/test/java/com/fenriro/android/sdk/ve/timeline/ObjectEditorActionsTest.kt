/*
 * Checks which timeline actions ObjectEditorActionProvider offers for each effect type under
 * different licence grants. actions builds an EditorConfig with text on video and a chosen
 * stickers key, and maps the provided actions to their classes so lists can be compared in order.
 * New captions needs both the licence's supportClosedCaptions and enableCaptions; the sticker add
 * action needs a non-empty stickers key. The licence is reset after each test.
 */
package com.fenriro.android.sdk.ve.timeline

import com.fenriro.android.sdk.ve.timeline.`object`.data.ActionProviderParams
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorConfig
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEffectTimelineEditorAction
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObjectEditorActionsTest {

    @After
    fun tearDown() = LicenseTestHelper.reset()

    /**
     * The same config feeds both the provider and its StickerKeyProvider, so stickerKey controls
     * the sticker action.
     */
    private fun actions(type: Class<out ObjectEffect>, stickerKey: String = "key", captions: Boolean = true) =
        EditorConfig(supportsTextOnVideo = true, stickersApiKey = stickerKey).let { config ->
            ObjectEditorActionProvider(config, ObjectEditorConfig(), StickerKeyProvider(config))
                .provide(type, ActionProviderParams(enableCaptions = captions))
                .map { it::class }
        }

    @Test
    fun newCaptionsOnlyWithTheLicencesCaptions() {
        LicenseTestHelper.grant("""{"client_id": "test", "veSdk": {"supportClosedCaptions": true}, "features": []}""")
        // With captions licensed and enabled, the text actions come in this order.
        assertEquals(
            listOf(ObjectEffectTimelineEditorAction.AddText::class, ObjectEffectTimelineEditorAction.NewCaptions::class,
                ObjectEffectTimelineEditorAction.Edit::class, ObjectEffectTimelineEditorAction.Delete::class),
            actions(ObjectEffect.TextEffect::class.java)
        )
        // A clip that can't be transcribed gets no captions action.
        assertEquals(3, actions(ObjectEffect.TextEffect::class.java, captions = false).size)

        // Granting again replaces the licence, so captions are now unlicensed and NewCaptions is
        // gone.
        LicenseTestHelper.grant("""{"client_id": "test", "veSdk": {"supportClosedCaptions": false}, "features": []}""")
        assertEquals(3, actions(ObjectEffect.TextEffect::class.java).size)
    }

    @Test
    fun stickerActionNeedsAStickerKey() {
        LicenseTestHelper.grant()
        assertEquals(
            listOf(ObjectEffectTimelineEditorAction.AddSticker::class, ObjectEffectTimelineEditorAction.Delete::class),
            actions(ObjectEffect.StickerEffect::class.java)
        )
        // An empty stickers key leaves only Delete.
        assertEquals(listOf(ObjectEffectTimelineEditorAction.Delete::class), actions(ObjectEffect.StickerEffect::class.java, stickerKey = ""))
    }
}
