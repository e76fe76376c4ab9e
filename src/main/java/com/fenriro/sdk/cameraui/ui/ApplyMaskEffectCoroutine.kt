/*
 * Suspending CameraViewModel extension that passes an ArEffect mask to arEffectHandler.
 */
package com.fenriro.sdk.cameraui.ui

import com.fenriro.sdk.arcloud.data.source.model.ArEffect

internal suspend fun CameraViewModel.applyMaskEffectCoroutine(arEffect: ArEffect) {
    arEffectHandler.applyMaskEffect(arEffect);
}
