/*
 * Assembles the VideoTrimmerViewModel for Koin by resolving every collaborator from one scope and
 * passing them positionally to its constructor. Several bindings are told apart only by qualifier
 * names that must match the registering module. The media data provider lookup also carries the
 * parameters from MediaDataParametersDefinition. Any binding that cannot be resolved makes the
 * whole construction throw.
 */
package com.fenriro.sdk.veui.di

import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment

import com.fenriro.sdk.core.HardwareClassProvider
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.AudioPlayer
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.data.aspect.AspectsProvider
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.EditorEffects
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider
import com.fenriro.sdk.veui.ui.trimmer.TrimmerActionsProvider
import com.fenriro.sdk.veui.ui.trimmer.VideoTrimmerViewModel

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object VideoTrimmerViewModelDefinition :
    Function2<Scope, ParametersHolder, VideoTrimmerViewModel> {

    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): VideoTrimmerViewModel {
        // The Context comes from the Koin application rather than from the parameters, so it is
        // the context registered at Koin startup.
        val context: Context = scope.androidContext()
        val videoDecoderFactory = scope.get<VideoDecoderFactory>()
        val editorSessionHelper = scope.get<EditorSessionHelper>()
        val draftManager = scope.get<DraftManager>()
        val editorConfig = scope.get<EditorConfig>()
        val mediaSizeResolver = scope.get<MediaSizeResolver>()
        val mediaResolutionProvider = scope.get<MediaResolutionProvider>()
        // Koin matches on the erased class, so the name is what separates this from other
        // ContentFeatureProvider bindings. The holder from MediaDataParametersDefinition hands a
        // single false to the factory behind it.
        val mediaDataProvider = scope.get<ContentFeatureProvider<List<Uri>, Fragment>>(
            named("mediaDataProvider"),
            MediaDataParametersDefinition
        )
        val confirmationDialogProvider = scope.get<ConfirmationDialogProvider>()
        val aspectsProvider = scope.get<AspectsProvider>()
        val hardwareClassProvider = scope.get<HardwareClassProvider>()
        val vibrationManager = scope.get<VibrationManager>()
        val timelineDurationFormatter = scope.get<DurationFormatter>(named("timelineDurationFormatter"))
        val sessionProvider = scope.get<VideoTrimmerSessionProvider>()
        val videoPlayerProvider = scope.get<VideoPlayerProvider>()
        val audioPlayer = scope.get<AudioPlayer>()
        // Two DurationExtractor bindings are fetched, and only their qualifier names keep the
        // audio and video ones apart.
        val audioDurationExtractor = scope.get<DurationExtractor>(named("audioDurationExtractor"))
        val videoDurationExtractor = scope.get<DurationExtractor>(named("videoDurationExtractor"))
        // A plain Boolean is resolved from the container, so it must be registered as a definition
        // named videoEditorSingleVideoMode.
        val isSingleVideoEditor = scope.get<Boolean>(named("videoEditorSingleVideoMode"))
        val thumbAspectProvider = scope.get<ThumbAspectProvider>()
        val thumbCollectorsCache = scope.get<ThumbCollectorsCache>()
        val actionsProvider = scope.get<TrimmerActionsProvider>()
        val editorEffects = scope.get<EditorEffects>()

        // The arguments are positional and their order differs from the lookups above, so it must
        // follow the VideoTrimmerViewModel constructor. Same-typed neighbours, such as the two
        // duration extractors, would still compile if swapped.
        return VideoTrimmerViewModel(
            context,
            editorConfig,
            confirmationDialogProvider,
            timelineDurationFormatter,
            videoDecoderFactory,
            editorSessionHelper,
            draftManager,
            mediaSizeResolver,
            mediaResolutionProvider,
            mediaDataProvider,
            audioPlayer,
            aspectsProvider,
            hardwareClassProvider,
            vibrationManager,
            sessionProvider,
            videoPlayerProvider,
            audioDurationExtractor,
            videoDurationExtractor,
            isSingleVideoEditor,
            thumbAspectProvider,
            thumbCollectorsCache,
            actionsProvider,
            editorEffects
        )
    }
}
