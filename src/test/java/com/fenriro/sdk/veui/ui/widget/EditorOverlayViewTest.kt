/*
 * Drives EditorOverlayView's buttons with performClick and records the callback methods they
 * reach, to check the switches between the normal state and the visual/time and colour effect
 * panels. The callback appends each call's name, with the effect type id where there is one, to
 * calls. Visual effects, colour effects and the music mixer are turned on in the same apply block,
 * before any test clicks. The timeline, thumbnail and LUT intensity callbacks are left empty
 * because these tests don't check them.
 */
package com.fenriro.sdk.veui.ui.widget

import android.util.Size
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.veui.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorOverlayViewTest {

    @Before fun grant() = LicenseTestHelper.grant()

    @After fun reset() = LicenseTestHelper.reset()

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()

    private val calls = mutableListOf<String>()

    private val overlay = EditorOverlayView(activity).apply {
        callback = object : EditorOverlayView.Callback {
            override fun onBack() { calls += "back" }
            override fun onConfirmCancelVisualOrTimeEffects() { calls += "confirmCancel" }
            override fun onCancel(effectTypeId: Int) { calls += "cancel:$effectTypeId" }
            override fun onDone(effectTypeId: Int) { calls += "done:$effectTypeId" }
            override fun onOpenEffects(effectTypeId: Int) { calls += "open:$effectTypeId" }
            override fun onOpenStickers() { calls += "stickers" }
            override fun onOpenText() { calls += "text" }
            override fun onOpenCaptions() { calls += "captions" }
            override fun onNext() { calls += "next" }
            override fun onEditMusic() { calls += "music" }
            override fun onColorEffectChecked(checkableEffect: CheckableArEffect) = Unit
            override fun onTimeLinePositionChanged(position: Int) = Unit
            override fun onStopTrackingTimeline() = Unit
            override fun onStartTrackingTimeline() = Unit
            override fun onUndo() { calls += "undo" }
            override fun onTogglePlay() { calls += "togglePlay" }
            override fun onOpenInteractions() { calls += "interactions" }
            override fun onOpenBlur() { calls += "blur" }
            override fun onTrimVideo() { calls += "trim" }
            override fun onLoadThumbs(params: ThumbnailsView.ThumbParams) = Unit
            override fun getThumbAspect() = 1f
            override fun onLutIntensityChanged(value: Float) = Unit
            override fun getVideoSize() = Size(720, 1280)
        }
        supportsVisualEffects = true
        supportsColorEffects = true
        supportsMusicMixer = true
    }

    /**
     * findViewById returns null for an id the overlay lacks, so a missing button makes the test
     * fail with a NullPointerException.
     */
    private fun click(id: Int) = overlay.findViewById<View>(id).performClick()

    @Test
    fun visualEffectsPanelAsksBeforeCancellingAndResetGoesBack() {
        // Opening the visual effects panel reports type id 2001.
        click(R.id.editorVisualEffectsBtn)
        assertEquals(listOf("open:2001"), calls)
        // In this state the panel is shown and the action buttons are hidden as INVISIBLE, not
        // GONE.
        assertTrue(overlay.isVisualOrTimeEffectsState)
        assertEquals(View.VISIBLE, overlay.findViewById<View>(R.id.editorVisualAndTimeEffectsParentView).visibility)
        assertEquals(View.INVISIBLE, overlay.findViewById<View>(R.id.editorActionsView).visibility)

        // Inside the panel, the play button only toggles playback, and cancel asks for
        // confirmation instead of cancelling, so the state is unchanged.
        click(R.id.playbackControllerPlayButton)
        click(R.id.playbackControllerCancelButton)
        assertEquals(listOf("open:2001", "togglePlay", "confirmCancel"), calls)
        assertTrue(overlay.isVisualOrTimeEffectsState)

        // The editor resets the overlay once the user agrees: the effects are dropped.
        overlay.reset()
        // reset() reports the cancel with the open panel's id, 2001, and returns to the normal
        // state; viewState and isNormalState agree.
        assertEquals("cancel:2001", calls.last())
        assertTrue(overlay.isNormalState)
        assertEquals(EditorOverlayView.STATE_NORMAL, overlay.viewState)
    }

    @Test
    fun colorEffectsDoneKeepsThemAndOtherButtonsOpenTheirEditors() {
        // The colour panel reports type id 1000.
        click(R.id.editorLutsEffectsBtn)
        assertTrue(overlay.isColorState)
        // Done reports the same id and returns straight to the normal state, with no confirmation
        // step.
        click(R.id.playbackControllerDoneButton)
        assertEquals(listOf("open:1000", "done:1000"), calls)
        assertTrue(overlay.isNormalState)

        click(R.id.editorMusicBtn)
        click(R.id.editorNextButton)
        click(R.id.editorBackView)
        // drop(2) skips the two colour-panel entries, so only these three clicks are compared, in
        // order.
        assertEquals(listOf("music", "next", "back"), calls.drop(2))
    }
}
