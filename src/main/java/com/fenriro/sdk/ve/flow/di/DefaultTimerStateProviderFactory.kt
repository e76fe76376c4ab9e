/*
 * Returns a factory lambda that supplies DefaultTimerStateProvider wherever a
 * CameraTimerStateProvider is requested.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraTimerStateProvider
import com.fenriro.sdk.ve.flow.provider.DefaultTimerStateProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Neither argument is read, so the instance gets no injected dependencies.
 */
@Suppress("FunctionName")
internal fun DefaultTimerStateProviderFactory(): (Scope, ParametersHolder) -> CameraTimerStateProvider =
    { _: Scope, _: ParametersHolder ->
        DefaultTimerStateProvider()
    }
