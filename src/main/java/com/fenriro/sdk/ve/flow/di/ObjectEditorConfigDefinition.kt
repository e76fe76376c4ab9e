/*
 * Koin definition that returns a new default ObjectEditorConfig on each call; nothing from the
 * scope or the parameters is used.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ObjectEditorConfigDefinition : Function2<Scope, ParametersHolder, ObjectEditorConfig> {
    override fun invoke(scope: Scope, it: ParametersHolder): ObjectEditorConfig = ObjectEditorConfig()
}
