/*
 * Wires the EditorViewModel from one Koin scope: the Android context plus twenty-six further
 * dependencies, all looked up each time the definition is invoked.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.ui.editor.EditorViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object EditorViewModelDefinition : Function2<Scope, ParametersHolder, EditorViewModel> {
    /**
     * Only playerScaleType and backDialogProvider use qualifiers, editorVideoScaleType and
     * editorBackDialog; every other argument resolves by its declared type, so
     * confirmationDialogProvider and backDialogProvider come from different registrations. Lookups
     * run in argument order, and any dependency that cannot be resolved stops the whole view model
     * from being built.
     */
    override operator fun invoke(scope: Scope, parameters: ParametersHolder) = EditorViewModel(
        context = scope.androidContext(),
        arEffectHandler = scope.get(),
        sessionHelper = scope.get(),
        stickerLoader = scope.get(),
        editorConfig = scope.get(),
        editorEffects = scope.get(),
        stickerKeyProvider = scope.get(),
        maskRenderFactory = scope.get(),
        typefaceProvider = scope.get(),
        mediaResolutionProvider = scope.get(),
        videoPlayerProvider = scope.get(),
        objectEffectEditorFeatureProvider = scope.get(),
        effectsRepository = scope.get(),
        exportParamsHolder = scope.get(),
        draftManager = scope.get(),
        confirmationDialogProvider = scope.get(),
        colorGenerator = scope.get(),
        mediaSizeResolver = scope.get(),
        draftConfig = scope.get(),
        playerScaleType = scope.get(named("editorVideoScaleType")),
        sessionProvider = scope.get(),
        aspectRatioProvider = scope.get(),
        thumbCollectorsCache = scope.get(),
        thumbAspectProvider = scope.get(),
        backDialogProvider = scope.get(named("editorBackDialog")),
        captionsProcess = scope.get(),
        captionsPreference = scope.get(),
    )
}
