package com.fenriro.sdk.veui.ui.sharing

import android.app.Activity
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.export.data.ExportFlowManager
import com.fenriro.sdk.export.data.ExportResult
import com.fenriro.sdk.export.data.ExportStopReason
import com.fenriro.sdk.export.data.ExportTaskParams
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.di.GlideImageLoaderFactory
import com.fenriro.sdk.veui.di.VideoSharingViewModelDefinition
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

    private val calls = mutableListOf<String>()

    @After
    fun tearDown() {
        stopKoin()
        LicenseTestHelper.reset()
    }

    @Test
    fun backAndCloseReachTheHandlerAndSharingWaitsForTheExport() {
        LicenseTestHelper.grant()
        val manager = object : ExportFlowManager {
            override val provideExportInBackground = false
            override val resultData = MutableLiveData<ExportResult>(ExportResult.Inactive)
            override fun startExport(exportTaskParams: ExportTaskParams) = Unit
            override fun stopExport(reason: ExportStopReason) = Unit
            override fun setInactive() = Unit
        }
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
        val fragment = VideoSharingFragment.newInstance(null as Uri?, "fb-app")
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, VideoSharingFragment.TAG).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        val looper = shadowOf(Looper.getMainLooper())

        fragment.requireView().findViewById<android.view.View>(R.id.othersBtn).performClick()
        assertEquals(host.getString(R.string.sharing_export_is_not_finished), ShadowToast.getTextOfLatestToast())

        host.onBackPressedDispatcher.onBackPressed()
        looper.idleFor(Duration.ofSeconds(2))
        fragment.requireView().findViewById<android.view.View>(R.id.closeButton).performClick()
        assertEquals(listOf("back", "close"), calls)
    }
}
