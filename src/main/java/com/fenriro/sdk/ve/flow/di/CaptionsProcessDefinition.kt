/*
 * Assembles a CaptionsProcess from the EditorSessionHelper and CaptionsProcessor resolved from the
 * calling Koin scope, passed in that argument order; the supplied parameters are not used.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.captions.CaptionsProcess
import com.fenriro.sdk.veui.data.captions.CaptionsProcessor
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CaptionsProcessDefinition : Function2<Scope, ParametersHolder, CaptionsProcess> {
  override operator fun invoke(scope: Scope, it: ParametersHolder): CaptionsProcess = CaptionsProcess(scope.get<EditorSessionHelper>(),
      scope.get<CaptionsProcessor>())
}
