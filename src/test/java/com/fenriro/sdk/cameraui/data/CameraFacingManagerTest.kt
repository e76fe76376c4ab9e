/*
 * Checks that CameraFacingManager reads and writes the camera facing through a CameraPreference
 * built on the Robolectric application, so a facing set on one manager is seen by a new manager on
 * the same preference. With saving turned off in CameraConfig, a set facing is not kept and the
 * configured start facing is returned instead.
 */
package com.fenriro.sdk.cameraui.data

import org.robolectric.RuntimeEnvironment
import com.fenriro.android.sdk.camera.Facing
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraFacingManagerTest {

    @Before fun grant() = LicenseTestHelper.grant()

    @After fun reset() = LicenseTestHelper.reset()

    private val preference = CameraPreference(RuntimeEnvironment.getApplication())

    @Test
    fun theLastFacingIsKeptForTheNextCamera() {
        // With the default config and nothing stored yet, the front camera comes first.
        assertEquals(Facing.FRONT, CameraFacingManager(preference, CameraConfig()).lastFacing)

        // Set on a throwaway manager, so only the shared preference can carry the facing to the
        // next manager.
        CameraFacingManager(preference, CameraConfig()).lastFacing = Facing.BACK

        assertEquals(Facing.BACK, CameraFacingManager(preference, CameraConfig()).lastFacing)
    }

    @Test
    fun withoutSavingTheConfiguredFacingIsUsed() {
        val config = CameraConfig(isSaveLastCameraFacing = false, isStartFrontFacingFirst = false)
        val manager = CameraFacingManager(preference, config)
        manager.lastFacing = Facing.FRONT

        assertEquals(Facing.BACK, manager.lastFacing)
    }
}
