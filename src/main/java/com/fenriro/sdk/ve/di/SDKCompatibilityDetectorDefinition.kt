/*
 * Creates SDKCompatibilityDetectorImpl around whatever HardwareClassProvider the scope resolves,
 * such as the GL-based one from HardwareClassProviderDefinition; the parameters are unused.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.core.HardwareClassProvider
import com.fenriro.sdk.core.SDKCompatibilityDetector
import com.fenriro.sdk.core.SDKCompatibilityDetectorImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SDKCompatibilityDetectorDefinition :
    (Scope, ParametersHolder) -> SDKCompatibilityDetector {

    override fun invoke(scope: Scope, params: ParametersHolder): SDKCompatibilityDetector =
        SDKCompatibilityDetectorImpl(scope.get<HardwareClassProvider>())
}
