/*
 * Pairs whether an effect is being applied with an Int position.
 */
package com.fenriro.android.sdk.ve.timeline.music.domain

data class ApplyingEffectInfo(val isApplying: Boolean, val atPosition: Int)
