/*
 * Declares the video editor UI layer's dependency graph for Koin. One module value binds each
 * editor service, provider, dialog, network API and view model to a builder call. Bindings marked
 * single are shared across the container, and bindings marked factory are rebuilt on every
 * request. Only the EditorConfig binding has inline logic: it copies feature flags, limits and
 * delays from Android resources into one object. Koin resolves definitions lazily, so entry order
 * does not decide creation order, and nothing is active until the module value is loaded into a
 * Koin container started with an Android context.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.core.data.AudioPlayer
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.EditorMediaContentLoader
import com.fenriro.sdk.core.data.LastMediaResourceProvider
import com.fenriro.sdk.core.data.MediaContentChangeListener
import com.fenriro.sdk.core.data.MusicPlaybackParams
import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.core.data.SessionSerializer
import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.data.ViewProvider
import com.fenriro.sdk.core.domain.DraftConfig
import com.fenriro.sdk.core.domain.ImageConverter
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.media.gallery.SimpleMediaDataProvider
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.PopUpDialogProvider
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.core.ui.widget.blur.IBlur
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.ve.processing.Equalizer
import com.fenriro.sdk.ve.processing.FFmpegAudioProcessor
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.ExportParamsHolder
import com.fenriro.sdk.veui.data.InterestLoader
import com.fenriro.sdk.veui.data.StickerLoader
import com.fenriro.sdk.veui.data.VoiceRecorder
import com.fenriro.sdk.veui.data.captions.CaptionsApiService
import com.fenriro.sdk.veui.data.captions.CaptionsLoader
import com.fenriro.sdk.veui.data.stickers.GiphyApiService
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.domain.ColorGenerator
import com.fenriro.sdk.veui.domain.CoverProvider
import com.fenriro.sdk.veui.domain.DraftNameGenerator
import com.fenriro.sdk.veui.domain.EditorEffects
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.RepeatedAudioMaker
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider
import com.fenriro.sdk.veui.ui.InteractionOnVideoAppearanceParamsProvider
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import com.fenriro.sdk.veui.ui.TextOnVideoTypefaceProvider
import com.fenriro.sdk.veui.ui.autocut.AutoCutViewModel
import com.fenriro.sdk.veui.ui.cover.CoverImageViewModel
import com.fenriro.sdk.veui.ui.drafts.DraftsViewModel
import com.fenriro.sdk.veui.ui.editor.EditorViewModel
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoViewModel
import com.fenriro.sdk.veui.ui.loading.LoadingDialogProvider
import com.fenriro.sdk.veui.ui.sharing.SharingActionHandler
import com.fenriro.sdk.veui.ui.sharing.VideoSharingViewModel
import com.fenriro.sdk.veui.ui.sticker.EditorStickersViewModel
import com.fenriro.sdk.veui.ui.trimmer.TrimmerActionsProvider
import com.fenriro.sdk.veui.ui.trimmer.VideoTrimmerViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.util.Comparator

/**
 * The module is an instance property, so every instance of this class builds its own module object
 * holding a fresh set of the same definitions.
 */
class VeUiSdkKoinModule {

    /**
     * Within this block, single means one lazily created instance per Koin container, while
     * factory runs its lambda again on every get or inject. Bindings that share a type are kept
     * apart only by their named qualifier.
     */
    val module = module {
        single<LoadingDialogProvider> { loadingDialogProvider() }

        // This is a factory binding, so each consumer receives its own ImageLoader rather than a
        // shared one.
        factory<ImageLoader> { imageLoader() }

        // No explicit type is given, so the binding's type is whatever taskDelayMs() returns. A
        // consumer must request that same type together with the qualifier "taskDelayMs", or Koin
        // cannot resolve it.
        single(named("taskDelayMs")) { taskDelayMs() }

        single(named("slideShowSourceVideoDurationMs")) { slideShowSourceVideoDurationMs() }

        // The config is built once, on first request, so resources are read only at that moment.
        // Values selected later by a different resource configuration never reach this object.
        // androidContext() throws if Koin was started without an Android context.
        single<EditorConfig> {
            val config = EditorConfig()
            config.startSquareCamera = androidContext().getBooleanResCompat(R.bool.ve_camera_is_square)
            config.startSquareGallery = androidContext().getBooleanResCompat(R.bool.ve_gallery_is_square)
            config.applySquareReelTransform =
                androidContext().getBooleanResCompat(R.bool.ve_apply_square_reel_transform)
            config.isSpeedEnabled = androidContext().getBooleanResCompat(R.bool.ve_speed_utility_enabled)
            config.isSpeedGuidesEnabled = androidContext().getBooleanResCompat(R.bool.ve_speed_guides_enabled)
            // Resources.getInteger throws Resources.NotFoundException for a missing id. The preset
            // index is stored as it comes and is not range-checked here.
            config.speedPresetIndex = androidContext().resources.getInteger(R.integer.ve_speed_preset_index)
            config.isSpeedBeatEdit = androidContext().getBooleanResCompat(R.bool.ve_speed_beat_edit)
            // This flag is fixed in code rather than read from a resource, so resource overlays
            // cannot turn it on.
            config.isForceMetronome = false
            config.isAudioInTextEnabled = androidContext().getBooleanResCompat(R.bool.ve_audio_in_text_enabled)
            config.speedUpScaleFactor = androidContext().resources.getInteger(R.integer.ve_speed_up_factor)
            config.enableSlowMotion = androidContext().getBooleanResCompat(R.bool.ve_slow_motion_enabled)
            config.isSoundEnhancerEnabled = androidContext().getBooleanResCompat(R.bool.ve_audio_brush_enabled)
            config.isVoiceModulatorEnabled = androidContext().getBooleanResCompat(R.bool.ve_voice_modulator_enabled)
            config.mainTrackColorFilterResId =
                androidContext().resources.getInteger(R.integer.ve_main_track_color_filter)
            // The integer resource is widened to Long milliseconds; for example, a resource value
            // of 300 becomes 300L.
            config.saveDraftActionDelay =
                androidContext().resources.getInteger(R.integer.ve_save_draft_action_delay_ms).toLong()
            config.isExternalAudioEnabled = androidContext().getBooleanResCompat(R.bool.ve_external_audio_enabled)
            config.showImagesOnTimeline = androidContext().getBooleanResCompat(R.bool.ve_show_images_on_timeline)
            config.canceledVideoColorFilterResId =
                androidContext().resources.getInteger(R.integer.ve_canceled_video_color_filter)
            config.isBackgroundEnabled = androidContext().getBooleanResCompat(R.bool.ve_background_enabled)
            config.isSaveDraftEnabled = androidContext().getBooleanResCompat(R.bool.ve_save_draft_enabled)
            config.isTransitionEnabled = androidContext().getBooleanResCompat(R.bool.ve_transition_enabled)
            config.isEditBeatEnabled = androidContext().getBooleanResCompat(R.bool.ve_edit_beat_enabled)
            config.isSoundEnhancerManually =
                androidContext().getBooleanResCompat(R.bool.ve_audio_brush_manual)
            config.isTimeToBeatInRecordEnabled =
                androidContext().getBooleanResCompat(R.bool.ve_time_to_beat_in_record_enabled)
            config.isArEventListenerEnabled =
                androidContext().getBooleanResCompat(R.bool.ve_ar_event_listener_enabled)
            config.isTransitionShowOnTouch =
                androidContext().getBooleanResCompat(R.bool.ve_show_transition_on_touch)
            config.maxStickersCount = androidContext().resources.getInteger(R.integer.ve_stickers_max_count)
            config.maxCaptionsCount = androidContext().resources.getInteger(R.integer.ve_captions_max_count)
            // Because the source is an Int resource, the largest duration it can express is
            // Int.MAX_VALUE ms, about 24.8 days. A value of 60000 becomes 60000L, which is one
            // minute.
            config.maxVideoSourceDurationMs =
                androidContext().resources.getInteger(R.integer.ve_max_video_source_duration_ms).toLong()
            config.maxSlideShowVideoCount =
                androidContext().resources.getInteger(R.integer.ve_slideshow_max_video_count)
            config.minVideoSourceDurationMs =
                androidContext().resources.getInteger(R.integer.ve_min_video_source_duration_ms).toLong()
            // This flag comes from the resource about maximum input duration with audio trimming,
            // so its meaning is tied to that resource's name rather than the field's name.
            config.isExportWithAudioTrimEnabled =
                androidContext().getBooleanResCompat(R.bool.ve_set_max_video_input_duration_audio_trimming_enabled)

            // The labeled return hands the filled config back as the single instance. Any later
            // mutation of its var fields is seen by every holder.
            return@single config
        }

        // AudioPlayer is a factory, so two screens that inject it get separate players and do not
        // share playback state.
        factory<AudioPlayer> { audioPlayer() }

        single<EditorSessionHelper> { editorSessionHelper() }

        single<SessionParamsProvider> { sessionParamsProvider() }

        single<EditorMediaContentLoader> { editorMediaContentLoader() }

        single<MediaContentChangeListener> { mediaContentChangeListener() }

        single<LastMediaResourceProvider> { lastMediaResourceProvider() }

        single<SimpleMediaDataProvider> { simpleMediaDataProvider() }

        single(named("minVideoSourceDuration")) { minVideoSourceDuration() }

        // Both ContentFeatureProvider bindings use star projections and differ only by qualifier.
        // A request without one of these exact names matches neither of them.
        single<ContentFeatureProvider<*, *>>(named("musicTrackProvider")) { musicTrackProvider() }

        single<ContentFeatureProvider<*, *>>(named("mediaDataProvider")) { mediaDataProvider() }

        // The rating is a plain String bound under a name, so any String lookup for it must pass
        // named("giphyRating").
        single<String>(named("giphyRating")) { giphyRating() }

        single<StickerLoader> { stickerLoader() }

        single<InterestLoader> { interestLoader() }

        // A new analytics reporter is built for each injection.
        factory<AppAnalytics.Reporter> { analyticsReporter() }

        single<TextOnVideoTypefaceProvider> { textOnVideoTypefaceProvider() }

        single<TextOnVideoColorProvider> { textOnVideoColorProvider() }

        single<InteractionOnVideoAppearanceParamsProvider> { interactionOnVideoAppearanceParamsProvider() }

        single<ColorGenerator> { colorGenerator() }

        single<EditorEffects> { editorEffects() }

        single<VibrationManager> { vibrationManager() }

        factory<ImageConverter> { imageConverter() }

        factory<IBlur> { blur() }

        single<SessionSerializer> { sessionSerializer() }

        single<ConfirmationDialogProvider> { confirmationDialogProvider() }

        single<MusicPlaybackParams> { musicPlaybackParams() }

        // The gallery and draft formatters share one type. Swapping the qualifier strings at a
        // call site silently swaps the formatting used.
        single<DurationFormatter>(named("galleryDurationFormatter")) { galleryDurationFormatter() }

        single<DurationFormatter>(named("draftDurationFormatter")) { draftDurationFormatter() }

        single<TrackDataValidator> { trackDataValidator() }

        // This binding is registered under the star-projected Comparator<*> with no qualifier, so
        // every unqualified Comparator<*> request receives this factory's output.
        factory<Comparator<*>> { comparator() }

        factory<Equalizer> { equalizer() }

        // The view provider is a factory under a qualifier, so each request yields a fresh
        // provider.
        factory<ViewProvider>(named("thumbAnimationView")) { thumbAnimationView() }

        factory<DraftConfig> { draftConfig() }

        // The scale type is rebuilt per request under the "editorVideoScaleType" name rather than
        // cached.
        factory<PlayerScaleType>(named("editorVideoScaleType")) { editorVideoScaleType() }

        single<RepeatedAudioMaker> { repeatedAudioMaker() }

        // Two PopUpDialogProvider singles coexist; this one and the "draftOptionsDialog" one are
        // told apart only by qualifier.
        single<PopUpDialogProvider>(named("editorBackDialog")) { editorBackDialog() }

        single<CoverProvider> { coverProvider() }

        single<EffectsRepository> { effectsRepository() }

        single<VoiceRecorder> { voiceRecorder() }

        single<PopUpDialogProvider>(named("draftOptionsDialog")) { draftOptionsDialog() }

        // The name generator is a factory, so each consumer gets its own instance.
        factory<DraftNameGenerator> { draftNameGenerator() }

        single<GiphyApiService> { giphyApiService() }

        single<ExportParamsHolder> { exportParamsHolder() }

        single<StickerKeyProvider> { stickerKeyProvider() }

        // Session providers are singles, so every screen in the container reads and writes the
        // same session holder.
        single<EditorSessionProvider> { editorSessionProvider() }

        single<VideoTrimmerSessionProvider> { videoTrimmerSessionProvider() }

        // The thumb collector cache is a single and so lives for the whole container, shared by
        // all consumers.
        single<ThumbCollectorsCache> { thumbCollectorsCache() }

        single<ThumbAspectProvider> { thumbAspectProvider() }

        single<TrimmerActionsProvider> { trimmerActionsProvider() }

        single<SharingActionHandler> { sharingActionHandler() }

        // View models are registered with plain factory rather than a lifecycle-aware binding, so
        // each get builds a new view model instance.
        factory<VideoTrimmerViewModel> { videoTrimmerViewModel() }

        factory<EditorViewModel> { editorViewModel() }

        factory<CoverImageViewModel> { coverImageViewModel() }

        factory<EditorStickersViewModel> { editorStickersViewModel() }

        factory<InteractionOnVideoViewModel> { interactionOnVideoViewModel() }

        factory<DraftsViewModel> { draftsViewModel() }

        factory<VideoSharingViewModel> { videoSharingViewModel() }

        factory<AutoCutViewModel> { autoCutViewModel() }

        // The captions API service and its loader are both singles, so one service instance backs
        // all caption loading.
        single<CaptionsApiService> { captionsApiService() }

        single<CaptionsLoader> { captionsLoader() }

        // A single FFmpeg audio processor is shared by every consumer in the container.
        single<FFmpegAudioProcessor> { ffmpegAudioProcessor() }
    }
}
