/*
 * Drives BlurEffectEditorFragment through helpers from TimelineTestKit. It opens the fragment over
 * a one-clip range, adds a circle blur and a square blur, deletes the selected one, and presses
 * Done. It then checks that the serialized session keeps only the first blur and that the fragment
 * has left its activity.
 */
package com.fenriro.android.sdk.ve.timeline

import com.fenriro.android.sdk.ve.timeline.blur.BlurEffectEditorFragment
import com.fenriro.android.sdk.ve.timeline.blur.data.BlurEffectTimelineEditorAction
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlurEffectEditorFragmentTest : TimelineTestKit() {

    @Test
    fun addTwoBlursDeleteOneAndDoneSaves() {
        // An empty module, so this test adds no Koin bindings of its own.
        startTimelineKoin(module { })
        val fragment = open(BlurEffectEditorFragment.newInstance(VideoRangeList(listOf(clip())), null), "BlurEditorFragment")
        reportRange(fragment.viewModel)
        // The activity is taken now, because requireActivity throws once Done has detached the
        // fragment.
        val host = fragment.requireActivity()

        clickAction(fragment, BlurEffectTimelineEditorAction.AddCircle::class)
        clickAction(fragment, BlurEffectTimelineEditorAction.AddSquare::class)
        // The square, added last, is selected: Delete removes it.
        clickAction(fragment, BlurEffectTimelineEditorAction.Delete::class)
        fragment.click(R.id.playbackControllerDoneButton)

        // The circle added first keeps the title "Blur 1".
        assertEquals(listOf("Blur 1"), SessionJsonSerializer.deserializeBlurEffects(sessionFile).map { it.title })
        assertNull(host.supportFragmentManager.findFragmentByTag("BlurEditorFragment"))
    }
}
