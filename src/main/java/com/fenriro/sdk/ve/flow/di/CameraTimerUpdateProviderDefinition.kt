/*
 * A Koin definition function that builds the camera's timer update provider. Each invoke makes a
 * new empty instance and never reads the scope.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraTimerUpdateProvider
import com.fenriro.sdk.ve.flow.provider.EmptyCameraTimerUpdateProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CameraTimerUpdateProviderDefinition : Function2<Scope, ParametersHolder, CameraTimerUpdateProvider> {
    /**
     * Supplies an EmptyCameraTimerUpdateProvider for CameraTimerUpdateProvider and ignores the
     * passed parameters.
     */
    override fun invoke(scope: Scope, it: ParametersHolder): CameraTimerUpdateProvider = EmptyCameraTimerUpdateProvider()
}
