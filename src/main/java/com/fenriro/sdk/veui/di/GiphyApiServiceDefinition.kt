/*
 * Wires GiphyApiService for Koin from two lookups in the same scope: an OkHttp Interceptor
 * registered under the qualifier networkAvailabilityInterceptor, and a StickerKeyProvider.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.data.stickers.GiphyApiService
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider

import okhttp3.Interceptor

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object GiphyApiServiceDefinition :
    Function2<Scope, ParametersHolder, GiphyApiService> {

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): GiphyApiService {
        // Arguments go in constructor order, interceptor first and key provider second. The
        // interceptor is fetched by class plus name, so only the named binding matches.
        return GiphyApiService(
            scope.get<Interceptor>(
                clazz = Interceptor::class,
                qualifier = named("networkAvailabilityInterceptor")
            ),
            scope.get<StickerKeyProvider>()
        )
    }
}
