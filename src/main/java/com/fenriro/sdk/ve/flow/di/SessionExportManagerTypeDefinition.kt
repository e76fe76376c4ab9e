/*
 * Fixes the session export format at SessionExportManagerType.ZIP; the scope and parameters are
 * ignored, so changing the format means changing this constant.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.ve.flow.session.serializer.SessionExportManagerType
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SessionExportManagerTypeDefinition : Function2<Scope, ParametersHolder, SessionExportManagerType> {
  override operator fun invoke(scope: Scope, it: ParametersHolder): SessionExportManagerType = SessionExportManagerType.ZIP
}
