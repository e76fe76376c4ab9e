/*
 * Supplies GLHardwareClassProvider with no dependencies and no parameters; the SDK compatibility
 * detector definition resolves this HardwareClassProvider type from its scope.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.core.GLHardwareClassProvider
import com.fenriro.sdk.core.HardwareClassProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object HardwareClassProviderDefinition :
    (Scope, ParametersHolder) -> HardwareClassProvider {

    override fun invoke(scope: Scope, params: ParametersHolder): HardwareClassProvider =
        GLHardwareClassProvider()
}
