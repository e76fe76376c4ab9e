/*
 * Builds an ObjectEffectEditorViewModel by resolving its collaborators from a Koin scope, shaped
 * as a Function2 so the object can serve as a Koin definition. It draws on the same playback,
 * rendering, timeline and thumbnail dependencies as the music editor factory, plus text styling,
 * sticker loading and captions services. Each lookup runs in sequence before the constructor call,
 * so any absent definition makes the whole factory throw and no view model is produced. Two
 * lookups rely on string qualifiers that are also used by the music editor factory.
 */
package com.fenriro.sdk.ve.flow.di

import android.content.Context
import com.fenriro.android.sdk.ve.timeline.`object`.ObjectEffectEditorViewModel
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorConfig
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.StickerLoader
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import com.fenriro.sdk.veui.data.captions.CaptionsProcess
import com.fenriro.sdk.veui.data.captions.CaptionsUtils
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import com.fenriro.sdk.veui.ui.TextOnVideoTypefaceProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object ObjectEffectEditorViewModelFactory : Function2<Scope, ParametersHolder, ObjectEffectEditorViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): ObjectEffectEditorViewModel {
        val context = scope.get<Context>()
        val previewPlayer = scope.get<VideoPlayerProvider>()
        val maskRendererFactory = scope.get<IMaskRendererFactory>()
        val effectsRepository = scope.get<EffectsRepository>()
        val editorConfig = scope.get<EditorConfig>()
        val sessionHelper = scope.get<EditorSessionHelper>()
        val objectEditorConfig = scope.get<ObjectEditorConfig>()
        val stickerLoader = scope.get<StickerLoader>()
        val mediaSizeResolver = scope.get<MediaSizeResolver>()
        val vibrationManager = scope.get<VibrationManager>()
        // Only the timeline formatter is needed here, so unlike the music editor there is no
        // second DurationFormatter that could be swapped positionally.
        val timelineDurationFormatter =
            scope.get<DurationFormatter>(named("timelineDurationFormatter"))
        val actionProvider = scope.get<ObjectEditorActionProvider>()
        val confirmationDialogProvider = scope.get<ConfirmationDialogProvider>()
        val mediaResolutionProvider = scope.get<MediaResolutionProvider>()
        // Same qualified scale type as the music editor, so both editors share whatever
        // PlayerScaleType is registered under that name.
        val scaleType = scope.get<PlayerScaleType>(named("editorVideoScaleType"))
        val aspectRatioProvider = scope.get<AspectRatioProvider>()
        val thumbAspectProvider = scope.get<ThumbAspectProvider>()
        val thumbCollectorsCache = scope.get<ThumbCollectorsCache>()
        val colorProvider = scope.get<TextOnVideoColorProvider>()
        val typefaceProvider = scope.get<TextOnVideoTypefaceProvider>()
        // The three captions collaborators are resolved together and passed as the constructor's
        // last three arguments, in the same order.
        val captionsProcess = scope.get<CaptionsProcess>()
        val captionsPreference = scope.get<CaptionsPreference>()
        val captionsUtils = scope.get<CaptionsUtils>()
        // Arguments are positional and follow the constructor's order, which differs from the
        // resolution order above; mediaResolutionProvider, for instance, comes after sessionHelper
        // here but directly after mediaSizeResolver in the music editor call, so copy orderings
        // between factories only after checking each signature.
        return ObjectEffectEditorViewModel(
            context,
            previewPlayer,
            maskRendererFactory,
            effectsRepository,
            mediaSizeResolver,
            vibrationManager,
            timelineDurationFormatter,
            sessionHelper,
            mediaResolutionProvider,
            scaleType,
            aspectRatioProvider,
            thumbAspectProvider,
            editorConfig,
            actionProvider,
            objectEditorConfig,
            stickerLoader,
            confirmationDialogProvider,
            thumbCollectorsCache,
            colorProvider,
            typefaceProvider,
            captionsProcess,
            captionsPreference,
            captionsUtils
        )
    }

}
