/*
 * Koin definition producing a new, dependency-free CaptionsUtils on each call; its scope and
 * parameters are not consulted.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.veui.data.captions.CaptionsUtils
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CaptionsUtilsDefinition : Function2<Scope, ParametersHolder, CaptionsUtils> {
  override operator fun invoke(scope: Scope, it: ParametersHolder): CaptionsUtils = CaptionsUtils()
}
