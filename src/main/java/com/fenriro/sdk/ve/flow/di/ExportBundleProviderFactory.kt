/*
 * Supplies the ExportBundleProvider binding as an ExtendedExportBundleProvider built from the
 * scope's EditorSessionHelper and SessionSerializer, shaped as a Koin definition function.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.core.data.SessionSerializer
import com.fenriro.sdk.export.data.ExportBundleProvider
import com.fenriro.sdk.ve.flow.export.ExtendedExportBundleProvider
import com.fenriro.sdk.veui.data.EditorSessionHelper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ExportBundleProviderFactory : Function2<Scope, ParametersHolder, ExportBundleProvider> {

    override fun invoke(scope: Scope, params: ParametersHolder): ExportBundleProvider {
        // Callers that ask for ExportBundleProvider receive this extended subtype.
        return ExtendedExportBundleProvider(
            scope.get<EditorSessionHelper>(),
            scope.get<SessionSerializer>()
        )
    }
}
