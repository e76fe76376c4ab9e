package com.fenriro.sdk.cameraui.domain

import com.fenriro.sdk.core.pip.params.PiPParamsComposition

/**
 * A picture-in-picture layout: its icon and label, the actions it offers and the composition it
 * gives the camera.
 */
interface PipLayoutSettings {
    val iconRes: Int
    val stringRes: Int
    val availableActions: Set<PipLayoutAction>
    val composition: PiPParamsComposition

    fun handleAction(action: PipLayoutAction): PipLayoutSettings
}
