/*
 * Builds a fresh anonymous CameraRecordingModesProvider on each invocation, offering video and
 * photo recording.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraRecordingModesProvider
import com.fenriro.sdk.cameraui.ui.RecordMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CameraRecordingModesProviderDefinition : Function2<Scope, ParametersHolder, CameraRecordingModesProvider> {
  override operator fun invoke(scope: Scope, it: ParametersHolder): CameraRecordingModesProvider = object : CameraRecordingModesProvider {
    
    // Declared var, so the set may be replaced later, but only on this one instance.
    override var availableModes: Set<RecordMode> = setOf(RecordMode.Video, RecordMode.Photo)
  }
}
