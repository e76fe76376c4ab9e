/*
 * Builds a factory lambda that constructs a BlurEffectEditorViewModel, resolving each of its
 * sixteen dependencies from the Koin scope passed in.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.blur.BlurEffectEditorViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Two dependencies are looked up by qualifier name rather than by type alone, so the scope must
 * hold definitions registered under "timelineDurationFormatter" and "editorVideoScaleType". Any
 * dependency the scope cannot resolve makes scope.get throw when the lambda runs, not when this
 * function is called. The parameters holder is ignored.
 */
@Suppress("FunctionName")
internal fun BlurEffectEditorViewModelFactory() = { scope: Scope, _: ParametersHolder ->
    BlurEffectEditorViewModel(
        context = scope.get(),
        videoPlayerProvider = scope.get(),
        maskRenderFactory = scope.get(),
        effectsRepository = scope.get(),
        mediaSizeResolver = scope.get(),
        vibrationManager = scope.get(),
        timelineDurationFormatter = scope.get(named("timelineDurationFormatter")),
        sessionHelper = scope.get(),
        mediaResolutionProvider = scope.get(),
        playerScaleType = scope.get(named("editorVideoScaleType")),
        objectEditorConfig = scope.get(),
        confirmationDialogProvider = scope.get(),
        actionsProvider = scope.get(),
        aspectRatioProvider = scope.get(),
        thumbAspectProvider = scope.get(),
        thumbCollectorsCache = scope.get(),
    )
}
