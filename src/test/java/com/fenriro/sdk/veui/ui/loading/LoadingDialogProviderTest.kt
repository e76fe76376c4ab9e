/*
 * Robolectric tests drive LoadingDialogProvider against a themed AppCompat activity and read the
 * bottom sheet it attaches under EditorLoadingBottomSheet.TAG. The import case shows the sheet,
 * publishes progress, lets the looper run, checks the seek bar and cancel callback, then hides the
 * sheet. The draft export case only checks that the cancel button is gone.
 */
package com.fenriro.sdk.veui.ui.loading

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.LoadingType
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadingDialogProviderTest {

    @Before fun grant() = LicenseTestHelper.grant()

    @After fun reset() = LicenseTestHelper.reset()

    /**
     * The theme is set on the unstarted activity before setup() runs onCreate, so the AppCompat
     * views inflate under Theme_CoreUi.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()

    /**
     * The cast has no null check, so calling this before the sheet is attached, or after it is
     * removed, throws instead of returning null.
     */
    private fun sheetView() =
        (activity.supportFragmentManager.findFragmentByTag(EditorLoadingBottomSheet.TAG) as EditorLoadingBottomSheet).requireView()

    @Test
    fun importShowsProgressAndCancels() {
        var cancelled = 0
        val provider = LoadingDialogProvider()
        provider.show(activity.supportFragmentManager, LoadingType.IMPORT, onCancelButtonClicked = { cancelled++ })
        provider.publishProgress(40)
        // Advancing the main looper two seconds runs the posted and delayed work from show and
        // publishProgress, so 40 has reached the seek bar before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(40, sheetView().findViewById<AppCompatSeekBar>(R.id.loadingScreenProgressView).progress)
        sheetView().findViewById<View>(R.id.loadingScreenCancelButton).performClick()
        assertEquals(1, cancelled)

        provider.hide(activity.supportFragmentManager)
        // Runs the work queued by hide, so the lookup below sees the fragment already removed.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag(EditorLoadingBottomSheet.TAG))
    }

    @Test
    fun draftExportHasNoCancelButton() {
        LoadingDialogProvider().show(activity.supportFragmentManager, LoadingType.EXPORT_DRAFT)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, sheetView().findViewById<View>(R.id.loadingScreenCancelButton).visibility)
    }
}
