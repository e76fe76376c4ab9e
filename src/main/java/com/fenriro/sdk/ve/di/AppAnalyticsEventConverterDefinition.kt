/*
 * Builds the analytics event converter for a Koin scope, passing it the AspectsProvider resolved
 * from that same scope; the parameters holder is never read.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.ve.analytics.ApiAnalyticsConverter
import com.fenriro.sdk.ve.data.aspect.AspectsProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AppAnalyticsEventConverterDefinition :
    (Scope, ParametersHolder) -> AppAnalytics.AppAnalyticsEventConverter {

    override fun invoke(
        scope: Scope,
        params: ParametersHolder
    ): AppAnalytics.AppAnalyticsEventConverter =
        ApiAnalyticsConverter(aspectsProvider = scope.get<AspectsProvider>())
}
