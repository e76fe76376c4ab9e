/*
 * Returns a factory lambda that creates a CameraTimerActionProvider from one dependency resolved
 * by type.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraTimerActionProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The suppression permits the capitalised, type-like function name.
 */
@Suppress("FunctionName")
internal fun CameraTimerActionProviderFactory() =
    { scope: Scope, _: ParametersHolder ->
        CameraTimerActionProvider(scope.get())
    }
