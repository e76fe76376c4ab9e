package com.fenriro.sdk.veui.data

import android.net.Uri
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.EffectProvider
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.effects.ve.VideoEffectsHelper

/**
 * Makes the AR mask drawable of this effect: from its unpacked folder once downloaded, else from
 * its address.
 */
internal fun ArEffect.toEffectProvider(): EffectProvider<VisualEffectDrawable> = EffectProvider {
    VideoEffectsHelper.createMaskEffect(effectResource?.let { Uri.fromFile(it) } ?: Uri.parse(uri))
}
