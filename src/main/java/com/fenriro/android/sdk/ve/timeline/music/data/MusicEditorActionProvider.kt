/*
 * Builds a MusicEditorActionProvider from equalizer effect providers by delegating to
 * DefaultMusicEditorActionProvider.
 */
package com.fenriro.android.sdk.ve.timeline.music.data

import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.effects.ve.VideoEffectProvider

fun MusicEditorActionProvider(equalizerEffects: List<VideoEffectProvider<EqualizerEffect>>) :
    MusicEditorActionProvider = DefaultMusicEditorActionProvider(equalizerEffects)
