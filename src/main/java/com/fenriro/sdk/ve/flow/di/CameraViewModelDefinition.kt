/*
 * Builds a CameraViewModel by resolving every constructor dependency from the given Koin scope,
 * except one value taken from the caller's parameters. Most arguments are looked up by type alone.
 * Those bound under a name are picked with a named qualifier. Two values are read off the scoped
 * EditorConfig: the trim flag and the gallery source limit.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.ui.CameraViewModel
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams
import com.fenriro.sdk.veui.data.EditorConfig

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Kotlin accepts this two-argument function type where Koin's receiver-style definition lambda is
 * expected, so the object itself can be used as the definition.
 */
internal object CameraViewModelDefinition : (Scope, ParametersHolder) -> CameraViewModel {
    /**
     * The picture-in-picture source must be the first parameter when the view model is requested;
     * Koin's elementAt throws if index 0 is absent.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): CameraViewModel {
        // Each get runs here, so a missing binding fails at construction; the trailing lambda
        // hands CameraMediaDataParameters to the mediaDataProvider definition as its own
        // parameters.
        return CameraViewModel(
            predefinedPictureInPictureVideo = params.elementAt(0, PictureInPictureSourceParams::class),
            arEffectHandler = scope.get(),
            cameraSessionHelper = scope.get(),
            audioPlayer = scope.get(),
            lastMediaResourceProvider = scope.get(),
            cameraConfig = scope.get(),
            confirmationDialogProvider = scope.get(),
            imageToVideoMaker = scope.get(),
            mediaSizeResolver = scope.get(),
            slideshowVideoDurationProvider = scope.get(),
            hardwareClassProvider = scope.get(),
            musicTrackProvider = scope.get(named("musicTrackProvider")),
            trackDataValidator = scope.get(),
            musicPlaybackParams = scope.get(),
            timerActionProvider = scope.get(),
            audioTrackHolder = scope.get(),
            timerStateProvider = scope.get(),
            cameraFacingManager = scope.get(),
            supportsTrimRecordedVideo = scope.get<EditorConfig>().supportsTrimRecordedVideo,
            checkableThumbsHolder = scope.get(),
            videoValidator = scope.get(named("videoDataValidator")),
            application = scope.androidApplication(),
            pipLayoutProvider = scope.get(),
            mediaContentProvider = scope.get(named("mediaDataProvider")) { CameraMediaDataParameters },
            maxGalleryVideoSources = scope.get<EditorConfig>().maxMediaSources,
            simpleMediaDataProvider = scope.get(),
            muteMicConfig = scope.get(),
            mediaResolutionProvider = scope.get(),
            videoDurationExtractor = scope.get(named("videoDurationExtractor")),
            audioDurationExtractor = scope.get(named("audioDurationExtractor")),
            aspectRatioProvider = scope.get(),
            resetDialogProvider = scope.get(),
            recordingModesProvider = scope.get(),
            sdkManagerProvider = scope.get()
        )
    }
}
