/*
 * Creates a CaptionsApiService from the interceptor registered under the qualifier
 * networkAvailabilityInterceptor; if that named definition is absent, resolution fails when the
 * service is requested.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.data.captions.CaptionsApiService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object CaptionsApiServiceDefinition : Function2<Scope, ParametersHolder, CaptionsApiService>  {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder) = CaptionsApiService(
        networkAvailabilityInterceptor = scope.get(named("networkAvailabilityInterceptor")),
    )
}
