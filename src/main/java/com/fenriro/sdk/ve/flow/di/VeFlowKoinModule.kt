/*
 * Declares the Koin dependency graph for the video editor flow: it binds camera, timeline, music,
 * object, blur, captions, draft and export interfaces to concrete classes or to definition
 * callables. Bindings declared with single are built once per Koin container and cached, while
 * factory builds a new object on every resolution. Most definitions hand the current Scope
 * (`this`) and the caller's ParametersHolder (`it`) to an external callable, which can then
 * resolve its own dependencies and read call-site parameters. Several types are bound more than
 * once, and each such binding is told apart only by a named qualifier.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.camera.CameraSdkManagerProvider
import com.fenriro.android.sdk.camera.FenriroCameraSdkManagerProvider
import com.fenriro.android.sdk.ve.timeline.blur.BlurEffectEditorViewModel
import com.fenriro.android.sdk.ve.timeline.blur.data.BlurEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.music.EditMusicPlayer
import com.fenriro.android.sdk.ve.timeline.music.MusicEditorViewModel
import com.fenriro.android.sdk.ve.timeline.music.data.EqualizerEffectsHandler
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorConfig
import com.fenriro.android.sdk.ve.timeline.`object`.ObjectEffectEditorViewModel
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorConfig
import com.fenriro.sdk.arcloud.data.source.remote.NetworkExceptionProvider
import com.fenriro.sdk.cameraui.data.CameraAREffectHandler
import com.fenriro.sdk.cameraui.data.CameraConfig
import com.fenriro.sdk.cameraui.data.CameraExposureAnimationProvider
import com.fenriro.sdk.cameraui.data.CameraFacingManager
import com.fenriro.sdk.cameraui.data.CameraPreference
import com.fenriro.sdk.cameraui.data.CameraRecordingAnimationProvider
import com.fenriro.sdk.cameraui.data.CameraRecordingModesProvider
import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import com.fenriro.sdk.cameraui.data.CameraTimerActionProvider
import com.fenriro.sdk.cameraui.data.CameraTimerAnimationProvider
import com.fenriro.sdk.cameraui.data.CameraTimerStateProvider
import com.fenriro.sdk.cameraui.data.CameraTimerUpdateProvider
import com.fenriro.sdk.cameraui.data.CheckableThumbsHolder
import com.fenriro.sdk.cameraui.data.PipLayoutProvider
import com.fenriro.sdk.cameraui.data.SlideshowVideoDurationProvider
import com.fenriro.sdk.cameraui.domain.CameraMuteMicConfig
import com.fenriro.sdk.cameraui.session.CameraSessionProvider
import com.fenriro.sdk.cameraui.ui.CameraViewModel
import com.fenriro.sdk.cameraui.ui.alert.ResetDialogProvider
import com.fenriro.sdk.core.EditorUtilityManager
import com.fenriro.sdk.core.EmptyUtilityManager
import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.core.data.AnimationProvider
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.BitmapLoader
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.DraftsHelper
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.EnabledEffectsProvider
import com.fenriro.sdk.core.data.MediaDataGalleryValidationWrapper
import com.fenriro.sdk.core.data.OrderProvider
import com.fenriro.sdk.core.data.SessionExportManager
import com.fenriro.sdk.core.data.StorageProviderFactory
import com.fenriro.sdk.core.data.TextOnMaskHandler
import com.fenriro.sdk.core.domain.ActionHandler
import com.fenriro.sdk.core.domain.ActionPerIntervalHandler
import com.fenriro.sdk.core.domain.EffectPlayerActionDataManager
import com.fenriro.sdk.core.domain.ImageToVideoMaker
import com.fenriro.sdk.core.domain.MediaNavigationProcessor
import com.fenriro.sdk.core.domain.MusicDataExtractor
import com.fenriro.sdk.core.pip.PictureInPictureProvider
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.export.data.ExportBundleProvider
import com.fenriro.sdk.export.data.ExportSessionHelper
import com.fenriro.sdk.ve.flow.ExportResultHandler
import com.fenriro.sdk.ve.di.AppAnalyticsEventConverterDefinition
import com.fenriro.sdk.ve.flow.DefaultExternalDraftInterceptor
import com.fenriro.sdk.ve.flow.ExternalDraftInterceptor
import com.fenriro.sdk.ve.flow.VideoCreationViewModel
import com.fenriro.sdk.ve.flow.export.DraftExportSessionHelper
import com.fenriro.sdk.arcloud.data.source.remote.ArCloudNetworkExceptionProvider
import com.fenriro.sdk.ve.flow.provider.PlayerPictureInPictureProvider
import com.fenriro.sdk.ve.flow.mediacontent.MediaContentObserver
import com.fenriro.sdk.ve.flow.session.SessionManager
import com.fenriro.sdk.ve.flow.session.serializer.SessionExportManagerType
import com.fenriro.sdk.veui.data.EditorAREffectHandler
import com.fenriro.sdk.veui.data.MusicEditorLauncher
import com.fenriro.sdk.veui.data.ObjectEffectEditorFeatureProvider
import com.fenriro.sdk.veui.data.captions.CaptionResultsParser
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import com.fenriro.sdk.veui.data.captions.CaptionsProcess
import com.fenriro.sdk.veui.data.captions.CaptionsProcessor
import com.fenriro.sdk.veui.data.captions.CaptionsUtils
import com.fenriro.sdk.veui.domain.TimelineViewProvider

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Job

import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Each instance builds its own Module object when it is constructed, because `module` is
 * initialised in the property initializer; the definition lambdas inside are stored, not run.
 */
class VeFlowKoinModule {

    /**
     * The lambdas below run only when Koin resolves their type, except the two createdAtStart
     * singles, which Koin builds as soon as it starts.
     */
    val module = module {
        single<NetworkExceptionProvider> {
            ArCloudNetworkExceptionProvider()
        }

        single<MediaContentObserver> {
            // The second argument is resolved by type through get(); if no loaded module binds
            // that type, Koin throws on the first resolution of MediaContentObserver rather than
            // when the module is loaded.
            MediaContentObserver(androidContext(), get())
        }

        // For a single, the parameters in `it` only matter on the first resolution: a later get
        // with different parametersOf values still returns the instance built from the first
        // call's values.
        single<ExportBundleProvider> {
            ExportBundleProviderFactory(this, it)
        }

        single<ExportSessionHelper> {
            // Both constructor arguments are resolved by type from the same container, so the
            // matching bindings must be loaded before the first export session helper is
            // requested.
            DraftExportSessionHelper(get(), get())
        }

        single<CameraSdkManagerProvider> {
            // Takes the application context from androidContext(), so Koin must have been started
            // with an Android context or this resolution fails.
            FenriroCameraSdkManagerProvider(androidContext(), get(), get())
        }

        single<ExportResultHandler> {
            ExportResultHandler()
        }

        single<ExternalDraftInterceptor> {
            DefaultExternalDraftInterceptor()
        }

        single<PictureInPictureProvider> {
            PlayerPictureInPictureProvider(get())
        }

        single<EditorUtilityManager> {
            EmptyUtilityManager()
        }

        // The four OrderProvider singles share one definition but have different qualifiers, so
        // each name gets its own cached instance; an unqualified get<OrderProvider>() matches none
        // of them.
        single<OrderProvider>(named("colorFilterOrderProvider")) {
            EmptyOrderProviderDefinition(this, it)
        }

        single<OrderProvider>(named("maskOrderProvider")) {
            EmptyOrderProviderDefinition(this, it)
        }

        single<OrderProvider>(named("fxEffectsOrderProvider")) {
            EmptyOrderProviderDefinition(this, it)
        }

        single<OrderProvider>(named("transitionEffectsOrderProvider")) {
            EmptyOrderProviderDefinition(this, it)
        }

        // Bound only under a name, so consumers must request EnabledEffectsProvider with the same
        // qualifier.
        single<EnabledEffectsProvider>(named("fxEffectsProvider")) {
            EnabledEffectsProvider()
        }

        factory<ActionHandler> {
            // A factory, so each consumer gets its own ActionPerIntervalHandler and does not share
            // any interval state it holds with other consumers.
            ActionPerIntervalHandler()
        }

        factory<VideoCreationViewModel> {
            // Koin keeps no reference to factory results, so each resolution yields a new
            // VideoCreationViewModel, and keeping it across configuration changes is left to
            // whoever holds it.
            VideoCreationViewModelDefinition(this, it)
        }

        factory<CameraViewModel> {
            CameraViewModelDefinition(this, it)
        }

        single<MediaNavigationProcessor> {
            MediaNavigationProcessor()
        }

        factory<CameraMuteMicConfig> {
            CameraMuteMicConfig()
        }

        factory<CheckableThumbsHolder> {
            CheckableThumbsHolderFactory(this, it)
        }

        // The four formatter factories build the same default DurationFormatter; the qualifiers
        // exist so each screen can ask for its own binding, and each get returns a fresh object.
        factory<DurationFormatter>(named("handsFreeTimelineDurationFormatter")) {
            DurationFormatter()
        }

        factory<DurationFormatter>(named("handsFreeTimerDurationFormatter")) {
            DurationFormatter()
        }

        factory<DurationFormatter>(named("videoTimeIntervalFormatter")) {
            DurationFormatter()
        }

        factory<DurationFormatter>(named("cameraTimelineDurationFormatter")) {
            DurationFormatter()
        }

        // These two formatters are singles built by their own definitions, so the music trimmer
        // and the timeline each reuse one cached formatter.
        single<DurationFormatter>(named("musicTrimmerDurationFormatter")) {
            MusicTrimmerDurationFormatterDefinition(this, it)
        }

        single<DurationFormatter>(named("timelineDurationFormatter")) {
            TimelineDurationFormatterDefinition(this, it)
        }

        single<PipLayoutProvider> {
            PipLayoutProviderFactory(this, it)
        }

        factory<MusicEditorViewModel> {
            // A factory, so every request gets a separate MusicEditorViewModel built from the
            // caller's parameters.
            MusicEditorViewModelFactory(this, it)
        }

        single<CaptionsPreference> {
            CaptionsPreferenceFactory(this, it)
        }


        factory<ObjectEffectEditorViewModel> {
            ObjectEffectEditorViewModelFactory(this, it)
        }

        factory<BlurEffectEditorViewModel> {
            // The `Xxx()(this, it)` form first constructs a factory object and then calls it
            // through its invoke operator, so a new factory object is made each time this lambda
            // runs.
            BlurEffectEditorViewModelFactory()(this, it)
        }

        factory<ObjectEditorActionProvider> {
            ObjectEditorActionProviderFactory()(this, it)
        }

        factory<MusicEditorActionProvider> {
            MusicEditorActionProviderFactory()(this, it)
        }

        factory<BlurEditorActionProvider> {
            BlurEditorActionProviderFactory()(this, it)
        }

        factory<EditMusicPlayer> {
            EditMusicPlayerFactory()(this, it)
        }

        factory<MusicDataExtractor> {
            MusicDataExtractorFactory()(this, it)
        }

        // Two TimelineViewProvider singles for the music and object tracks; the qualifier decides
        // which cached instance a timeline receives.
        single<TimelineViewProvider>(named("musicEffectTimelineViewProvider")) {
            MusicTimelineViewProviderFactory()(this, it)
        }

        single<TimelineViewProvider>(named("objectEffectTimelineViewProvider")) {
            ObjectEffectTimelineViewProviderFactory()(this, it)
        }

        single<TextOnMaskHandler> {
            TextOnMaskHandlerFactory()(this, it)
        }

        factory<CameraRecordingAnimationProvider> {
            // The recording, timer and exposure animation providers are factories, so each camera
            // screen gets its own instances.
            RecordButtonAnimationProviderFactory()(this, it)
        }

        factory<CameraTimerAnimationProvider> {
            CameraTimerAnimationProviderFactory()(this, it)
        }

        factory<CameraTimerActionProvider> {
            CameraTimerActionProviderFactory()(this, it)
        }

        factory<CameraTimerStateProvider> {
            DefaultTimerStateProviderFactory()(this, it)
        }

        // The only AnimationProvider binding here is named, so an unqualified request for
        // AnimationProvider finds nothing in this module.
        factory<AnimationProvider>(named("voiceRecordTimerAnimationProvider")) {
            VoiceRecordTimerAnimationProviderDefinition(this, it)
        }

        factory<CameraExposureAnimationProvider> {
            CameraExposureAnimationProviderDefinition(this, it)
        }

        single<ImageToVideoMaker> {
            // From here on, most editor and camera helpers are singles, so every screen in the
            // flow sees the same ImageToVideoMaker, config and session-helper instances.
            ImageToVideoMakerDefinition(this, it)
        }

        single<MusicEditorLauncher> {
            MusicEditorLauncherDefinition(this, it)
        }

        single<CameraSessionHelper> {
            CameraSessionHelperDefinition(this, it)
        }

        single<AudioTrackHolder> {
            AudioTrackHolderDefinition(this, it)
        }

        single<MusicEditorConfig> {
            MusicEditorConfigDefinition(this, it)
        }

        single<ObjectEditorConfig> {
            ObjectEditorConfigDefinition(this, it)
        }

        single<CameraConfig> {
            CameraConfigDefinition(this, it)
        }

        // Generic arguments are erased, so Koin indexes this binding by Comparator plus the
        // qualifier. Because it returns 0 for every pair, a stable sort keeps the input order: [b,
        // a] stays [b, a].
        factory<Comparator<Any>>(named("maskDirEffectsComparator")) {
            Comparator { _, _ ->
                0
            }
        }

        single<CameraTimerUpdateProvider> {
            CameraTimerUpdateProviderDefinition(this, it)
        }

        single<SlideshowVideoDurationProvider> {
            SlideshowVideoDurationProviderDefinition(this, it)
        }

        // Created when Koin starts rather than on first use, so any failure inside
        // DraftManagerDefinition shows up at startup.
        single<DraftManager>(createdAtStart = true) {
            DraftManagerDefinition(this, it)
        }

        single<StorageProviderFactory> {
            StorageProviderFactoryDefinition(this, it)
        }

        single<BitmapLoader> {
            BitmapLoaderDefinition(this, it)
        }

        factory<CameraAREffectHandler> {
            CameraAREffectHandlerFactory(this, it)
        }

        single<EffectPlayerActionDataManager> {
            EffectPlayerActionDataManagerDefinition(this, it)
        }

        factory<EditorAREffectHandler> {
            EditorAREffectHandlerFactory(this, it)
        }

        single<ObjectEffectEditorFeatureProvider> {
            ObjectEffectEditorFeatureDefinition(this, it)
        }

        factory<EqualizerEffectsHandler> {
            EqualizerEffectsHandlerFactory(this, it)
        }

        single<CameraPreference> {
            CameraPreferenceDefinition(this, it)
        }

        single<CameraFacingManager> {
            CameraFacingManagerDefinition(this, it)
        }

        single<AppAnalytics.AppAnalyticsEventConverter> {
            // This binding's definition is imported from the com.fenriro.sdk.ve.di package rather
            // than declared alongside the others.
            AppAnalyticsEventConverterDefinition(this, it)
        }

        // No consumer has to request this Job: the eager single runs
        // AnalyticsInitializerDefinition once per container when Koin starts, and the qualifier
        // keeps it apart from any other Job binding.
        single<Job>(named("analyticsInitializer"), createdAtStart = true) {
            AnalyticsInitializerDefinition(this, it)
        }

        single<CameraSessionProvider> {
            CameraSessionProviderDefinition(this, it)
        }

        single<SessionManager> {
            SessionManagerDefinition(this, it)
        }

        single<DraftsHelper> {
            DraftsHelperDefinition(this, it)
        }

        factory<Boolean>(named("videoEditorSingleVideoMode")) {
            // A factory, so the Boolean is worked out again on every get instead of being cached
            // at first use.
            VideoEditorSingleVideoModeDefinition(this, it)
        }

        single<ResetDialogProvider> {
            ResetDialogProviderDefinition(this, it)
        }

        single<CameraRecordingModesProvider> {
            CameraRecordingModesProviderDefinition(this, it)
        }

        // The generic arguments Draft and FragmentActivity are erased at runtime, so the named
        // qualifier is what tells this binding apart from other ContentFeatureProvider bindings.
        factory<ContentFeatureProvider<Draft, FragmentActivity>>(named("draftsContentProvider")) {
            DraftsContentProviderDefinition(this, it)
        }

        factory<SessionExportManagerType> {
            // The export type is resolved afresh on each request, so consumers read the current
            // result of its definition.
            SessionExportManagerTypeDefinition(this, it)
        }

        single<CaptionsProcessor> {
            // The four captions components are singles, so processor, process, utilities and
            // parser are each shared across every caller in the container.
            CaptionsProcessorDefinition(this, it)
        }

        single<CaptionsProcess> {
            CaptionsProcessDefinition(this, it)
        }

        single<CaptionsUtils> {
            CaptionsUtilsDefinition(this, it)
        }

        single<CaptionResultsParser> {
            CaptionResultsParserDefinition(this, it)
        }
        factory<SessionExportManager> {
            // A factory, so each export gets its own SessionExportManager, unlike the shared
            // DraftManager and SessionManager singles.
            VeFlowKoinModuleSessionExportManagerFactory()(this, it)
        }

        single<MediaDataGalleryValidationWrapper> {
            // A single built through the same factory-object-then-invoke form, so the validation
            // wrapper is created once and reused.
            VeFlowKoinModuleMediaDataGalleryValidationWrapperFactory()(this, it)
        }
    }
}
