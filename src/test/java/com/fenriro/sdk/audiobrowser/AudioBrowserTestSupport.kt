/*
 * Builds the shared fixture for the audio browser tests. startServer writes a catalogue and two
 * small audio files into a folder, starts MubertServer over it and points MubertApiService at it
 * through a system property. startKoinWithNetwork then starts Koin with the SDK modules plus
 * hostModule, and sets Robolectric's connectivity to match. Every host service is a JDK dynamic
 * proxy from proxy; the player proxy appends each call to playerCalls. startHost attaches a
 * HostFragment that collects chosen tracks, and waitUntil pumps the main looper while loads finish
 * on other threads.
 */
package com.fenriro.sdk.audiobrowser

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.arcloud.di.ArCloudKoinModule
import com.fenriro.sdk.audiobrowser.data.ConnectionManager
import com.fenriro.sdk.audiobrowser.data.ConnectionState
import com.fenriro.sdk.audiobrowser.di.AudioBrowserKoinModule
import com.fenriro.sdk.audiobrowser.mubert.MubertApiService
import com.fenriro.sdk.core.data.AudioPlayer
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.MediaSessionStorageProvider
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.TrackDataValidationResult
import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.domain.MusicDataExtractor
import com.fenriro.sdk.core.domain.SoundRawData
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.core.ui.OnMusicTrackHandler
import com.fenriro.sdk.core.ui.R
import com.fenriro.stubs.mubert.MubertServer
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import java.lang.reflect.Proxy

/**
 * What the audio browser tests share: the Mubert stand-in server over a folder with a catalogue
 * and two tracks, Koin with the SDK's modules and the host's part (player, storage, validator)
 * played by small recorders, and a host fragment that receives the chosen track.
 */
object AudioBrowserTestSupport {

    /**
     * Turns on both supportsAudioBrowser and supportMusicLibrary; MusicProvidersLicenceTest grants
     * a licence without them to see both pickers refuse.
     */
    const val LICENSE = """{"client_id": "t", "veSdk": {"supportsAudioBrowser": true, "supportMusicLibrary": true}}"""

    /**
     * Two top-level categories: Calm, holding the groups Ambient and Piano, and Energy, holding
     * House. Group playlists nest under their category's playlist, so "1.0" sits under "1". The UI
     * tests expect Calm and Energy first, then Ambient and Piano once Calm is opened.
     */
    const val CATALOGUE = """{"data": {"categories": [
        {"category_id": 1, "name": "Calm", "playlist": "1", "groups": [
            {"group_id": 11, "name": "Ambient", "playlist": "1.0"}, {"group_id": 12, "name": "Piano", "playlist": "1.1"}]},
        {"category_id": 2, "name": "Energy", "playlist": "2", "groups": [
            {"group_id": 21, "name": "House", "playlist": "2.0"}]}]}}"""

    /** What the player was asked, in order. */
    val playerCalls = mutableListOf<String>()

    /**
     * Set by startKoinWithNetwork and read again on every getAudioDir call of draftManager's
     * storage proxy, so each test's own folder takes effect. Reading it before the first start
     * throws UninitializedPropertyAccessException.
     */
    lateinit var audioDir: File

    fun startServer(folder: File): MubertServer {
        File(folder, "categories.json").writeText(CATALOGUE)
        // The files hold short text, not real audio, so a test can check which one was downloaded
        // with readText; for example, "ID3 b" means b.mp3.
        File(folder, "a.mp3").writeText("ID3 a")
        File(folder, "b.mp3").writeText("ID3 b")
        // Stores the running server's base URL under MubertApiService.BASE_URL_SETTING, so the API
        // service sends its requests to this server.
        return MubertServer.start(folder).also { System.setProperty(MubertApiService.BASE_URL_SETTING, it.baseUrl()) }
    }

    fun startKoinWithNetwork(audioDir: File, online: Boolean = true) {
        this.audioDir = audioDir
        // Cleared here so each test sees only the player calls made after its own Koin start.
        playerCalls.clear()
        val app = RuntimeEnvironment.getApplication()
        // startKoin is global, so every caller must call stopKoin in its tearDown before the next
        // test starts Koin again.
        startKoin {
            androidContext(app)
            modules(ArCloudKoinModule.module, AudioBrowserKoinModule().module, hostModule(online))
        }
        // Robolectric's connectivity is set as well as ConnectionManager. Online gives
        // capabilities with a Wi-Fi transport; offline gives capabilities with no transport at
        // all.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (online) {
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            })
        } else {
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        }
    }

    private fun hostModule(online: Boolean) = module {
        // The device's connectivity: Robolectric never calls the network callbacks that
        // InternetConnectionManager waits for, so the state comes from here.
        factory<ConnectionManager> {
            object : ConnectionManager {
                /**
                 * The state is fixed at creation, and the two listen methods do nothing, so it
                 * never changes during a test.
                 */
                override val hasConnection = MutableStateFlow(if (online) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED)
                override fun startListenConnectionChanges() = Unit
                override fun stopListenConnectionChanges() = Unit
            }
        }
        // A single instance, so every player call a test makes goes through the same recording
        // proxy.
        single<AudioPlayer> { recordingPlayer() }
        single<AudioTrackHolder> {
            object : AudioTrackHolder {
                override val audioTrackData: LiveData<TrackData?> = MutableLiveData(null)
                override var audioTrack: TrackData? = null
            }
        }
        single<TrackDataValidator> {
            object : TrackDataValidator {
                /**
                 * Accepts every URI whatever the minimum duration.
                 */
                override fun validateByUri(trackUri: Uri, minTrackDurationMs: Long) = TrackDataValidationResult.ACCEPTABLE
            }
        }
        single { draftManager() }
        // The qualifier name must match the one the SDK modules use to resolve this extractor.
        single<DurationExtractor>(named("audioDurationExtractor")) { DurationExtractor() }
        single<MusicDataExtractor> {
            object : MusicDataExtractor {
                /**
                 * Every URI reports 30 seconds.
                 */
                override fun extractDurationMs(uri: Uri) = 30_000L
                /**
                 * A fixed array of 3,000 samples whose values cycle from 0 to 99, so waveform code
                 * has non-empty data.
                 */
                override suspend fun extractRawData(uri: Uri, reduce: Boolean) =
                    SoundRawData(44_100, 1, ShortArray(3_000) { (it % 100).toShort() })
            }
        }
        // Returns null from every method.
        factory<ImageLoader> { proxy(ImageLoader::class.java) { _, _ -> null } }
    }

    /**
     * Records each method name in order. For prepareTrack it also records the first argument, for
     * example "prepareTrack <baseUrl>a.mp3", which the bottom sheet test waits for.
     */
    fun recordingPlayer(): AudioPlayer = proxy(AudioPlayer::class.java) { name, args ->
        playerCalls += if (name == "prepareTrack") "prepareTrack ${args?.get(0)}" else name
        when (name) {
            "isPlaying", "hasTrack" -> false
            else -> null
        }
    }

    /**
     * Answers only getStorageProvider and then getAudioDir. Any other method throws
     * UnsupportedOperationException with its name, so a new dependency of the code under test
     * shows up by name.
     */
    fun draftManager(): DraftManager {
        val storage = proxy(MediaSessionStorageProvider::class.java) { name, _ ->
            if (name == "getAudioDir") audioDir else throw UnsupportedOperationException(name)
        }
        return proxy(DraftManager::class.java) { name, _ ->
            if (name == "getStorageProvider") storage else throw UnsupportedOperationException(name)
        }
    }

    /**
     * The handler receives the method name and the arguments, which are null for methods without
     * parameters. equals, hashCode and toString on the proxy also go through answer.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args) } as T

    /** Starts an activity whose fragment takes the chosen track. */
    fun startHost(): HostFragment {
        // The theme is set before setup(), so it is in place when the activity creates its views.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.Theme_CoreUi) }.setup().get()
        val host = HostFragment()
        // commitNow attaches the fragment at once, so requireContext and childFragmentManager work
        // as soon as this returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        return host
    }

    /** Runs the main looper until the condition holds (loads run on other threads). */
    fun waitUntil(timeoutMs: Long = 30_000, describe: () -> Any? = { null }, condition: () -> Boolean) {
        // The timeout is measured in real time. Looper time moves only in the 50 ms idle steps.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Advances the main looper's clock by 50 ms, so main-thread work and delayed posts run
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms: ${describe()}" }
            // Gives the background threads real time before the next round.
            Thread.sleep(20)
        }
    }

    class HostFragment : Fragment(), OnMusicTrackHandler {
        /**
         * One entry per handleMusicTrack call, in order, including null tracks.
         */
        val chosen = mutableListOf<TrackData?>()

        override fun handleMusicTrack(trackData: TrackData?) {
            chosen += trackData
        }

    }
}
