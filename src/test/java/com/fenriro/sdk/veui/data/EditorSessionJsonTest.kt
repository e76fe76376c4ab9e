/*
 * Builds a SerializedEditorEffects from colour params, music, object effects and timed effects,
 * then writes it to a file and reads it back. The music and timed effects go through
 * SessionJsonSerializerHelper first. Round-trip equality shows that every part survives. The
 * flattened timed effects are also checked for their timeline spans and for the mask URI.
 */
package com.fenriro.sdk.veui.data

import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.effects.RectParams
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.effects.ve.speed.RapidEffectDrawable
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableColorParams
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EditorSessionJsonTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Shared by both object effects.
     */
    private val coordinates = ObjectEffectCoordinatesParams(10f, 20f, 300f, 100f, 1.5f, 30f)

    @Before
    fun setUp() = LicenseTestHelper.grant()

    @After
    fun tearDown() = LicenseTestHelper.reset()

    @Test
    fun editorEffectsAreWrittenAndReadBack() {
        val session = folder.newFile("session.txt")
        val maskUri = Uri.parse("file:///effects/mask")
        val effects = Effects().apply {
            // The serialized span starts at 1000 ms and lasts 2500 − 1000 = 1500 ms, as asserted
            // below.
            visualStack.push(VisualTimedEffect(VideoEffectsHelper.createMaskEffect(maskUri), TimeBundle(0, 1000), 1000, TimeBundle(0, 2500), 2500))
            // Object effects are stored apart from the timed ones.
            visualStack.push(VisualTimedEffect(VideoEffectsHelper.createTextEffect(UUID.randomUUID(), bitmap(), RectParams())))
            // The same way, this span starts at 500 ms and lasts 900 − 500 = 400 ms.
            speedStack.push(SpeedTimedEffect(RapidEffectDrawable(), TimeBundle(0, 500), 500, TimeBundle(0, 900), 900))
        }
        val music = EditorMusicEffect(
            ParcelUuid(UUID.randomUUID()), Uri.parse("file:///music/track.wav"), 4000, 100, 200, 0.8f, 1,
            Uri.parse("file:///music/track.wav"), 4000, null, FadeEffect(300, 400), "Track", 9000, null, MusicEffectType.TRACK
        )
        val text = SerializableObjectEffectParams.Text(
            ParcelUuid(UUID.randomUUID()), coordinates, 0, 3000, 0, 11,
            Uri.parse("file:///session/text.png"),
            TextOnVideoAppearanceParams("Hello", 1, 2, 3, 0, true, "serif", false)
        )
        val sticker = SerializableObjectEffectParams.Sticker(
            ParcelUuid(UUID.randomUUID()), coordinates, 1000, 2000, 1, 12,
            Uri.parse("file:///session/sticker.gif"), "cat", false, "https://example.invalid/cat.gif"
        )
        // The unnamed 0.5f only has to pass through unchanged, which the round trip checks.
        val written = SessionJsonSerializer.SerializedEditorEffects(
            SerializableColorParams("warm"),
            0.5f,
            SessionJsonSerializerHelper.prepareMusicEffectsForSerialization(listOf(music)),
            listOf(text, sticker),
            SessionJsonSerializerHelper.prepareTimedEffectsForSerialization(effects)
        )

        // The lambda hands the finished value to the serializer.
        SessionJsonSerializer.serializeEditorEffects(session) { written }

        // Only the two timed effects appear, mask first and speed second, in push order; the text
        // effect pushed between them is left out.
        assertEquals(listOf(1000L to 1500L, 500L to 400L), written.visualEffects.map { it.startOnTimelineMs to it.effectDurationMs })
        // The mask URI is carried as its string in additionalInfo.
        assertEquals(maskUri.toString(), written.visualEffects.first().additionalInfo)
        // The file must read back equal, by equals, to what was written.
        assertEquals(written, SessionJsonSerializer.deserializeEditorEffects(session))
    }

    private fun bitmap() = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
}
