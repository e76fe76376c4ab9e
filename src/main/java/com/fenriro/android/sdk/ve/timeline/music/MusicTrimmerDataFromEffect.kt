package com.fenriro.android.sdk.ve.timeline.music

import androidx.lifecycle.MediatorLiveData
import com.fenriro.android.sdk.ve.timeline.music.data.MusicTrimmerData
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

/**
 * Pick [MusicTrimmerData] from [EditorMusicEffect] and sets it as a value of [liveData] or
 * ignore it in case of null
 */
private class MusicTrimmerDataFromEffect(
    private val liveData: MediatorLiveData<MusicTrimmerData>
) : (EditorMusicEffect?) -> Unit {
    override fun invoke(effect: EditorMusicEffect?) {
        // A null effect keeps the previous value rather than clearing it.
        effect?.apply {
            // Only fade, duration and volume reach the trimmer; other effect fields are dropped.
            liveData.value = MusicTrimmerData(
                fade = fadeEffect,
                duration = effectDurationMs,
                volume = volume
            )

        }
    }
}
