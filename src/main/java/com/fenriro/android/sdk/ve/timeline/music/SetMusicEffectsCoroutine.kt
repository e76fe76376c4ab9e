package com.fenriro.android.sdk.ve.timeline.music

import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import kotlinx.coroutines.withContext

internal suspend fun MusicEditorViewModel.setMusicEffectsWithWaveData(musicEffects: List<EditorMusicEffect>) {
    // Tracks that already have wave data are skipped; each loaded track is applied before the next
    // loads.
    musicEffects.filter { it.waveData == null }.forEach { music ->
        val effect = getMusicEffectWithWaveData(music)
        withContext(CoroutineDispatcherProvider.Main) {
            updateEffect(effect)
        }
    }
}
