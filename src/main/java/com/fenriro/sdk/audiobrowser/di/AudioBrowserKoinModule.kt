/*
 * Wires the audio browser's Koin graph, binding interfaces to concrete implementations. View
 * models, the connection manager and the duration formatter are factories, so each injection gets
 * a new instance. Loaders, mappers, the API service, the download manager and the config provider
 * are singletons shared by every consumer. String qualifiers tell apart definitions that share a
 * type, and each lookup must pass the same name.
 */
package com.fenriro.sdk.audiobrowser.di

import com.fenriro.sdk.audiobrowser.data.AudioBrowserConfig
import com.fenriro.sdk.audiobrowser.data.AudioBrowserConfigProvider
import com.fenriro.sdk.audiobrowser.data.AudioBrowserDurationFormatter
import com.fenriro.sdk.audiobrowser.data.ConnectionManager
import com.fenriro.sdk.audiobrowser.data.DeviceTrackLoader
import com.fenriro.sdk.audiobrowser.data.InternetConnectionManager
import com.fenriro.sdk.audiobrowser.data.MubertApiConfig
import com.fenriro.sdk.audiobrowser.data.MubertApiExceptionParser
import com.fenriro.sdk.audiobrowser.data.SdkDownloadManager
import com.fenriro.sdk.audiobrowser.domain.ApiExceptionParser
import com.fenriro.sdk.audiobrowser.domain.GetPlayMusicMapper
import com.fenriro.sdk.audiobrowser.domain.Mapper
import com.fenriro.sdk.audiobrowser.domain.MubertDownloadManager
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.domain.TrackLoader
import com.fenriro.sdk.audiobrowser.domain.TrackStatusResultMapper
import com.fenriro.sdk.audiobrowser.mubert.GenerateTrackTask
import com.fenriro.sdk.audiobrowser.mubert.GetPlayMusicResponse
import com.fenriro.sdk.audiobrowser.mubert.MubertApiService
import com.fenriro.sdk.audiobrowser.mubert.MubertTrackLoader
import com.fenriro.sdk.audiobrowser.mubert.RequestTrackResponse
import com.fenriro.sdk.audiobrowser.mubert.TrackStatusResponse
import com.fenriro.sdk.audiobrowser.ui.AudioBrowserViewModel
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.widget.TrackCutViewModel
import com.fenriro.sdk.core.collection.GenericTree
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.DurationFormatter
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

class AudioBrowserKoinModule {

    val module: Module = module {
        // Arguments are positional, so their order must match the constructor. The config is read
        // from the provider when each view model is created, so a later change reaches only view
        // models created after it.
        factory { AudioBrowserViewModel(get(named(REMOTE_TRACKS)), get(named(LOCAL_TRACKS)), get(), get(), get(), get(), get(), get(named(AUDIO_BROWSER_DURATION_FORMATTER)), get<AudioBrowserConfigProvider>().config) }

        // A single instance bound to the SdkDownloadManager interface, so all injectors share one
        // download manager and its state.
        single<SdkDownloadManager> { MubertDownloadManager(get(), get<DraftManager>(), get()) }

        // Needs the Android context to have been given to Koin at startup, or androidContext()
        // throws.
        factory<ConnectionManager> { InternetConnectionManager(androidContext()) }

        single<ApiExceptionParser> { MubertApiExceptionParser() }

        // Both track loaders are bound as TrackLoader, so the REMOTE_TRACKS or LOCAL_TRACKS
        // qualifier is the only thing that picks between them.
        single<TrackLoader>(named(REMOTE_TRACKS)) { MubertTrackLoader(androidContext(), get(), get(), get(named(GET_PLAY_MUSIC)), get(named(REQUEST_TRACK)), get(named(TRACK_STATUS)), get()) }

        single<TrackLoader>(named(LOCAL_TRACKS)) { DeviceTrackLoader(androidContext(), get(), get(named(AUDIO_DURATION_EXTRACTOR))) }

        single { MubertApiService(get(named(NETWORK_AVAILABILITY_INTERCEPTOR))) }

        single<Mapper<GetPlayMusicResponse, GenericTree<TrackCategory>>>(named(GET_PLAY_MUSIC)) { GetPlayMusicMapper(get(), get()) }

        // Koin keys definitions by class, and generic arguments are erased, so this binding and
        // the next one can only be told apart by their qualifiers.
        single<Mapper<RequestTrackResponse, List<GenerateTrackTask>>>(named(REQUEST_TRACK)) { TrackStatusResultMapper(get()) }

        single<Mapper<TrackStatusResponse, List<GenerateTrackTask>>>(named(TRACK_STATUS)) { TrackStatusResultMapper(get()) }

        single { MubertApiConfig() }

        factory<DurationFormatter>(named(AUDIO_BROWSER_DURATION_FORMATTER)) { AudioBrowserDurationFormatter() }

        // The config is a var on one shared instance, so a write is seen by every later read; it
        // starts as REMOTE_LOCAL.
        single<AudioBrowserConfigProvider> {
            object : AudioBrowserConfigProvider {
                override var config: AudioBrowserConfig = AudioBrowserConfig.REMOTE_LOCAL
            }
        }

        // Takes only the remote loader, never the local one.
        factory { MusicLibraryViewModel(get(named(REMOTE_TRACKS)), get(), get(), get(), get(named(AUDIO_BROWSER_DURATION_FORMATTER)), get()) }

        factory { TrackCutViewModel(get(), get(), get(named(AUDIO_BROWSER_DURATION_FORMATTER))) }
    }
}

/**
 * These are private to the file, so both declaring and resolving a qualified definition must
 * happen here.
 */
private const val GET_PLAY_MUSIC = "getPlayMusic"
private const val REQUEST_TRACK = "requestTrack"
private const val TRACK_STATUS = "trackStatus"
private const val NETWORK_AVAILABILITY_INTERCEPTOR = "networkAvailabilityInterceptor"
private const val REMOTE_TRACKS = "remoteTrackLoader"
private const val LOCAL_TRACKS = "localTrackLoader"
private const val AUDIO_BROWSER_DURATION_FORMATTER = "audioBrowserDurationFormatter"
private const val AUDIO_DURATION_EXTRACTOR = "audioDurationExtractor"
