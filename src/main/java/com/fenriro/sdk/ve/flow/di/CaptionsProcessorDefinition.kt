/*
 * Builds a CaptionsProcessor from four scope-resolved dependencies, an Android Context, the FFmpeg
 * audio processor, a CaptionsLoader and a CaptionResultsParser, passed positionally in that order.
 */
package com.fenriro.sdk.ve.flow.di

import android.content.Context
import com.fenriro.sdk.ve.processing.FFmpegAudioProcessor
import com.fenriro.sdk.veui.data.captions.CaptionResultsParser
import com.fenriro.sdk.veui.data.captions.CaptionsLoader
import com.fenriro.sdk.veui.data.captions.CaptionsProcessor
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CaptionsProcessorDefinition : Function2<Scope, ParametersHolder, CaptionsProcessor> {
  /**
   * All four lookups happen on every invoke, so a missing binding for any of them fails this
   * resolution.
   */
  override operator fun invoke(scope: Scope, it: ParametersHolder): CaptionsProcessor = CaptionsProcessor(scope.get<Context>(),
      scope.get<FFmpegAudioProcessor>(), scope.get<CaptionsLoader>(), scope.get<CaptionResultsParser>())
}
