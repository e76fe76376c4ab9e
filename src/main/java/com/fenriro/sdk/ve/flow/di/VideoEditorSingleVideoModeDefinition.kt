/*
 * Derives single-video mode by negating CameraConfig.supportsMultiRecords, so it is true when
 * multiple records are unsupported and false otherwise.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VideoEditorSingleVideoModeDefinition : Function2<Scope, ParametersHolder, Boolean> {
  override operator fun invoke(scope: Scope, it: ParametersHolder): Boolean = !scope.get<CameraConfig>().supportsMultiRecords
}
