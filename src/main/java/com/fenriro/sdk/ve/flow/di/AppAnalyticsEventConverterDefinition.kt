package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.ve.analytics.FenriroAnalyticConverter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AppAnalyticsEventConverterDefinition : Function2<Scope, ParametersHolder, AppAnalytics.AppAnalyticsEventConverter> {
    /**
     * Binds the event converter interface to FenriroAnalyticConverter; both arguments resolve by
     * inferred type.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): AppAnalytics.AppAnalyticsEventConverter =
        FenriroAnalyticConverter(scope.get(), scope.get())
}
