/*
 * Koin definition returning a new CaptionResultsParser with no dependencies; every invocation
 * yields a separate instance and ignores its parameters.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.veui.data.captions.CaptionResultsParser
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CaptionResultsParserDefinition : Function2<Scope, ParametersHolder, CaptionResultsParser> {
  override operator fun invoke(scope: Scope, it: ParametersHolder): CaptionResultsParser = CaptionResultsParser()
}
