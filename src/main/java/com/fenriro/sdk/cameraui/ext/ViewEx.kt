/*
 * Toggles a view's enabled state and dims it to half opacity while disabled.
 */
package com.fenriro.sdk.cameraui.ext

import android.view.View

private const val ALPHA_VIEW_ENABLED = 1.0F
private const val ALPHA_VIEW_DISABLED = 0.5F

fun View.setEnabledAlfa(enabled: Boolean) {
    isEnabled = enabled
    alpha = if (enabled) ALPHA_VIEW_ENABLED else ALPHA_VIEW_DISABLED
}
