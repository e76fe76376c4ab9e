/*
 * Provides DraftsHelper as a DraftsHelperImpl built from the Android context and the scope's
 * DraftManager; androidContext() requires Koin to have been started with an Android context
 * registered.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.DraftsHelper
import com.fenriro.sdk.ve.flow.session.DraftsHelperImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DraftsHelperDefinition : Function2<Scope, ParametersHolder, DraftsHelper> {
  override operator fun invoke(scope: Scope, it: ParametersHolder): DraftsHelper = DraftsHelperImpl(scope.androidContext(),
      scope.get<DraftManager>())
}
