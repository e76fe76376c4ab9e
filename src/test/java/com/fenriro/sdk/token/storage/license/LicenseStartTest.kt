/*
 * Exercises licence start-up through FenriroVideoEditor.initialize and FenriroLicenseManager's
 * static state. A refused token yields no editor and a single false state delivered on the main
 * thread. The license property throws IllegalArgumentException until a licence is set, and
 * post-processing support follows the licence's ppEffects. tearDown clears the shared state after
 * every test.
 */
package com.fenriro.sdk.token.storage.license

import android.os.Looper
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenseStartTest {

    @After
    fun tearDown() = LicenseTestHelper.reset()

    @Test
    fun refusedTokenGivesNoEditorAndInvalidStateOnMainThread() {
        assertNull(FenriroVideoEditor.initialize("any-token"))
        val states = mutableListOf<Pair<Boolean, Thread>>()
        // Each callback records its value together with the thread it ran on.
        FenriroLicenseManager.getLicenseState { states += it to Thread.currentThread() }
        // The state arrives asynchronously. The loop drains the main looper for up to 20 seconds
        // and stops at the first callback, and the assertion then requires exactly one call, made
        // on the main thread.
        val deadline = System.currentTimeMillis() + 20_000
        while (states.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(listOf(false to Looper.getMainLooper().thread), states)
    }

    @Test(expected = IllegalArgumentException::class)
    fun licenseRefusesBeforeSuccessfulInitialize() {
        // Only reading the property is needed: with no licence set, the read itself throws.
        FenriroLicenseManager.license
    }

    @Test
    fun postProcessingEffectsFollowTheLicense() {
        // The licence lists 201 and 202, so 202 is supported and 101 is not.
        LicenseTestHelper.grant("""{"client_id": "c", "veSdk": {"ppEffects": [201, 202]}}""")
        assertTrue(FenriroLicenseManager.supportsPostProcessingEffect(202L))
        assertFalse(FenriroLicenseManager.supportsPostProcessingEffect(101L))
    }
}
