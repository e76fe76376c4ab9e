package com.fenriro.android.sdk.ve.timeline.music

import android.net.Uri
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import java.io.File

/**
 * Points the track at fileToPlay and stores the equalizer, keeping every other field.
 */
internal fun MusicEditorViewModel.applyEqualizerEffectUpdate(track: EditorMusicEffect, fileToPlay: File, equalizer: EqualizerEffect) {
    updateEffect(
        track.copy(
        uri = Uri.fromFile(fileToPlay),
        equalizerEffect = equalizer
        )
    )
}
