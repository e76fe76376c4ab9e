/*
 * Koin definition that binds the MusicEditorLauncher interface to a TimelineMusicEditorLauncher
 * created with no arguments, so it needs no other definitions in the scope.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.ve.flow.music.TimelineMusicEditorLauncher
import com.fenriro.sdk.veui.data.MusicEditorLauncher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MusicEditorLauncherDefinition : Function2<Scope, ParametersHolder, MusicEditorLauncher> {
    override fun invoke(scope: Scope, it: ParametersHolder): MusicEditorLauncher = TimelineMusicEditorLauncher()
}
