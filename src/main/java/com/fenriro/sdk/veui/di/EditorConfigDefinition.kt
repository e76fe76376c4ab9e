/*
 * Koin definition for EditorConfig: invoke builds it with its no-argument constructor, reading
 * nothing from the scope or parameters.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.data.EditorConfig

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object EditorConfigDefinition : Function2<Scope, ParametersHolder, EditorConfig> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): EditorConfig {
        return EditorConfig()
    }
}
