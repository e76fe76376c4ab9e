/*
 * Returns a new DraftsContentProvider typed as ContentFeatureProvider<Draft, FragmentActivity>, so
 * the result carries only the generic interface; nothing is taken from the scope or parameters.
 */
package com.fenriro.sdk.ve.flow.di

import androidx.fragment.app.FragmentActivity
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.ve.flow.provider.DraftsContentProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DraftsContentProviderDefinition : Function2<Scope, ParametersHolder, ContentFeatureProvider<Draft, FragmentActivity>> {
  override operator fun invoke(scope: Scope, it: ParametersHolder): ContentFeatureProvider<Draft, FragmentActivity> = DraftsContentProvider()
}
