package com.fenriro.sdk.cameraui.domain

/**
 * An action offered in the picture-in-picture settings: an icon and a label.
 */
interface PipLayoutAction {
    val iconRes: Int
    val stringRes: Int
}
