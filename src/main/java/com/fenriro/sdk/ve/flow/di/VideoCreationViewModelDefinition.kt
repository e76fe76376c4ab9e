/*
 * Constructs a VideoCreationViewModel by resolving all of its constructor dependencies from the
 * Koin scope when the definition is invoked; the injection parameters are never read.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.ve.flow.VideoCreationViewModel
import com.fenriro.sdk.veui.data.captions.CaptionsApiService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object VideoCreationViewModelDefinition : (Scope, ParametersHolder) -> VideoCreationViewModel {
    override fun invoke(scope: Scope, parameter: ParametersHolder): VideoCreationViewModel {
        // Most arguments resolve by type alone, while the two validators and the drafts content
        // provider come from bindings under the exact names given, which must be registered. The
        // captions argument passes an explicit type, so the CaptionsApiService binding is fetched
        // whatever the parameter's declared type.
        return VideoCreationViewModel(
            context = scope.get(),
            mediaContentObserver = scope.get(),
            editorConfig = scope.get(),
            exportFlowManager = scope.get(),
            effectsRepository = scope.get(),
            coverProvider = scope.get(),
            exportParamsHolder = scope.get(),
            sessionHelper = scope.get(),
            sdkCompatibilityDetector = scope.get(),
            publishManager = scope.get(),
            musicEditorLauncher = scope.get(),
            cameraAudioTrackHolder = scope.get(),
            videoValidator = scope.get(named("videoDataValidator")),
            imageValidator = scope.get(named("imageDataValidator")),
            confirmationDialogProvider = scope.get(),
            loadingDialogProvider = scope.get(),
            draftManager = scope.get(),
            draftsContentProvider = scope.get(named("draftsContentProvider")),
            sessionManager = scope.get(),
            imageToVideoMaker = scope.get(),
            thumbCollectorsCache = scope.get(),
            videoPlayerProvider = scope.get(),
            externalDraftInterceptor = scope.get(),
            captionsApiServiceInitializer = scope.get<CaptionsApiService>(),
        )
    }
}
