/*
 * A Koin factory for the Fragment-bound ContentFeatureProvider over lists of Uri. Each invoke
 * returns a new EmptyMediaContentProvider and reads nothing from the scope or parameters.
 */
package com.fenriro.sdk.veui.di

import android.net.Uri
import androidx.fragment.app.Fragment
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.EmptyMediaContentProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EmptyMediaProviderFactory : Function2<Scope, ParametersHolder, ContentFeatureProvider<List<Uri>, Fragment>> {
    override fun invoke(scope: Scope, params: ParametersHolder): ContentFeatureProvider<List<Uri>, Fragment> {
        return EmptyMediaContentProvider()
    }
}
