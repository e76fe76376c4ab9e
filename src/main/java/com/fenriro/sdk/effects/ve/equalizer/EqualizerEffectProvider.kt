/*
 * Exposes one equalizer effect to the editor as a provider, deriving its name and icon resources
 * from the effect's identifier and building new effect instances by reflection.
 */
package com.fenriro.sdk.effects.ve.equalizer

import android.content.Context
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.ext.getResourceByName
import com.fenriro.sdk.effects.ve.R
import com.fenriro.sdk.effects.ve.VideoEffect
import com.fenriro.sdk.effects.ve.VideoEffectProvider

class EqualizerEffectProvider(
    context: Context,
    private val effect: VideoEffect<out BaseEqualizerEffect>
) : VideoEffectProvider<EqualizerEffect> {
    @Suppress("UNCHECKED_CAST")
    override val clazz = effect.clazz as Class<EqualizerEffect>
    /**
     * For identifier "bass" this looks up string "equalizer_effect_bass", falling back to the
     * empty-name string when the lookup returns null.
     */
    override val nameRes = context.getResourceByName("equalizer_effect_" + effect.resourceIdentifier, "string") ?: R.string.editor_effect_empty_name
    override val iconRes = context.getResourceByName("ic_equalizer_effect_" + effect.resourceIdentifier, "drawable") ?: R.drawable.ic_effect
    override val colorRes = R.color.transparent
    override val id = effect.resourceIdentifier
    /**
     * Calls the first listed constructor with no arguments, so that constructor must take none;
     * each call builds a new instance and reruns the base license check.
     */
    override fun provide() = effect.clazz.constructors.first().newInstance() as EqualizerEffect
}
