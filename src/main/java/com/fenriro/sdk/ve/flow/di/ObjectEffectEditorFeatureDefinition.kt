/*
 * Koin definition that supplies an ObjectEffectEditorFeature as the
 * ObjectEffectEditorFeatureProvider.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.ve.flow.objecteditor.ObjectEffectEditorFeature
import com.fenriro.sdk.veui.data.ObjectEffectEditorFeatureProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ObjectEffectEditorFeatureDefinition :
    Function2<Scope, ParametersHolder, ObjectEffectEditorFeatureProvider> {
    /**
     * Uses nothing from the scope or parameters and constructs a new instance on every invocation.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ObjectEffectEditorFeatureProvider =
        ObjectEffectEditorFeature()
}
