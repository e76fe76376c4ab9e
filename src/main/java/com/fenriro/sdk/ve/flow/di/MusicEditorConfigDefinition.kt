/*
 * Koin definition that returns a freshly constructed default MusicEditorConfig on each call and
 * uses neither the scope contents nor the parameters.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MusicEditorConfigDefinition : Function2<Scope, ParametersHolder, MusicEditorConfig> {
    override fun invoke(scope: Scope, it: ParametersHolder): MusicEditorConfig = MusicEditorConfig()
}
