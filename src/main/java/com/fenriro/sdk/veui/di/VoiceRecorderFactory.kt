/*
 * Koin factory that creates an AndroidMediaVoiceRecorder as the VoiceRecorder, passing two
 * constructor arguments that Koin resolves from the scope by each parameter's declared type.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.data.VoiceRecorder
import com.fenriro.sdk.veui.ui.voicerecording.AndroidMediaVoiceRecorder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VoiceRecorderFactory : (Scope, ParametersHolder) -> VoiceRecorder {
    override fun invoke(scope: Scope, parameters: ParametersHolder): VoiceRecorder =
        AndroidMediaVoiceRecorder(
            scope.get(),
            scope.get(),
        )
}
