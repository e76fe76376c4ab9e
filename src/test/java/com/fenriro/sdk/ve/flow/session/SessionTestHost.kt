package com.fenriro.sdk.ve.flow.session

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.test.hostModules
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.flow.session.serializer.SessionExportManagerType
import com.fenriro.sdk.veui.data.EditorSessionHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/**
 * Starts Koin with the example host's modules in its order, and over them the export type that a
 * host picks (the flow binds ZIP).
 */
internal class SessionTestHost {

    val context = TestMedia.context()

    /** The type that the `SessionExportManagerType` binding gives. */
    var exportType = SessionExportManagerType.ZIP

    init {
        LicenseTestHelper.grant()
        startKoin {
            androidContext(context)
            modules(hostModules() + module { factory { exportType } })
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
