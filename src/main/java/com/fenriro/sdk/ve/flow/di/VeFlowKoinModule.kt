package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.camera.CameraSdkManagerProvider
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
import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.core.data.AnimationProvider
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.BitmapLoader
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
import com.fenriro.sdk.core.domain.EffectPlayerActionDataManager
import com.fenriro.sdk.core.domain.ImageToVideoMaker
import com.fenriro.sdk.core.domain.MediaNavigationProcessor
import com.fenriro.sdk.core.domain.MusicDataExtractor
import com.fenriro.sdk.core.pip.PictureInPictureProvider
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.export.data.ExportBundleProvider
import com.fenriro.sdk.export.data.ExportSessionHelper
import com.fenriro.sdk.ve.flow.ExportResultHandler
import com.fenriro.sdk.ve.flow.ExternalDraftInterceptor
import com.fenriro.sdk.ve.flow.VideoCreationViewModel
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

import kotlinx.coroutines.Job

import org.koin.core.qualifier.named
import org.koin.dsl.module

class VeFlowKoinModule {

    /**
     * In this module, single gives one lazily created instance per Koin container. Factory gives a
     * new instance on every lookup, so factory-bound objects keep no state between injections.
     */
    val module = module {
        single<NetworkExceptionProvider> {
            NetworkExceptionProvider()
        }

        single<MediaContentObserver> {
            MediaContentObserver()
        }

        single<ExportBundleProvider> {
            ExportBundleProvider()
        }

        single<ExportSessionHelper> {
            ExportSessionHelper()
        }

        single<CameraSdkManagerProvider> {
            CameraSdkManagerProvider()
        }

        single<ExportResultHandler> {
            ExportResultHandler()
        }

        single<ExternalDraftInterceptor> {
            ExternalDraftInterceptor()
        }

        single<PictureInPictureProvider> {
            PictureInPictureProvider()
        }

        single<EditorUtilityManager> {
            EditorUtilityManager()
        }

        // Four OrderProvider singletons are registered under different qualifiers. Each name
        // resolves to its own instance, so ordering state for color filters, masks, FX and
        // transitions is never shared. Lookups must pass the matching named qualifier.
        single<OrderProvider>(named("colorFilterOrderProvider")) {
            OrderProvider()
        }

        single<OrderProvider>(named("maskOrderProvider")) {
            OrderProvider()
        }

        single<OrderProvider>(named("fxEffectsOrderProvider")) {
            OrderProvider()
        }

        single<OrderProvider>(named("transitionEffectsOrderProvider")) {
            OrderProvider()
        }

        // This provider is only reachable through the fxEffectsProvider qualifier.
        single<EnabledEffectsProvider>(named("fxEffectsProvider")) {
            EnabledEffectsProvider()
        }

        // ActionHandler is a factory, so each consumer holds its own handler rather than a shared
        // one.
        factory<ActionHandler> {
            ActionHandler()
        }

        // View models are bound with factory, not Koin's viewModel DSL. Each lookup returns a new
        // instance, and this definition does not retain it in a ViewModelStore.
        factory<VideoCreationViewModel> {
            VideoCreationViewModel()
        }

        factory<CameraViewModel> {
            CameraViewModel()
        }

        single<MediaNavigationProcessor> {
            MediaNavigationProcessor()
        }

        factory<CameraMuteMicConfig> {
            CameraMuteMicConfig()
        }

        factory<CheckableThumbsHolder> {
            CheckableThumbsHolder()
        }

        // These formatter qualifiers are factories, so every injection gets a fresh
        // DurationFormatter. The music trimmer and timeline formatters below are singles and are
        // shared by all their consumers.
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

        single<DurationFormatter>(named("musicTrimmerDurationFormatter")) {
            DurationFormatter()
        }

        single<DurationFormatter>(named("timelineDurationFormatter")) {
            DurationFormatter()
        }

        single<PipLayoutProvider> {
            PipLayoutProvider()
        }

        factory<MusicEditorViewModel> {
            MusicEditorViewModel()
        }

        single<CaptionsPreference> {
            CaptionsPreference()
        }


        factory<ObjectEffectEditorViewModel> {
            ObjectEffectEditorViewModel()
        }

        factory<BlurEffectEditorViewModel> {
            BlurEffectEditorViewModel()
        }

        factory<ObjectEditorActionProvider> {
            ObjectEditorActionProvider()
        }

        factory<MusicEditorActionProvider> {
            MusicEditorActionProvider()
        }

        factory<BlurEditorActionProvider> {
            BlurEditorActionProvider()
        }

        factory<EditMusicPlayer> {
            EditMusicPlayer()
        }

        factory<MusicDataExtractor> {
            MusicDataExtractor()
        }

        // Music and object effect timelines each get their own singleton TimelineViewProvider,
        // kept apart by qualifier.
        single<TimelineViewProvider>(named("musicEffectTimelineViewProvider")) {
            TimelineViewProvider()
        }

        single<TimelineViewProvider>(named("objectEffectTimelineViewProvider")) {
            TimelineViewProvider()
        }

        single<TextOnMaskHandler> {
            TextOnMaskHandler()
        }

        factory<CameraRecordingAnimationProvider> {
            CameraRecordingAnimationProvider()
        }

        factory<CameraTimerAnimationProvider> {
            CameraTimerAnimationProvider()
        }

        factory<CameraTimerActionProvider> {
            CameraTimerActionProvider()
        }

        factory<CameraTimerStateProvider> {
            CameraTimerStateProvider()
        }

        factory<AnimationProvider>(named("voiceRecordTimerAnimationProvider")) {
            AnimationProvider()
        }

        factory<CameraExposureAnimationProvider> {
            CameraExposureAnimationProvider()
        }

        single<ImageToVideoMaker> {
            ImageToVideoMaker()
        }

        single<MusicEditorLauncher> {
            MusicEditorLauncher()
        }

        single<CameraSessionHelper> {
            CameraSessionHelper()
        }

        single<AudioTrackHolder> {
            AudioTrackHolder()
        }

        single<MusicEditorConfig> {
            MusicEditorConfig()
        }

        single<ObjectEditorConfig> {
            ObjectEditorConfig()
        }

        single<CameraConfig> {
            CameraConfig()
        }

        // This comparator returns 0 for every pair, so all elements compare equal. A stable sort
        // such as sortedWith keeps them in their input order. It is a factory, so each lookup gets
        // a new comparator.
        factory<Comparator<Any>>(named("maskDirEffectsComparator")) {
            Comparator { _, _ ->
                0
            }
        }

        single<CameraTimerUpdateProvider> {
            CameraTimerUpdateProvider()
        }

        single<SlideshowVideoDurationProvider> {
            SlideshowVideoDurationProvider()
        }

        // createdAtStart makes Koin build the DraftManager as soon as the module is loaded, not on
        // first injection. Any setup it does therefore runs at startup even if no screen asks for
        // drafts.
        single<DraftManager>(createdAtStart = true) {
            DraftManager()
        }

        single<StorageProviderFactory> {
            StorageProviderFactory()
        }

        single<BitmapLoader> {
            BitmapLoader()
        }

        factory<CameraAREffectHandler> {
            CameraAREffectHandler()
        }

        single<EffectPlayerActionDataManager> {
            EffectPlayerActionDataManager()
        }

        factory<EditorAREffectHandler> {
            EditorAREffectHandler()
        }

        single<ObjectEffectEditorFeatureProvider> {
            ObjectEffectEditorFeatureProvider()
        }

        factory<EqualizerEffectsHandler> {
            EqualizerEffectsHandler()
        }

        single<CameraPreference> {
            CameraPreference()
        }

        single<CameraFacingManager> {
            CameraFacingManager()
        }

        single<AppAnalytics.AppAnalyticsEventConverter> {
            AppAnalytics.AppAnalyticsEventConverter()
        }

        // This Job is also created eagerly at start. Job() with no parent is active until it is
        // completed or cancelled, and cancelling it affects nothing else. All consumers of this
        // qualifier share this one instance.
        single<Job>(named("analyticsInitializer"), createdAtStart = true) {
            Job()
        }

        single<CameraSessionProvider> {
            CameraSessionProvider()
        }

        single<SessionManager> {
            SessionManager()
        }

        single<DraftsHelper> {
            DraftsHelper()
        }

        // The qualifier is required because a plain Boolean type cannot identify this setting on
        // its own. The factory yields false on every lookup, so single-video mode stays off.
        factory<Boolean>(named("videoEditorSingleVideoMode")) {
            false
        }

        single<ResetDialogProvider> {
            ResetDialogProvider()
        }

        single<CameraRecordingModesProvider> {
            CameraRecordingModesProvider()
        }

        factory<ContentFeatureProvider>(named("draftsContentProvider")) {
            ContentFeatureProvider()
        }

        // Both the export manager type and the SessionExportManager at the bottom are factories.
        // Each export lookup gets new instances rather than reusing a previous session's.
        factory<SessionExportManagerType> {
            SessionExportManagerType()
        }

        // The caption processing, parsing and preference objects are singletons, so caption state
        // is shared across every screen that injects them.
        single<CaptionsProcessor> {
            CaptionsProcessor()
        }

        single<CaptionsProcess> {
            CaptionsProcess()
        }

        single<CaptionsUtils> {
            CaptionsUtils()
        }

        single<CaptionResultsParser> {
            CaptionResultsParser()
        }
        factory<SessionExportManager> {
            SessionExportManager()
        }

        single<MediaDataGalleryValidationWrapper> {
            MediaDataGalleryValidationWrapper()
        }
    }
}
