package com.fenriro.sdk.ve.flow.session

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.fenriro.sdk.arcloud.di.ArCloudKoinModule
import com.fenriro.sdk.audiobrowser.di.AudioBrowserKoinModule
import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import com.fenriro.sdk.cameraui.session.CameraSessionProvider
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.EnabledEffectsProvider
import com.fenriro.sdk.core.data.OrderProvider
import com.fenriro.sdk.core.data.SessionExportManager
import com.fenriro.sdk.core.data.StorageProviderFactory
import com.fenriro.sdk.core.domain.MusicDataExtractor
import com.fenriro.sdk.effectplayer.adapter.FenriroEffectPlayerKoinModule
import com.fenriro.sdk.export.di.VeExportKoinModule
import com.fenriro.sdk.gallery.di.GalleryKoinModule
import com.fenriro.sdk.playback.di.VePlaybackSdkKoinModule
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.token.storage.di.TokenStorageKoinModule
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.di.VeSdkKoinModule
import com.fenriro.sdk.ve.flow.di.CaptionsPreferenceFactory
import com.fenriro.sdk.ve.flow.di.DraftManagerDefinition
import com.fenriro.sdk.ve.flow.di.MusicDataExtractorFactory
import com.fenriro.sdk.ve.flow.di.StorageProviderFactoryDefinition
import com.fenriro.sdk.ve.flow.di.VeFlowKoinModuleDefinition48
import com.fenriro.sdk.ve.flow.di.VeFlowKoinModuleDefinition49
import com.fenriro.sdk.ve.flow.di.VeFlowKoinModuleSessionExportManagerFactory
import com.fenriro.sdk.ve.flow.di.VeFlowKoinModule_module_1_68
import com.fenriro.sdk.ve.flow.di.VeFlowKoinModule_module_1_69
import com.fenriro.sdk.ve.flow.provider.EmptyOrderProvider
import com.fenriro.sdk.ve.flow.session.serializer.SessionExportManagerType
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import com.fenriro.sdk.veui.di.TextOnVideoColorProviderFactory
import com.fenriro.sdk.veui.di.editorEffects
import com.fenriro.sdk.veui.di.editorSessionHelper
import com.fenriro.sdk.veui.di.editorSessionProvider
import com.fenriro.sdk.veui.di.imageLoader
import com.fenriro.sdk.veui.di.musicPlaybackParams
import com.fenriro.sdk.veui.di.repeatedAudioMaker
import com.fenriro.sdk.veui.di.sessionParamsProvider
import com.fenriro.sdk.veui.di.sessionSerializer
import com.fenriro.sdk.veui.di.trackDataValidator
import com.fenriro.sdk.veui.di.videoTrimmerSessionProvider
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/**
 * Starts Koin as the example host does, with the session and drafts bindings that the flow's and
 * the editor's modules declare (VeFlowKoinModule and VeUiSdkKoinModule are not in the build yet),
 * each made by the same definition that the module uses.
 */
internal class SessionTestHost {

    val context = TestMedia.context()

    /** The type that the flow's `SessionExportManagerType` binding gives (ZIP there). */
    var exportType = SessionExportManagerType.ZIP

    init {
        LicenseTestHelper.grant()
        startKoin {
            androidContext(context)
            modules(
                VeSdkKoinModule().module, VeExportKoinModule.module, VePlaybackSdkKoinModule().module,
                ArCloudKoinModule.module, FenriroEffectPlayerKoinModule().module, GalleryKoinModule().module,
                TokenStorageKoinModule().module, AudioBrowserKoinModule().module,
                module {
                    single<EditorSessionHelper> { editorSessionHelper() }
                    single { sessionParamsProvider() }
                    factory { imageLoader() }
                    single { sessionSerializer() }
                    single { musicPlaybackParams() }
                    single { trackDataValidator() }
                    single { repeatedAudioMaker() }
                    single { editorEffects() }
                    single<TextOnVideoColorProvider> { TextOnVideoColorProviderFactory(this, it) }
                    single { editorSessionProvider() }
                    single { videoTrimmerSessionProvider() }
                    single(named("fxEffectsProvider")) { EnabledEffectsProvider() }
                    single<OrderProvider>(named("fxEffectsOrderProvider")) { EmptyOrderProvider() }
                    single<OrderProvider>(named("transitionEffectsOrderProvider")) { EmptyOrderProvider() }
                    single<CameraSessionHelper> { VeFlowKoinModuleDefinition48(this, it) }
                    single<AudioTrackHolder> { VeFlowKoinModuleDefinition49(this, it) }
                    single<DraftManager>(createdAtStart = true) { DraftManagerDefinition(this, it) }
                    single<StorageProviderFactory> { StorageProviderFactoryDefinition(this, it) }
                    factory<MusicDataExtractor> { MusicDataExtractorFactory()(this, it) }
                    single<CaptionsPreference> { CaptionsPreferenceFactory(this, it) }
                    single<CameraSessionProvider> { VeFlowKoinModule_module_1_68(this, it) }
                    single<SessionManager> { VeFlowKoinModule_module_1_69(this, it) }
                    factory { exportType }
                    factory<SessionExportManager> { VeFlowKoinModuleSessionExportManagerFactory()(this, it) }
                }
            )
        }
    }

    inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    val drafts: DraftManager get() = get()
    val editorSession: EditorSessionHelper get() = get()

    /** A camera clip of the current draft, as the camera leaves it (its duration as the device reads it). */
    fun record(name: String = "${System.nanoTime()}.mp4", durationMs: Long = 2000L): Uri {
        val dir = editorSession.cameraStorage.apply { mkdirs() }
        val clip = File(dir, name)
        TestMedia.video(dir).renameTo(clip)
        return Uri.fromFile(clip).also { readsDuration(it, durationMs) }
    }

    fun readsDuration(uri: Uri, durationMs: Long) =
        ShadowMediaMetadataRetriever.addMetadata(uri.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")

    fun stop() {
        stopKoin()
        LicenseTestHelper.reset()
    }
}
