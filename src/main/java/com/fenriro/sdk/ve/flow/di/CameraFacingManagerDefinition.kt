/*
 * Koin definition that creates a CameraFacingManager, with both constructor arguments resolved
 * from the scope by their parameter types.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraFacingManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CameraFacingManagerDefinition : Function2<Scope, ParametersHolder, CameraFacingManager> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CameraFacingManager =
        CameraFacingManager(scope.get(), scope.get())
}
