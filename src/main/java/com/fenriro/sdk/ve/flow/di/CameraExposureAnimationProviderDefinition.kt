/*
 * Koin definition that binds CameraExposureAnimationProvider to a SimpleExposureAnimationProvider
 * built with no arguments, so nothing in the scope or the parameters affects the result.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraExposureAnimationProvider
import com.fenriro.sdk.ve.flow.provider.SimpleExposureAnimationProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CameraExposureAnimationProviderDefinition : Function2<Scope, ParametersHolder, CameraExposureAnimationProvider> {
    override fun invoke(scope: Scope, it: ParametersHolder): CameraExposureAnimationProvider = SimpleExposureAnimationProvider()
}
