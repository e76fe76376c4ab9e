/*
 * Checks that CameraResetDialogProvider shows the reset-changes dialog with its title and that
 * each of three buttons calls only its own block. The same four blocks are passed every time and
 * record their name in calls, so the final list gives the order and count of calls. Back is never
 * pressed here, so "back" must not appear.
 */
package com.fenriro.sdk.cameraui.ui.alert

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.domain.ResetChangesAlert
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraResetDialogProviderTest {

    @Before fun grant() = LicenseTestHelper.grant()

    @After fun reset() = LicenseTestHelper.reset()

    @Test
    fun closeAsksAndEachChoiceReachesItsBlock() {
        // The theme is set on the activity before setup(), so views built from it get the core UI
        // theme.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()
        val fm = activity.supportFragmentManager
        val calls = mutableListOf<String>()

        // Shows a new dialog, checks its title and clicks one button on it.
        fun showAndClick(buttonId: Int) {
            CameraResetDialogProvider(activity).show(
                fm, ResetChangesAlert, false,
                { calls += "startOver" }, { calls += "reset" }, { calls += "cancel" }, { calls += "back" }
            )
            // Runs the show transaction now so findFragmentByTag sees the dialog.
            fm.executePendingTransactions()
            val dialog = fm.findFragmentByTag(CameraResetDialogFragment.TAG) as CameraResetDialogFragment
            assertEquals(
                activity.getString(R.string.camera_alert_reset_changes),
                dialog.requireView().findViewById<TextView>(R.id.alertTitleText).text.toString()
            )
            dialog.requireView().findViewById<TextView>(buttonId).performClick()
            // Runs the work the click posted, so its block has run before the next step.
            shadowOf(Looper.getMainLooper()).idle()
        }

        showAndClick(R.id.alertStartOverButton)
        showAndClick(R.id.alertResetButton)
        showAndClick(R.id.alertCancelButton)

        assertEquals(listOf("startOver", "reset", "cancel"), calls)
    }
}
