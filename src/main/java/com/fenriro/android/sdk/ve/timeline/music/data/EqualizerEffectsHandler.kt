package com.fenriro.android.sdk.ve.timeline.music.data

import android.content.Context
import android.os.Looper
import androidx.annotation.DrawableRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenriro.android.sdk.ve.timeline.music.domain.EqualizerEffectData
import com.fenriro.android.sdk.ve.timeline.music.domain.EqualizerEffectStatus
import com.fenriro.sdk.core.effects.CheckableEffect
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.ext.buildResourceUri
import com.fenriro.sdk.effects.ve.VideoEffectProvider

/**
 * The equalizer presets of the voice effects sheet, each checked when it is the selected clip's
 * equalizer and loading while it is being applied.
 *
 * @param placeholderResId the preview of a preset without an icon
 */
class EqualizerEffectsHandler(
    private val effects: List<VideoEffectProvider<EqualizerEffect>>,
    private val context: Context,
    @DrawableRes private val placeholderResId: Int
) {
    private val equalizerEffectData = MutableLiveData<List<EqualizerEffectData>>()

    private var checkedEffect: EqualizerEffect? = null

    fun getEqualizerEffectData(): LiveData<List<EqualizerEffectData>> = equalizerEffectData

    /**
     * The presets with [selected] (the clip's equalizer, null for none) checked, none loading.
     */
    fun postEffects(selected: EqualizerEffect?) {
        checkedEffect = selected
        publish(build(checked = selected, loading = null))
    }

    /**
     * Marks the preset that is being applied as loading: [effect], or the checked one when it is
     * being removed (null).
     */
    fun onStartApplyingEffect(effect: EqualizerEffect?) {
        publish(build(checked = checkedEffect, loading = effect ?: checkedEffect))
    }

    private fun build(checked: EqualizerEffect?, loading: EqualizerEffect?): List<EqualizerEffectData> =
        effects.mapIndexed { index, provider ->
            val effect = Effect(
                title = context.getString(provider.nameRes),
                typeId = index,
                previewUri = context.buildResourceUri(if (provider.iconRes != 0) provider.iconRes else placeholderResId),
                provider = provider,
                colorRes = provider.colorRes
            )
            EqualizerEffectData(
                effect = CheckableEffect(effect, checked = provider.clazz.isInstance(checked), uncheckable = false),
                status = if (provider.clazz.isInstance(loading)) EqualizerEffectStatus.Loading else EqualizerEffectStatus.Normal
            )
        }

    private fun publish(data: List<EqualizerEffectData>) {
        if (Looper.myLooper() == Looper.getMainLooper()) equalizerEffectData.value = data else equalizerEffectData.postValue(data)
    }
}
