/*
 * Checks MusicEffect's volume curve on a track placed at 1000 ms for 4000 ms at volume 0.8. The
 * timeline range runs from the start to start plus duration. A FadeEffect of 1000 ms in and 2000
 * ms out scales the volume linearly near both ends, and outside the range the volume is 0.
 */
package com.fenriro.sdk.ve.effects.music

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MusicEffectTest {

    private fun music(fade: FadeEffect) = object : MusicEffect {
        override val uuid = ParcelUuid(UUID.randomUUID())
        override val sourceUri: Uri = Uri.parse("file:///track.m4a")
        override val playUri = sourceUri
        override val startOnSourceMs = 0L
        override val startOnTimelineMs = 1000L
        override val effectDurationMs = 4000L
        override val normalSpeedEffectDurationMs = 4000L
        override val volume = 0.8f
        override val fadeEffect = fade
        override val equalizerEffect: EqualizerEffect? = null
    }

    @Test
    fun volumeFadesInAndOutAtTheEffectsEnds() {
        val effect = music(FadeEffect(1000, 2000))
        // 1000 + 4000 gives the closed range 1000..5000.
        assertEquals(1000L..5000L, effect.getAsTimelineRange())
        assertEquals(0f, effect.obtainVolume(1000), 1e-6f)
        // 1500 is halfway through the fade-in of 1000..2000, so 0.8 × 0.5 = 0.4.
        assertEquals(0.4f, effect.obtainVolume(1500), 1e-6f)
        assertEquals(0.8f, effect.obtainVolume(2500), 1e-6f)
        // The fade-out spans 3000..5000. At 4500 a quarter of it is left, so 0.8 × 0.25 = 0.2. At
        // 6000, past the end, the volume is 0.
        assertEquals(0.2f, effect.obtainVolume(4500), 1e-6f)
        assertEquals(0f, effect.obtainVolume(6000), 1e-6f)
        // FadeEffect.EMPTY gives the full 0.8 even at 0, before the track's start.
        assertEquals(0.8f, music(FadeEffect.EMPTY).obtainVolume(0), 1e-6f)
    }
}
