/*
 * Each Scope extension here yields one binding. Most pass the scope and requestParameters to a
 * factory or definition object, a few build their class in place, and several return an object
 * already resolved from the scope under another type, so those types share one instance as far as
 * the scope does. requestParameters is read at each call. While Koin resolves a request made with
 * parametersOf, the factories see those values; when the stack is empty, they get an empty holder
 * instead.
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
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.ExoAudioPlayer
import com.fenriro.sdk.veui.data.ExportParamsHolder
import com.fenriro.sdk.veui.data.InternalEditorSessionHelper
import com.fenriro.sdk.veui.data.StickerLoader
import com.fenriro.sdk.veui.data.captions.CaptionsApiService
import com.fenriro.sdk.veui.data.captions.CaptionsLoader
import com.fenriro.sdk.veui.data.stickers.GiphyApiService
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.domain.ColorGenerator
import com.fenriro.sdk.veui.domain.CoverProvider
import com.fenriro.sdk.veui.domain.DraftNameGenerator
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.RepeatedAudioMaker
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider
import com.fenriro.sdk.veui.ui.TextOnVideoTypefaceProvider
import com.fenriro.sdk.veui.ui.cover.CoverImageViewModel
import com.fenriro.sdk.veui.ui.drafts.DraftsViewModel
import com.fenriro.sdk.veui.ui.editor.EditorViewModel
import com.fenriro.sdk.veui.ui.loading.LoadingDialogProvider
import com.fenriro.sdk.veui.ui.trimmer.TrimmerActionsProvider
import com.fenriro.sdk.veui.data.VoiceRecorder
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import com.fenriro.sdk.veui.ui.autocut.AutoCutViewModel
import com.fenriro.sdk.veui.ui.sharing.SharingActionHandler
import com.fenriro.sdk.veui.ui.sharing.VideoSharingViewModel
import com.fenriro.sdk.veui.ui.sticker.EditorStickersViewModel
import com.fenriro.sdk.veui.ui.trimmer.VideoTrimmerViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.emptyParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// The calls that VeUiSdkKoinModule's definitions make: each hands the scope and the parameters of
// the request being resolved to the matching di/*Factory or *Definition object, or, where no such
// object stands beside the module, builds the class that the bound type implies.

/** The parameters of the request that Koin is resolving (Koin keeps them on the scope's stack). */
@OptIn(KoinInternalApi::class)
private val Scope.requestParameters: ParametersHolder
    get() = _parameterStack.firstOrNull() ?: emptyParametersHolder()

/** The delay before the stickers' and interests' large tasks (search) start. */
private const val TASK_DELAY_MS = 300L

/**
 * Built directly, with no dependencies and no parameters.
 */
internal fun Scope.loadingDialogProvider() = LoadingDialogProvider()
/**
 * Because the request's parameters are passed through, the context that editorSessionHelper
 * supplies with parametersOf reaches the Glide factory here.
 */
internal fun Scope.imageLoader(): ImageLoader = GlideImageLoaderFactory(this, requestParameters)
/**
 * Binds the 300 ms TASK_DELAY_MS as a plain Long.
 */
internal fun Scope.taskDelayMs(): Long = TASK_DELAY_MS
/**
 * Reads the duration from EditorConfig at each resolution, so EditorConfig must be resolvable in
 * this scope first.
 */
internal fun Scope.slideShowSourceVideoDurationMs(): Long = get<EditorConfig>().slideShowSourceVideoDurationMs
/**
 * androidContext() throws if Koin was started without an Android context; the same holds for every
 * function here that calls it.
 */
internal fun Scope.audioPlayer(): AudioPlayer = ExoAudioPlayer(androidContext())
/**
 * Every collaborator except one is resolved eagerly with get(). audioTrackHolder goes through
 * inject(), which is lazy, so it is resolved only on first use. imageLoader is requested with the
 * context as a parameter, which imageLoader() above forwards to its factory.
 */
internal fun Scope.editorSessionHelper(): EditorSessionHelper = InternalEditorSessionHelper(
    storageProviderFactory = get(),
    mediaFileNameHelper = get(),
    objectToFileManager = get(),
    imageLoader = get { parametersOf(androidContext()) },
    mediaSizeResolver = get(),
    mediaResolutionProvider = get(),
    audioTrackHolder = inject(),
    uriHelper = get(),
    context = androidContext(),
    musicDataExtractor = get(),
    musicPlaybackParams = get(),
    repeatedAudioMaker = get(),
    draftManager = get(),
    aspectRatioProvider = get()
)
/**
 * Returns the EditorSessionHelper resolved from the scope rather than a new object, so session
 * parameters come from the same helper the editor uses.
 */
internal fun Scope.sessionParamsProvider(): SessionParamsProvider = get<EditorSessionHelper>()
/**
 * The minimum source duration is looked up by the qualifier "minVideoSourceDuration". The module
 * must bind minVideoSourceDuration() under exactly that name, or this resolution fails.
 */
internal fun Scope.editorMediaContentLoader() = EditorMediaContentLoader(
    context = androidContext(),
    minSourceVideoDuration = get(named("minVideoSourceDuration")),
    mediaValidationWrapper = get()
)
/**
 * This and the next two bindings all return the scope's EditorMediaContentLoader, so change
 * listening, last-resource lookup and media data all go through one loader.
 */
internal fun Scope.mediaContentChangeListener(): MediaContentChangeListener = get<EditorMediaContentLoader>()
internal fun Scope.lastMediaResourceProvider(): LastMediaResourceProvider = get<EditorMediaContentLoader>()
internal fun Scope.simpleMediaDataProvider(): SimpleMediaDataProvider = get<EditorMediaContentLoader>()
/**
 * Feeds the qualified Long that editorMediaContentLoader() asks for.
 */
internal fun Scope.minVideoSourceDuration(): Long = TrimmerMinSourceVideoDurationFactory(this, requestParameters)
internal fun Scope.musicTrackProvider() = MusicTrackProviderFactory(this, requestParameters)
internal fun Scope.mediaDataProvider() = EmptyMediaProviderFactory(this, requestParameters)
/**
 * The rating that GiphyStickerLoader puts on every search and trending request.
 */
internal fun Scope.giphyRating(): String = GiphyRatingFactory(this, requestParameters)
/**
 * Loads stickers through the Giphy API with the rating above.
 */
internal fun Scope.stickerLoader(): StickerLoader = GiphyStickerLoaderFactory(this, requestParameters)
internal fun Scope.interestLoader(): com.fenriro.sdk.veui.data.InterestLoader = InterestLoaderFactory(this, requestParameters)
internal fun Scope.interactionOnVideoAppearanceParamsProvider(): com.fenriro.sdk.veui.ui.InteractionOnVideoAppearanceParamsProvider =
    InteractionOnVideoAppearanceParamsProviderFactory(this, requestParameters)
internal fun Scope.interactionOnVideoViewModel(): com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoViewModel =
    InteractionOnVideoViewModelDefinition(this, requestParameters)
internal fun Scope.analyticsReporter(): AppAnalytics.Reporter = AnalyticsReporterFactory(this, requestParameters)
internal fun Scope.textOnVideoTypefaceProvider(): TextOnVideoTypefaceProvider =
    TextOnVideoTypefaceProviderFactory(this, requestParameters)
internal fun Scope.colorGenerator(): ColorGenerator = ColorGeneratorFactory(this, requestParameters)
internal fun Scope.editorEffects(): com.fenriro.sdk.veui.domain.EditorEffects = EditorEffectsFactory(this, requestParameters)
internal fun Scope.vibrationManager(): VibrationManager = VibrationManagerFactory(this, requestParameters)
internal fun Scope.imageConverter(): ImageConverter = ImageConverterFactory(this, requestParameters)
internal fun Scope.blur(): IBlur = BlurFactory(this, requestParameters)
internal fun Scope.sessionSerializer(): SessionSerializer = CameraSessionSerializerFactory(this, requestParameters)
internal fun Scope.confirmationDialogProvider(): ConfirmationDialogProvider =
    EditorConfirmationDialogProviderFactory(this, requestParameters)
internal fun Scope.musicPlaybackParams(): MusicPlaybackParams = DefaultMusicPlaybackParamsFactory(this, requestParameters)
/**
 * This and draftDurationFormatter() both bind DurationFormatter from different factories, so Koin
 * can keep them apart only by qualifier.
 */
internal fun Scope.galleryDurationFormatter(): DurationFormatter = DurationFormatterFactory(this, requestParameters)
internal fun Scope.draftDurationFormatter(): DurationFormatter = AltDurationFormatterFactory(this, requestParameters)
internal fun Scope.trackDataValidator(): TrackDataValidator = TrackDataValidatorFactory(this, requestParameters)
internal fun Scope.equalizer(): Equalizer = EqualizerFactory(this, requestParameters)
internal fun Scope.thumbAnimationView(): ViewProvider = LottieThumbLoadingViewProviderFactory(this, requestParameters)
internal fun Scope.draftConfig(): DraftConfig = DraftConfigFactory(this, requestParameters)
internal fun Scope.editorVideoScaleType(): PlayerScaleType = PlayerScaleTypeFactory(this, requestParameters)
internal fun Scope.repeatedAudioMaker(): RepeatedAudioMaker = RepeatedAudioMakerFactory(this, requestParameters)
/**
 * Like draftOptionsDialog(), this binds PopUpDialogProvider, so the two are also told apart only
 * by qualifier.
 */
internal fun Scope.editorBackDialog(): PopUpDialogProvider = PopUpDialogProviderFactory(this, requestParameters)
internal fun Scope.coverProvider(): CoverProvider = CoverProviderFactory(this, requestParameters)
internal fun Scope.effectsRepository(): EffectsRepository = EffectsRepositoryFactory(this, requestParameters)
internal fun Scope.draftOptionsDialog(): PopUpDialogProvider = DraftOptionsDialogDefinition(this, requestParameters)
internal fun Scope.draftNameGenerator(): DraftNameGenerator = DraftNameGeneratorDefinition(this, requestParameters)
/**
 * The service that builds the Giphy client lazily, with the key from stickerKeyProvider().
 */
internal fun Scope.giphyApiService(): GiphyApiService = GiphyApiServiceDefinition(this, requestParameters)
internal fun Scope.exportParamsHolder(): ExportParamsHolder = ExportParamsHolderDefinition(this, requestParameters)
/**
 * Supplies the key that GiphyApiService adds as api_key to every request.
 */
internal fun Scope.stickerKeyProvider(): StickerKeyProvider = StickerKeyProviderDefinition(this, requestParameters)
internal fun Scope.editorSessionProvider(): EditorSessionProvider = EditorSessionProviderDefinition(this, requestParameters)
internal fun Scope.videoTrimmerSessionProvider(): VideoTrimmerSessionProvider =
    VideoTrimmerSessionProviderDefinition(this, requestParameters)
internal fun Scope.thumbCollectorsCache(): ThumbCollectorsCache = ThumbCollectorsCacheDefinition(this, requestParameters)
internal fun Scope.thumbAspectProvider(): ThumbAspectProvider = DefaultThumbAspectProviderDefinition(this, requestParameters)
internal fun Scope.trimmerActionsProvider(): TrimmerActionsProvider =
    DefaultTrimmerActionsProviderDefinition(this, requestParameters)
internal fun Scope.editorViewModel(): EditorViewModel = EditorViewModelDefinition(this, requestParameters)
internal fun Scope.coverImageViewModel(): CoverImageViewModel = CoverImageViewModelDefinition(this, requestParameters)
internal fun Scope.draftsViewModel(): DraftsViewModel = DraftsViewModelDefinition(this, requestParameters)
/**
 * The captions service client used to upload audio and poll for its text.
 */
internal fun Scope.captionsApiService(): CaptionsApiService = CaptionsApiServiceDefinition(this, requestParameters)
internal fun Scope.captionsLoader(): CaptionsLoader = CaptionsLoaderDefinition(this, requestParameters)
/**
 * The constructor's single argument is resolved from the scope by its type.
 */
internal fun Scope.ffmpegAudioProcessor() = FFmpegAudioProcessor(get())
internal fun Scope.textOnVideoColorProvider(): TextOnVideoColorProvider =
    TextOnVideoColorProviderFactory(this, requestParameters)
/**
 * Bound star-projected, so callers cast it back to the effect-provider comparator that orders by
 * id.
 */
internal fun Scope.comparator(): Comparator<*> = MaskEffectsComparatorFactory(this, requestParameters)
internal fun Scope.voiceRecorder(): VoiceRecorder = VoiceRecorderFactory(this, requestParameters)
internal fun Scope.sharingActionHandler(): SharingActionHandler = SharingActionHandlerDefinition(this, requestParameters)
/**
 * Built like the other view models, from the scope and the request's parameters.
 */
internal fun Scope.videoTrimmerViewModel(): VideoTrimmerViewModel = VideoTrimmerViewModelDefinition(this, requestParameters)
internal fun Scope.editorStickersViewModel(): EditorStickersViewModel =
    EditorStickersViewModelDefinition(this, requestParameters)
internal fun Scope.videoSharingViewModel(): VideoSharingViewModel = VideoSharingViewModelDefinition(this, requestParameters)
/**
 * Built from the scope and the request's parameters, like every other view model here.
 */
internal fun Scope.autoCutViewModel(): AutoCutViewModel = AutoCutViewModelDefinition(this, requestParameters)

/** A bool resource of the host (or the SDK's default), as VeUiSdkKoinModule reads its flags. */
internal fun android.content.Context.getBooleanResCompat(@androidx.annotation.BoolRes id: Int): Boolean =
    resources.getBoolean(id)
