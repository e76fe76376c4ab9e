package com.fenriro.sdk.veui.data

import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.effects.ve.VideoEffectProvider

/**
 * Orders effect providers by their catalogue id (the effect's resource identifier), so that a
 * list of effects keeps one order whatever order it was collected in.
 */
class MaskEffectsComparator : Comparator<VideoEffectProvider<EffectDrawable>> {

    override fun compare(
        first: VideoEffectProvider<EffectDrawable>,
        second: VideoEffectProvider<EffectDrawable>
    ): Int = first.id.compareTo(second.id)
}
