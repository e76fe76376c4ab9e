/*
 * Suspending CameraViewModel extension that hands a LUT color-effect URI to arEffectHandler.
 */
package com.fenriro.sdk.cameraui.ui

internal suspend fun CameraViewModel.applyLutEffectCoroutine(colorEffectUri: String) {
    this.arEffectHandler.applyLutEffect(colorEffectUri);
}
