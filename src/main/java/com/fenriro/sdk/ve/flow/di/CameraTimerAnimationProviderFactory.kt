/*
 * Binds the CameraTimerAnimationProvider contract to DefaultCameraTimerAnimationProvider through a
 * factory lambda.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraTimerAnimationProvider
import com.fenriro.sdk.ve.flow.provider.DefaultCameraTimerAnimationProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The explicit function type exposes only the interface; scope and parameters are unused.
 */
@Suppress("FunctionName")
internal fun CameraTimerAnimationProviderFactory(): (Scope, ParametersHolder) -> CameraTimerAnimationProvider =
    { _: Scope, _: ParametersHolder ->
        DefaultCameraTimerAnimationProvider()
    }
