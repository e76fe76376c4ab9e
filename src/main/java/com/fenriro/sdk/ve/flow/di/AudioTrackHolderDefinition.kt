/*
 * Koin definition that supplies the AudioTrackHolder as a CameraAudioTrackHolder, resolving its
 * single constructor argument by type from the calling scope.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.CameraAudioTrackHolder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AudioTrackHolderDefinition : Function2<Scope, ParametersHolder, AudioTrackHolder> {
    override fun invoke(scope: Scope, it: ParametersHolder): AudioTrackHolder = CameraAudioTrackHolder(scope.get())
}
