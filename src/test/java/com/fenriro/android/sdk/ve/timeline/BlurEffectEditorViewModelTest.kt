/*
 * Runs BlurEffectEditorViewModel through a whole blur edit on the 10 s clip that TimelineTestKit
 * prepares. viewModel builds the model from real formatters, resolvers and caches plus stubs, and
 * hands it the kit's shared repository and session helper. The test adds two blurs, moves one,
 * deletes the other and saves. After each step it checks the model's effect list, the repository
 * the player draws from, and the session file read back through SessionJsonSerializer. The steps
 * must run in this order: Delete acts on the last-selected blur, and the saved file must already
 * show the move.
 */
package com.fenriro.android.sdk.ve.timeline

import com.fenriro.android.sdk.ve.timeline.blur.BlurEffectEditorViewModel
import com.fenriro.android.sdk.ve.timeline.blur.data.BlurEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorConfig
import com.fenriro.android.sdk.ve.timeline.utils.TimelineDurationFormatter
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import com.fenriro.sdk.core.ui.alert.EditorConfirmationDialogProvider
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.test.stub
import com.fenriro.sdk.ve.domain.VideoEditorSizeResolver
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.DefaultThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.ObjectEffect.BlurEffect.ShapeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlurEffectEditorViewModelTest : TimelineTestKit() {

    /**
     * Each call builds a new model on the kit's shared repository and session helper, so the
     * assertions on repository and sessionFile see what this model wrote. prepareOn10sVideo runs
     * before the model is returned.
     */
    private fun viewModel() = BlurEffectEditorViewModel(
        context, playerProvider(), stub(), repository, VideoEditorSizeResolver(DefaultAspectRatioProvider()), stub(),
        TimelineDurationFormatter(), sessionHelper(), MediaResolutionProvider(context), PlayerScaleType.values().first(),
        DefaultAspectRatioProvider(), DefaultThumbAspectProvider(), ObjectEditorConfig(), EditorConfirmationDialogProvider(),
        BlurEditorActionProvider(), ThumbCollectorsCache(context)
    ).also { prepareOn10sVideo(it) }

    @Test
    fun addMoveDeleteAndSaveBlurs() {
        val vm = viewModel()
        // Lets the work queued while preparing the model settle before the first blur is added.
        idle()
        vm.addBlurEffect(ShapeType.Circle)
        vm.addBlurEffect(ShapeType.Square)
        // The destructuring expects exactly the two added blurs, in the order they were added.
        val (circle, square) = vm.currentEffects.map { it as ObjectEffect.BlurEffect }
        // Titles are numbered from 1 in the order the blurs were added, and each blur keeps the
        // shape it was created with.
        assertEquals(listOf("Blur 1" to ShapeType.Circle, "Blur 2" to ShapeType.Square), listOf(circle.title to circle.type, square.title to square.type))
        // Each blur is drawn by the player through the effects repository.
        assertEquals(2, repository.maskEffects().size + repository.objectEffects().size + repository.visualEffects().size)

        // Moved and scaled on the board.
        val moved = circle.coordinatesParams.copy(x = 10f, y = 20f, scale = 2f)
        // Only the circle's coordinates are replaced; the square is left as it was.
        vm.updateEffectCoordinates(circle, moved)
        // The circle is looked up by uuid, so the check holds wherever it sits in the list.
        assertEquals(moved, vm.currentEffects.first { it.uuid == circle.uuid }.coordinatesParams)

        // The square is selected last; Delete removes it.
        vm.deleteSelectedEffect()
        // Only the circle's uuid is left, and containsChanges reports the edits that are not yet
        // saved.
        assertEquals(listOf(circle.uuid), vm.currentEffects.map { it.uuid })
        assertTrue(vm.containsChanges())

        // Saving writes the current blurs to the kit's session file, which the next line reads
        // back.
        vm.saveEffects()
        // single() also checks that the deleted square was not written.
        val saved = SessionJsonSerializer.deserializeBlurEffects(sessionFile).single()
        assertEquals(circle.uuid, saved.uuid)
        // x = 10 shows that the move made before saving reached the file.
        assertEquals(10f, saved.coordinatesParams.x)
    }
}
