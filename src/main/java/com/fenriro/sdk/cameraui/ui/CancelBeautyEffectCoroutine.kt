/*
 * Suspending CameraViewModel extension that asks arEffectHandler to cancel the beauty effect.
 */
package com.fenriro.sdk.cameraui.ui

internal suspend fun CameraViewModel.cancelBeautyEffectCoroutine() {
    this.arEffectHandler.cancelBeautyEffect();
}
