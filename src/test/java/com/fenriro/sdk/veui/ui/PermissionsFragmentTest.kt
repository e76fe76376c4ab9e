/*
 * Adds PermissionsFragment for camera and audio to a test activity and checks what it reports
 * through the activity's callback. One case has the permissions already granted; the other answers
 * the request with one denial.
 */
package com.fenriro.sdk.veui.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The activity the fragment reports to; results records each callback in order.
 */
class PermissionsHost : AppCompatActivity(), PermissionsFragment.Callback {
    val results = mutableListOf<String>()
    override fun onPermissionsGranted() { results += "granted" }
    /**
     * Records the permissions it receives, joined into one entry.
     */
    override fun onPermissionDenied(permission: Array<String>) { results += "denied:" + permission.joinToString() }
}

@RunWith(RobolectricTestRunner::class)
class PermissionsFragmentTest {

    @Before fun grant() = LicenseTestHelper.grant()

    @After fun reset() = LicenseTestHelper.reset()

    private val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    private fun open(): PermissionsHost {
        // The theme is set on the activity before setup() creates its views.
        val host = Robolectric.buildActivity(PermissionsHost::class.java)
            .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()
        host.supportFragmentManager.beginTransaction()
            .add(PermissionsFragment.newInstance(perms), PermissionsFragment.TAG).commitNow()
        // Idling the main looper lets work the fragment posted during the commit run before
        // results are read.
        shadowOf(Looper.getMainLooper()).idle()
        return host
    }

    @Test
    fun grantedPermissionsReportGrantedAndTheFragmentLeaves() {
        // Granted before the fragment opens, so it reports at once and removes itself, which the
        // null lookup confirms.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(*perms)
        val host = open()
        assertEquals(listOf("granted"), host.results)
        assertNull(host.supportFragmentManager.findFragmentByTag(PermissionsFragment.TAG))
    }

    @Test
    fun deniedPermissionsAreReported() {
        val host = open()
        // The shadow keeps the request the fragment made, giving the request code the answer must
        // carry.
        val request = shadowOf(host).lastRequestedPermission
        @Suppress("DEPRECATION")
        host.onRequestPermissionsResult(request.requestCode, perms,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("denied:" + Manifest.permission.RECORD_AUDIO), host.results)
    }
}
