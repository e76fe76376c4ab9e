/*
 * Resolving this Koin definition launches a GlobalScope coroutine on the IO dispatcher that adds a
 * FenriroAnalyticsReporter to AppAnalytics, built from FenriroLicenseManager and an event
 * converter resolved from the scope.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.ve.flow.analytics.FenriroAnalyticsReporter
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AnalyticsInitializerDefinition : Function2<Scope, ParametersHolder, Job> {
  override operator fun invoke(scope: Scope, it: ParametersHolder): Job =
      GlobalScope.launch(context = CoroutineDispatcherProvider.IO) {
    AppAnalytics.add(FenriroAnalyticsReporter(FenriroLicenseManager,
        scope.get<AppAnalytics.AppAnalyticsEventConverter>()))
  }
}
