/*
 * Runs the example host under Robolectric, with the music and cover settings set in @BeforeClass.
 * They are set before Robolectric creates the application, so hostChoices binds the audio browser
 * provider and the EXTENDED cover. The test opens the camera entry, taps the music icon and checks
 * that the audio browser sheet opens. It then moves past the editor and checks that the extended
 * cover screen follows. @AfterClass clears both settings.
 */
package com.fenriro.example

import android.net.ConnectivityManager
import android.os.Looper
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.ui.widget.CameraOverlayView
import com.fenriro.sdk.core.ui.ext.permissionsForCamera
import com.fenriro.sdk.core.ui.ext.permissionsForStorage
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.veui.ui.cover.ExtendedCoverImageFragment
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's choices `fenriro.music=browser` and `fenriro.cover=EXTENDED`, reached in the flow behind the licence check. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleHostStart.HostOnThisMachine::class)
class ExampleHostChoicesTest {

    @After
    fun stop() {
        // The application's onCreate starts Koin for each test, so Koin is stopped here to let the
        // next test start it again.
        stopKoin()
        LicenseTestHelper.reset()
    }

    @Test
    fun theCamerasMusicButtonOpensTheAudioBrowserAndTheEditorsNextTheCoverScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The licence and permissions are granted before buildActivity, so the flow passes its
        // checks from the start.
        LicenseTestHelper.grant()
        shadowOf(app).grantPermissions(*permissionsForCamera, *permissionsForStorage)
        // Offline: the audio browser shows its no-network placeholder (no Mubert server is here)
        val network = app.getSystemService(ConnectivityManager::class.java)
        // Capabilities with nothing set leave the active network reporting no connectivity.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance())
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, VideoCreationActivity.startFromCamera(app)).setup().get()
        // The camera's buttons let one tap through per half second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The !! fails the test at once if the camera fragment is not present under this tag.
        val camera = activity.supportFragmentManager.findFragmentByTag("CameraFragment")!!

        camera.requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView).musicIconView.performClick()
        // Runs the posted work, so the fragment transaction started by the click is committed
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // The audio browser's sheet, which only its provider opens under this tag
        assertNotNull(camera.childFragmentManager.findFragmentByTag("AudioBrowserBottomSheet"))

        activity.onEditorNext(false, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The is check fails both when no fragment has this tag and when the fragment has a
        // different type.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("ExtendedCoverImageFragm") is ExtendedCoverImageFragment)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun choose() {
            // Read by ExampleApplication.hostChoices when Koin starts.
            System.setProperty("fenriro.music", "browser")
            System.setProperty("fenriro.cover", "EXTENDED")
        }

        @AfterClass @JvmStatic
        fun unchoose() {
            // Cleared so that later test classes run with both settings unset.
            System.clearProperty("fenriro.music")
            System.clearProperty("fenriro.cover")
        }
    }
}
