package com.fenriro.android.sdk.ve.timeline.music.data

import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.effects.ve.VideoEffectProvider

/**
 * The music editor's actions: the three add actions, then the edit actions and the video volume.
 */
interface MusicEditorActionProvider {
    fun provide(): List<MusicEffectTimelineEditorAction>
}

/**
 * Effects (the voice equalizer) is offered only when the licence allows at least one preset.
 */
internal class DefaultMusicEditorActionProvider(
    private val equalizerEffects: List<VideoEffectProvider<EqualizerEffect>>
) : MusicEditorActionProvider {

    override fun provide(): List<MusicEffectTimelineEditorAction> =
        mutableListOf<MusicEffectTimelineEditorAction>().apply {
            add(MusicEffectTimelineEditorAction.AddTrack())
            add(MusicEffectTimelineEditorAction.AddEffect())
            add(MusicEffectTimelineEditorAction.AddVoiceRecording())
            add(MusicEffectTimelineEditorAction.Edit())
            if (equalizerEffects.isNotEmpty()) add(MusicEffectTimelineEditorAction.Effects())
            add(MusicEffectTimelineEditorAction.Delete())
            add(MusicEffectTimelineEditorAction.Volume())
        }
}
