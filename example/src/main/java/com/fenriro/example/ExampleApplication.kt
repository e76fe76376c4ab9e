package com.fenriro.example

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.arcloud.di.ArCloudKoinModule
import com.fenriro.sdk.audiobrowser.di.AudioBrowserKoinModule
import com.fenriro.sdk.audiobrowser.domain.AudioBrowserMusicProvider
import com.fenriro.sdk.audiobrowser.domain.MusicLibraryProvider
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.effectplayer.adapter.FenriroEffectPlayerKoinModule
import com.fenriro.sdk.export.di.VeExportKoinModule
import com.fenriro.sdk.gallery.di.GalleryKoinModule
import com.fenriro.sdk.playback.di.VePlaybackSdkKoinModule
import com.fenriro.sdk.token.storage.di.TokenStorageKoinModule
import com.fenriro.sdk.token.storage.license.FenriroVideoEditor
import com.fenriro.sdk.ve.di.VeSdkKoinModule
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.ve.flow.di.VeFlowKoinModule
import com.fenriro.sdk.veui.di.VeUiSdkKoinModule
import com.fenriro.sdk.veui.domain.CoverProvider
import java.io.File
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The host's part: starts Koin with the SDK's modules, initialises the licence with the token
 * that the setting `fenriro.token` gives, and opens the entry that `fenriro.entry` names
 * (camera, trimmer, editor, drafts) when the licence allows. The settings `fenriro.music` and
 * `fenriro.cover` are the host's choices of music picker and cover screen.
 */
open class ExampleApplication : Application() {

    /** What the start did, line by line. */
    val report = mutableListOf<String>()

    var videoEditor: FenriroVideoEditor? = null
        private set

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@ExampleApplication)
            // TokenStorage after ArCloud: its licence cloud URL replaces ArCloud's empty one;
            // VeExport before the modules that rebind its types (the flow's stand)
            modules(
                VeSdkKoinModule().module,
                VeExportKoinModule.module,
                VeFlowKoinModule().module,
                VeUiSdkKoinModule().module,
                VePlaybackSdkKoinModule().module,
                ArCloudKoinModule.module,
                FenriroEffectPlayerKoinModule().module,
                GalleryKoinModule().module,
                TokenStorageKoinModule().module,
                AudioBrowserKoinModule().module,
                // After the SDK's modules, so that the host's choices replace their bindings
                hostChoices()
            )
        }
        videoEditor = FenriroVideoEditor.initialize(System.getProperty("fenriro.token", ""))
        if (videoEditor == null) {
            say("Licence: refused, FenriroVideoEditor.initialize gave null; the video editor does not open")
            return
        }
        say("Licence: accepted")
        videoEditor?.getLicenseState { isValid -> say("Licence state: ${if (isValid) "valid" else "revoked or expired"}") }
        val entry = System.getProperty("fenriro.entry", "camera")
        // The trimmer and editor entries take the videos that the setting `fenriro.videos` lists.
        val videos = System.getProperty("fenriro.videos", "").split(',').filter { it.isNotBlank() }
            .map { Uri.fromFile(File(it)) }.toTypedArray()
        val intent = when (entry) {
            "trimmer" -> VideoCreationActivity.startFromTrimmer(this, videos)
            "editor" -> VideoCreationActivity.startFromEditor(this, videos)
            "drafts" -> VideoCreationActivity.startFromDrafts(this)
            else -> VideoCreationActivity.startFromCamera(this)
        }
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        say("Entry $entry: VideoCreationActivity started")
    }

    /**
     * `fenriro.music`: `browser` (the audio browser) or `library` (the music library) picks music,
     * unset keeps the SDK's system audio picker; `fenriro.cover`: a [CoverProvider] value
     * (`EXTENDED` opens the cover screen after the editor), unset keeps `NONE`.
     */
    private fun hostChoices() = module {
        when (System.getProperty("fenriro.music", "")) {
            "browser" -> single<ContentFeatureProvider<*, *>>(named("musicTrackProvider")) { AudioBrowserMusicProvider() }
            "library" -> single<ContentFeatureProvider<*, *>>(named("musicTrackProvider")) { MusicLibraryProvider() }
        }
        System.getProperty("fenriro.cover", "").takeIf { it.isNotBlank() }?.let { cover ->
            single { CoverProvider.valueOf(cover) }
        }
    }

    private fun say(line: String) {
        Log.i(TAG, line)
        report += line
    }

    private companion object {
        const val TAG = "ExampleHost"
    }
}
