/*
 * Robolectric tests host VideoSharingFragment in a themed activity, with Koin wired to a recording
 * SharingActionHandler and a fake ExportFlowManager whose LiveData the tests set by hand. open()
 * builds that graph for each test and tearDown stops Koin again. The tests check that back and
 * close reach the handler in order, and that sharing waits while no export result exists. They
 * also check that each share button starts an intent carrying a content URI for the exported file,
 * and that a Success posted while open lets the close button report "close".
 */
package com.fenriro.sdk.veui.ui.sharing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.export.data.ExportFlowManager
import com.fenriro.sdk.export.data.ExportResult
import com.fenriro.sdk.export.data.ExportStopReason
import com.fenriro.sdk.export.data.ExportTaskParams
import com.fenriro.sdk.export.data.ExportedVideo
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.di.GlideImageLoaderFactory
import com.fenriro.sdk.veui.di.VideoSharingViewModelDefinition
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoSharingFragmentTest {

    /**
     * Names of the SharingActionHandler callbacks in the order they fire, checked whole by the
     * assertions.
     */
    private val calls = mutableListOf<String>()
    /**
     * A getter, so each use fetches the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Only resultData carries behaviour: it starts as Inactive and the tests push new results into
     * it; the export control calls do nothing.
     */
    private val manager = object : ExportFlowManager {
        override val provideExportInBackground = false
        override val resultData = MutableLiveData<ExportResult>(ExportResult.Inactive)
        override fun startExport(exportTaskParams: ExportTaskParams) = Unit
        override fun stopExport(reason: ExportStopReason) = Unit
        override fun setInactive() = Unit
    }

    @After
    fun tearDown() {
        // open() calls startKoin in every test, and a second startKoin without stopKoin fails, so
        // Koin must be stopped after each test.
        stopKoin()
        LicenseTestHelper.reset()
    }

    @Test
    fun backAndCloseReachTheHandlerAndSharingWaitsForTheExport() {
        val (host, fragment) = open()

        // With no export result passed in, tapping a share target is expected to show the "not
        // finished" toast instead of starting an activity.
        fragment.requireView().findViewById<android.view.View>(R.id.othersBtn).performClick()
        assertEquals(host.getString(R.string.sharing_export_is_not_finished), ShadowToast.getTextOfLatestToast())

        host.onBackPressedDispatcher.onBackPressed()
        // Lets any delayed work from the back press finish before the close button is tapped, so
        // both calls are recorded.
        looper.idleFor(Duration.ofSeconds(2))
        fragment.requireView().findViewById<android.view.View>(R.id.closeButton).performClick()
        assertEquals(listOf("back", "close"), calls)
    }

    @Test
    fun eachTargetSharesTheExportedVideoThroughTheFileProvider() {
        val app = RuntimeEnvironment.getApplication()
        // A one-byte file is written under filesDir/export so a real file exists at the path the
        // expected content URI names.
        val video = File(app.filesDir, "export/export_video.mp4").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(0)) }
        val exported = ExportedVideo(Uri.fromFile(video), 720, 1280, Uri.EMPTY, Uri.EMPTY, 1000)
        val (host, fragment) = open(ExportResult.Success(listOf(exported), Uri.EMPTY, Uri.EMPTY, Bundle()))
        // Expected URI: authority is the package name plus ".provider", and the path keeps
        // export/export_video.mp4 under a "files" root.
        val shared = Uri.parse("content://${app.packageName}.provider/files/export/export_video.mp4")

        // Buttons are tapped in a fixed order; nextStartedActivityForResult removes the intent it
        // returns, so each pass reads the intent started by its own tap.
        val intents = listOf(R.id.fbReelsBtn, R.id.fbStoriesBtn, R.id.instagramStoriesBtn, R.id.othersBtn).map { button ->
            looper.idleFor(Duration.ofSeconds(1))
            fragment.requireView().findViewById<android.view.View>(button).performClick()
            shadowOf(host).nextStartedActivityForResult.intent
        }

        // The destructuring follows the button order, so others is the chooser for the generic
        // share.
        val (reels, story, instagram, others) = intents
        assertEquals(listOf(SharingContract.ACTION_FB_SHARE_TO_REEL, SharingContract.ACTION_FB_ADD_TO_STORY,
            SharingContract.ACTION_INSTAGRAM_ADD_TO_STORY, Intent.ACTION_CHOOSER), intents.map { it.action })
        // Only the three app-specific intents carry the URI as data; the chooser's URI is checked
        // on the wrapped send intent below.
        assertEquals(listOf(shared, shared, shared), listOf(reels.data, story.data, instagram.data))
        // The "fb-app" string given to newInstance is expected back unchanged as the app id extra.
        assertEquals("fb-app", story.getStringExtra(SharingContract.EXTRA_FB_APP_ID))
        assertEquals("#D32F2F", story.getStringExtra(SharingContract.EXTRA_TOP_BACKGROUND_COLOR))
        val send = others.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(shared, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // Masking with the flag checks that read permission is granted on every intent, whatever
        // other flags are set.
        intents.forEach { assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    }

    @Test
    fun openedDuringTheExportItClosesOnceTheExportSucceeds() {
        // Opening with Progress makes the fragment wait on the manager's LiveData, which the next
        // step updates.
        val (_, fragment) = open(ExportResult.Progress(Uri.EMPTY))

        manager.resultData.value = ExportResult.Success(
            listOf(ExportedVideo(Uri.EMPTY, 720, 1280, Uri.EMPTY, Uri.EMPTY, 1000)), Uri.EMPTY, Uri.EMPTY, Bundle()
        )
        looper.idleFor(Duration.ofSeconds(2))
        fragment.requireView().findViewById<android.view.View>(R.id.closeButton).performClick()

        // Only "close" is expected, so the Success posted while open does not call onBack.
        assertEquals(listOf("close"), calls)
    }

    /**
     * Grants the license, starts Koin with the recording handler and the shared fake manager, then
     * adds the fragment to a themed host. commitNow followed by idle leaves the view created and
     * its queued work run before the test reads it.
     */
    private fun open(argument: ExportResult? = null): Pair<AppCompatActivity, VideoSharingFragment> {
        LicenseTestHelper.grant()
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(module {
                factory { GlideImageLoaderFactory(this, it) }
                factory { VideoSharingViewModelDefinition(this, it) }
                single<SharingActionHandler> {
                    object : SharingActionHandler() {
                        override fun onBack(activity: Activity) { calls += "back" }
                        override fun onClose(activity: Activity) { calls += "close" }
                    }
                }
                single<ExportFlowManager> { manager }
            })
        }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()
        // The null cast picks the newInstance overload that takes a Uri, used when no ExportResult
        // is given.
        val fragment = argument?.let { VideoSharingFragment.newInstance(it, "fb-app") }
            ?: VideoSharingFragment.newInstance(null as Uri?, "fb-app")
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, VideoSharingFragment.TAG).commitNow()
        looper.idle()
        return host to fragment
    }
}
