package com.fenriro.android.sdk.ve.timeline.music

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.android.sdk.ve.timeline.music.domain.EqualizerEffectData

/**
 * The equalizer list's diff: a preset is the same item when it has the same provider, the same
 * content when its check and loading state are also equal.
 */
internal val DIFF_CALLBACK = object : DiffUtil.ItemCallback<EqualizerEffectData>() {
    override fun areItemsTheSame(oldItem: EqualizerEffectData, newItem: EqualizerEffectData) =
        oldItem.effect.effect.provider == newItem.effect.effect.provider

    override fun areContentsTheSame(oldItem: EqualizerEffectData, newItem: EqualizerEffectData) = oldItem == newItem
}
