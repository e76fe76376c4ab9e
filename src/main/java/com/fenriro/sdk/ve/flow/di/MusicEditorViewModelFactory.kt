/*
 * Assembles a MusicEditorViewModel by pulling each of its collaborators from a Koin scope and
 * handing them to the constructor. The object implements Function2 over Scope and
 * ParametersHolder, which matches the shape of a Koin definition lambda, so it can be registered
 * in a module without a closure. Every dependency is resolved in turn before construction, so a
 * missing definition makes this call throw before any view model exists. Four lookups use string
 * qualifiers that must match the names used where those definitions are registered.
 */
package com.fenriro.sdk.ve.flow.di

import android.content.Context
import androidx.fragment.app.Fragment
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.android.sdk.ve.timeline.music.EditMusicPlayer
import com.fenriro.android.sdk.ve.timeline.music.MusicEditorViewModel
import com.fenriro.android.sdk.ve.timeline.music.data.EqualizerEffectsHandler
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorConfig
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.MusicDataExtractor
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.processing.Equalizer
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.VoiceRecorder
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object MusicEditorViewModelFactory : Function2<Scope, ParametersHolder, MusicEditorViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): MusicEditorViewModel {
        val context = scope.get<Context>()
        val previewPlayer = scope.get<VideoPlayerProvider>()
        val maskRendererFactory = scope.get<IMaskRendererFactory>()
        val effectsRepository = scope.get<EffectsRepository>()
        // Koin keys bindings by class, and generic type arguments are erased, so the qualifier is
        // what separates this track provider from other ContentFeatureProvider bindings; a
        // mismatched name fails resolution.
        val trackProvider = scope.get<ContentFeatureProvider<TrackData, Fragment>>(named("musicTrackProvider"))
        val musicEditorConfig = scope.get<MusicEditorConfig>()
        val editMusicPlayer = scope.get<EditMusicPlayer>()
        val musicDataExtractor = scope.get<MusicDataExtractor>()
        val voiceRecorder = scope.get<VoiceRecorder>()
        val mediaSizeResolver = scope.get<MediaSizeResolver>()
        val vibrationManager = scope.get<VibrationManager>()
        val sessionHelper = scope.get<EditorSessionHelper>()
        // Both formatters share the DurationFormatter type and differ only by qualifier; the
        // constructor also receives them positionally, so swapping them here or below still
        // compiles but gives the timeline the trimmer's formatting and vice versa.
        val timelineDurationFormatter =
            scope.get<DurationFormatter>(named("timelineDurationFormatter"))
        val musicTrimmerDurationFormatter =
            scope.get<DurationFormatter>(named("musicTrimmerDurationFormatter"))
        val actionProvider = scope.get<MusicEditorActionProvider>()
        val trackDataValidator = scope.get<TrackDataValidator>()
        val draftManager = scope.get<DraftManager>()
        val equalizer = scope.get<Equalizer>()
        val equalizerEffectsHandler = scope.get<EqualizerEffectsHandler>()
        val confirmationDialogProvider = scope.get<ConfirmationDialogProvider>()
        val mediaResolutionProvider = scope.get<MediaResolutionProvider>()
        // Looked up under the editorVideoScaleType qualifier, the same name the object effect
        // editor factory uses, so both editors get whichever PlayerScaleType is registered under
        // it.
        val scaleType = scope.get<PlayerScaleType>(named("editorVideoScaleType"))
        val aspectRatioProvider = scope.get<AspectRatioProvider>()
        val audioTrackHolder = scope.get<AudioTrackHolder>()
        val thumbAspectProvider = scope.get<ThumbAspectProvider>()
        val thumbCollectorsCache = scope.get<ThumbCollectorsCache>()
        // Arguments are passed positionally in the constructor's order, which differs from the
        // resolution order above; because the two DurationFormatter values have the same type, the
        // compiler cannot catch them being swapped, so check any change against the
        // MusicEditorViewModel signature.
        return MusicEditorViewModel(
            context,
            previewPlayer,
            maskRendererFactory,
            effectsRepository,
            mediaSizeResolver,
            mediaResolutionProvider,
            vibrationManager,
            timelineDurationFormatter,
            sessionHelper,
            scaleType,
            aspectRatioProvider,
            thumbAspectProvider,
            musicEditorConfig,
            editMusicPlayer,
            musicTrimmerDurationFormatter,
            actionProvider,
            trackDataValidator,
            trackProvider,
            musicDataExtractor,
            voiceRecorder,
            draftManager,
            equalizer,
            equalizerEffectsHandler,
            confirmationDialogProvider,
            audioTrackHolder,
            thumbCollectorsCache
        )
    }
}
