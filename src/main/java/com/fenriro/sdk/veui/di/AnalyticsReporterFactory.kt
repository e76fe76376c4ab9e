/*
 * Each invoke builds a new AppAnalytics.Reporter with no arguments and ignores both the Koin scope
 * and any passed parameters.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.analytics.AppAnalytics
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AnalyticsReporterFactory : Function2<Scope, ParametersHolder, AppAnalytics.Reporter> {

    override fun invoke(scope: Scope, params: ParametersHolder): AppAnalytics.Reporter {
        return AppAnalytics.Reporter()
    }
}
