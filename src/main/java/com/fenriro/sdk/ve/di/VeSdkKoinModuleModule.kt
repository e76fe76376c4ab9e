/*
 * Registers the video editor SDK's dependencies into a Koin module. Each dependency has a private
 * creator function shaped (Scope, ParametersHolder) -> T. A creator is either an inline lambda
 * that resolves its inputs from the scope or a separately defined Definition value. invoke then
 * wires every creator into the module as a single or a factory. Singles are built on first lookup
 * unless flagged createdAtStart, and three definitions use that flag to run setup eagerly.
 * Same-typed dependencies are kept apart by named qualifiers, and the cache registry pair has an
 * onClose hook that clears its cache.
 */
package com.fenriro.sdk.ve.di

import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context

import com.fenriro.sdk.core.AREffectPlayerProvider
import com.fenriro.sdk.core.CacheRegistry
import com.fenriro.sdk.core.HardwareClassProvider
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.SDKCompatibilityDetector
import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.core.data.StorageProviderFactory
import com.fenriro.sdk.core.data.UriHelper
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.core.media.MediaFileNameHelper
import com.fenriro.sdk.effectplayer.adapter.AREffectPlayerProviderDefinition
import com.fenriro.sdk.effects.ve.`object`.GifDecoderProvider
import com.fenriro.sdk.ve.data.ImageSaverHelper
import com.fenriro.sdk.ve.data.ObjectToFileManager
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.aspect.AspectsProvider
import com.fenriro.sdk.ve.effects.watermark.WatermarkBuilder
import com.fenriro.sdk.ve.effects.watermark.WatermarkProvider
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.domain.VideoEditorSizeResolver
import com.fenriro.sdk.ve.media.GifFramesCache
import com.fenriro.sdk.ve.media.ImageGalleryValidator
import com.fenriro.sdk.ve.media.LruGifFramesCache
import com.fenriro.sdk.ve.media.VideoGalleryResourceValidator
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.processing.DefaultVideoDecoderFactory
import com.fenriro.sdk.ve.processing.FFmpeg
import com.fenriro.sdk.ve.processing.FFprobe
import com.fenriro.sdk.ve.processing.GifMaker
import com.fenriro.sdk.ve.render.IMaskRendererFactory

import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.onClose

/**
 * Because it is a (Module) -> Unit, calling it with a Module registers every definition below into
 * that module; it holds no state of its own beyond the creator values.
 */
internal object VeSdkKoinModuleModule : (Module) -> Unit {

    /**
     * Each creator has the same parameter shape as a Koin definition lambda, so invoke can forward
     * the scope receiver and the injection parameters unchanged; the inline lambdas in this object
     * ignore the parameters.
     */
    private val aspectRatioProviderCreator: (Scope, ParametersHolder) -> AspectRatioProvider =
        AspectRatioProviderDefinition

    private val hardwareClassProviderCreator: (Scope, ParametersHolder) -> HardwareClassProvider =
        HardwareClassProviderDefinition

    /**
     * scope.get() resolves the Context by the expected parameter type, so a Context definition
     * must be reachable from this scope or the lookup fails the first time this single is
     * requested.
     */
    private val mediaResolutionProviderCreator: (Scope, ParametersHolder) -> MediaResolutionProvider =
        { scope, _ ->
            MediaResolutionProvider(context = scope.get())
        }

    private val mediaSizeResolverCreator: (Scope, ParametersHolder) -> MediaSizeResolver =
        { scope, _ ->
            VideoEditorSizeResolver(scope.get())
        }

    /**
     * DefaultVideoDecoderFactory is referenced without a constructor call, so although it is
     * registered as a factory, every request receives that same object.
     */
    private val videoDecoderFactoryCreator: (Scope, ParametersHolder) -> VideoDecoderFactory =
        { _, _ ->
            DefaultVideoDecoderFactory
        }

    private val arEffectPlayerProviderCreator: (Scope, ParametersHolder) -> AREffectPlayerProvider =
        AREffectPlayerProviderDefinition

    private val contentResolverCreator: (Scope, ParametersHolder) -> ContentResolver =
        { scope, _ ->
            scope.get<Context>().contentResolver
        }

    /**
     * The cast throws if getSystemService returns null or another type, so a failure surfaces on
     * the first lookup rather than later as a null.
     */
    private val notificationManagerCreator: (Scope, ParametersHolder) -> NotificationManager =
        { scope, _ ->
            scope.get<Context>().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

    private val uriHelperCreator: (Scope, ParametersHolder) -> UriHelper =
        { scope, _ ->
            UriHelper(context = scope.get())
        }

    private val maskRendererFactoryCreator: (Scope, ParametersHolder) -> IMaskRendererFactory =
        MaskRenderFactoryDefinition

    private val watermarkProviderCreator: (Scope, ParametersHolder) -> WatermarkProvider =
        WatermarkProviderDefinition

    private val sdkCompatibilityDetectorCreator: (Scope, ParametersHolder) -> SDKCompatibilityDetector =
        SDKCompatibilityDetectorDefinition

    private val mediaFileNameHelperCreator: (Scope, ParametersHolder) -> MediaFileNameHelper =
        MediaFileNameHelperDefinition

    private val storageProviderFactoryCreator: (Scope, ParametersHolder) -> StorageProviderFactory =
        StorageProviderFactoryDefinition

    private val sessionParamsProviderCreator: (Scope, ParametersHolder) -> SessionParamsProvider =
        SessionParamsProviderDefinition

    private val objectToFileManagerCreator: (Scope, ParametersHolder) -> ObjectToFileManager =
        ObjectToFileManagerDefinition

    private val aspectsProviderCreator: (Scope, ParametersHolder) -> AspectsProvider =
        AspectsProviderDefinition

    private val appAnalyticsEventConverterCreator: (Scope, ParametersHolder) -> AppAnalytics.AppAnalyticsEventConverter =
        AppAnalyticsEventConverterDefinition


    private val ffmpegCreator: (Scope, ParametersHolder) -> FFmpeg =
        FFmpegDefinition


    private val ffprobeCreator: (Scope, ParametersHolder) -> FFprobe =
        FFprobeDefinition


    private val imageSaverHelperCreator: (Scope, ParametersHolder) -> ImageSaverHelper =
        ImageSaverHelperDefinition


    private val gifMakerCreator: (Scope, ParametersHolder) -> GifMaker =
        GifMakerDefinition


    private val videoDrawParamsCreator: (Scope, ParametersHolder) -> VideoDrawParams =
        VideoDrawParamsDefinition

    private val watermarkBuilderCreator: (Scope, ParametersHolder) -> WatermarkBuilder =
        WatermarkBuilderDefinition

    private val durationHelperCreator: (Scope, ParametersHolder) -> DurationHelper =
        DurationHelperDefinition

    private val videoDurationExtractorCreator: (Scope, ParametersHolder) -> DurationExtractor =
        { scope, _ ->
            DurationExtractor.createVideoDurationExtractor(context = scope.get())
        }

    private val audioDurationExtractorCreator: (Scope, ParametersHolder) -> DurationExtractor =
        { scope, _ ->
            DurationExtractor.createAudioDurationExtractor(context = scope.get())
        }

    private val videoDataValidatorCreator: (Scope, ParametersHolder) -> MediaDataGalleryValidator =
        { scope, _ ->
            VideoGalleryResourceValidator(scope.get())
        }

    private val imageDataValidatorCreator: (Scope, ParametersHolder) -> MediaDataGalleryValidator =
        { scope, _ ->
            ImageGalleryValidator(scope.get())
        }

    /**
     * Both objects are returned as one Pair, so a single Koin instance owns the registry and the
     * manager together and they share one lifetime.
     */
    private val cacheRegistryInitializerCreator: (Scope, ParametersHolder) -> Pair<CacheRegistry, CachingLruManager> =
        { scope, _ ->
            CacheRegistry().let { cacheRegistry ->
                val cachingLruManager = CachingLru.createManager(context = scope.get())
                // The infix to builds Pair(first = cacheRegistry, second = cachingLruManager); the
                // onClose hook below reads only first.
                cacheRegistry to cachingLruManager
            }
        }

    // Clears the cache when the definition is closed
    private val cacheRegistryOnClose: (Pair<CacheRegistry, CachingLruManager>?) -> Unit =
        { cacheRegistryWithLruManager -> cacheRegistryWithLruManager?.first?.clearCache() }

    private val gifFramesCacheCreator: (Scope, ParametersHolder) -> GifFramesCache =
        { _, _ ->
            LruGifFramesCache()
        }

    private val gifDecoderProviderCreator: (Scope, ParametersHolder) -> GifDecoderProvider =
        { scope, _ ->
            GifDecoderProvider(context = scope.get())
        }

    /**
     * The creator returns Unit and exists only for its side effect of installing a
     * GLGifDecoderFactory through GLMinicapRecorder.setGifDecoderFactory.
     */
    private val gifDecoderInitializerCreator: (Scope, ParametersHolder) -> Unit =
        { _, _ ->
            GLMinicapRecorder.setGifDecoderFactory(GLGifDecoderFactory())
        }

    /**
     * Registration order here does not control creation order; Koin resolves dependencies on
     * lookup, apart from the createdAtStart singles, which it builds when the container starts.
     */
    override fun invoke(module: Module) {
        module.single { aspectRatioProviderCreator(this, it) }
        // Flagged createdAtStart, so the hardware class provider is built when Koin starts instead
        // of on first lookup.
        module.single(createdAtStart = true) { hardwareClassProviderCreator(this, it) }

        module.single { mediaResolutionProviderCreator(this, it) }
        module.single { mediaSizeResolverCreator(this, it) }
        // A factory definition calls its creator on every request, unlike single, which caches the
        // first result for the container's lifetime.
        module.factory { videoDecoderFactoryCreator(this, it) }
        module.single { arEffectPlayerProviderCreator(this, it) }
        module.single { contentResolverCreator(this, it) }
        module.single { notificationManagerCreator(this, it) }
        module.single { uriHelperCreator(this, it) }
        module.single { maskRendererFactoryCreator(this, it) }
        module.single { watermarkProviderCreator(this, it) }
        module.single { sdkCompatibilityDetectorCreator(this, it) }
        module.single { mediaFileNameHelperCreator(this, it) }
        module.single { storageProviderFactoryCreator(this, it) }
        module.single { sessionParamsProviderCreator(this, it) }
        module.single { objectToFileManagerCreator(this, it) }
        module.single { aspectsProviderCreator(this, it) }
        module.single { appAnalyticsEventConverterCreator(this, it) }
        module.single { ffmpegCreator(this, it) }
        module.single { ffprobeCreator(this, it) }
        module.single { imageSaverHelperCreator(this, it) }
        // Registered as a factory, so each lookup runs the creator again and callers do not share
        // a GifMaker through Koin.
        module.factory { gifMakerCreator(this, it) }
        module.single { videoDrawParamsCreator(this, it) }
        module.single { watermarkBuilderCreator(this, it) }
        module.factory { durationHelperCreator(this, it) }
        // Both duration extractors share the type DurationExtractor, so consumers must request
        // them with the matching named qualifier to get the video or the audio variant.
        module.single(qualifier = named("videoDurationExtractor")) {
            videoDurationExtractorCreator(
                this,
                it
            )
        }

        module.single(qualifier = named("audioDurationExtractor")) {
            audioDurationExtractorCreator(this, it)
        }

        // The two validators share the type MediaDataGalleryValidator and are told apart only by
        // these qualifiers; a lookup by type alone would not select either one.
        module.single(qualifier = named("videoDataValidator")) {
            videoDataValidatorCreator(this, it)
        }

        module.single(qualifier = named("imageDataValidator")) {
            imageDataValidatorCreator(this, it)
        }

        // createdAtStart builds the registry and LRU manager pair when the container starts, and
        // the attached onClose runs cacheRegistryOnClose when Koin drops the instance.
        module.single(qualifier = named("cacheRegistryInitializer"), createdAtStart = true) {
            cacheRegistryInitializerCreator(this, it)
        }.onClose(cacheRegistryOnClose)

        module.single { gifFramesCacheCreator(this, it) }

        module.single { gifDecoderProviderCreator(this, it) }

        // The resulting Unit single is never meant to be injected; createdAtStart makes Koin
        // invoke the creator once at startup, so the GIF decoder factory is installed before any
        // lookups run.
        module.single(qualifier = named("gifDecoderInitializer"), createdAtStart = true) {
            gifDecoderInitializerCreator(this, it)
        }
    }
}
