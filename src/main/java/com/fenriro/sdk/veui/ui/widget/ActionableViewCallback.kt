package com.fenriro.sdk.veui.ui.widget

import com.fenriro.sdk.core.effects.Effect

/**
 * Press-and-hold effect tiles report here: holding starts the effect, releasing stops it,
 * and a tap on an effect that is not downloaded yet asks for its download.
 */
interface ActionableViewCallback {
    fun onStartEffect(effect: Effect)
    fun onStopEffect(effect: Effect)
    fun onDownloadEffect(effect: Effect)
}
