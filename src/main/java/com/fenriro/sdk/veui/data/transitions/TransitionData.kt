/*
 * Holds a transition's effect provider together with the left and right range ids and an
 * availability flag.
 */
package com.fenriro.sdk.veui.data.transitions

import android.os.ParcelUuid
import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider

data class TransitionData(
    val leftRangeId: ParcelUuid,
    val rightRangeId: ParcelUuid,
    val isAvailable: Boolean,
    val effectProvider: TransitionEffectProvider<EffectDrawable>
)
