/*
 * Koin definition that returns a new default CameraConfig on each call and ignores both the scope
 * and the parameters.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CameraConfigDefinition : Function2<Scope, ParametersHolder, CameraConfig> {
    override fun invoke(scope: Scope, it: ParametersHolder): CameraConfig = CameraConfig()
}
