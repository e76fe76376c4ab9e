/*
 * Koin definition for SharingActionHandler: invoke returns a handler built with no arguments,
 * taking nothing from the scope or the parameter holder.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.ui.sharing.SharingActionHandler

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object SharingActionHandlerDefinition :
    Function2<Scope, ParametersHolder, SharingActionHandler> {

    override fun invoke(scope: Scope, any: ParametersHolder): SharingActionHandler {
        return SharingActionHandler()
    }
}
