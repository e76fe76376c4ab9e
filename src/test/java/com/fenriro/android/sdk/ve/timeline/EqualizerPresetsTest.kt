/*
 * Checks how equalizer presets follow the licence. VideoEffectsHelper takes the presets from the
 * granted licence's ppEffects list, and EqualizerEffectsHandler turns them into rows with a
 * checked flag and a status. In the first test, posting a preset marks it checked, and
 * onStartApplyingEffect marks a row as Loading. In the second, MusicEditorActionProvider offers no
 * Effects action when the licence grants no presets. The licence is reset after each test so one
 * grant does not carry over into the next.
 */
package com.fenriro.android.sdk.ve.timeline

import android.content.Context
import com.fenriro.android.sdk.ve.timeline.music.data.EqualizerEffectsHandler
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEffectTimelineEditorAction
import com.fenriro.android.sdk.ve.timeline.music.domain.EqualizerEffectStatus
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EqualizerPresetsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = LicenseTestHelper.reset()

    @Test
    fun presetsAreTheLicencesAndFollowSelectionAndApplying() {
        // The licence grants two effect ids, and the helper below turns them into two presets.
        LicenseTestHelper.grant("""{"client_id": "test", "veSdk": {"ppEffects": [301, 303]}, "features": []}""")
        val presets = VideoEffectsHelper.takeAvailableEqualizerEffects(context)
        // The handler is built on the same preset list that the later calls index into.
        val handler = EqualizerEffectsHandler(presets, context, R.drawable.ic_default)

        // Posting the second preset checks only that preset, as the next assertions show.
        handler.postEffects(presets[1].provide())
        val data = handler.getEqualizerEffectData().value!!
        assertEquals(listOf("Echo", "Deep"), data.map { it.effect.effect.title })
        assertEquals(listOf(false, true), data.map { it.effect.checked })
        // Nothing is being applied yet, so every row is Normal.
        assertEquals(setOf(EqualizerEffectStatus.Normal), data.map { it.status }.toSet())
        // A checked preset can be unchecked (removed) again.
        assertFalse(data[1].effect.uncheckable)

        // Starting to apply the first preset marks its row as Loading.
        handler.onStartApplyingEffect(presets[0].provide())
        assertEquals(EqualizerEffectStatus.Loading, handler.getEqualizerEffectData().value!![0].status)
        // Removing the equalizer (null) shows the checked preset as loading.
        handler.onStartApplyingEffect(null)
        // Only one row shows Loading: after the null call, row 0 is back to Normal and the checked
        // row 1 is loading.
        assertEquals(
            listOf(EqualizerEffectStatus.Normal, EqualizerEffectStatus.Loading),
            handler.getEqualizerEffectData().value!!.map { it.status }
        )
    }

    @Test
    fun voiceEffectsActionOnlyWithLicensedPresets() {
        // With an empty ppEffects list the helper yields no presets.
        LicenseTestHelper.grant("""{"client_id": "test", "veSdk": {"ppEffects": []}, "features": []}""")
        val actions = MusicEditorActionProvider(VideoEffectsHelper.takeAvailableEqualizerEffects(context)).provide()
        assertFalse(actions.any { it is MusicEffectTimelineEditorAction.Effects })
        // Six actions are left once Effects is dropped.
        assertEquals(6, actions.size)
    }
}
