/*
 * Checks EditorViewModel on its own, without a fragment, using the kit's recording player and
 * shared effects repository. It covers seeking, the effect lists per group, applying and undoing a
 * held effect, restoring saved effects into a second model, and the Next decision. Playback time
 * moves only when a test calls position(), which pushes a position through the captured player
 * callback. Work the model finishes later is awaited by polling: up to 1000 tries of a 20 ms sleep
 * plus a main looper drain, about 20 s at most.
 */
package com.fenriro.sdk.veui.ui.editor

import android.net.Uri
import android.os.Looper
import android.view.SurfaceHolder
import org.robolectric.RuntimeEnvironment
import com.fenriro.sdk.arcloud.data.source.ArEffectsRepository
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.OrderProvider
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import com.fenriro.sdk.core.domain.DraftAlertType
import com.fenriro.sdk.core.domain.DraftConfig
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.ui.alert.EditorConfirmationDialogProvider
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerFactory
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.domain.VideoEditorSizeResolver
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.processing.FFmpeg
import com.fenriro.sdk.ve.processing.FFmpegAudioProcessor
import com.fenriro.sdk.veui.data.EditorAREffectHandler
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.ExportParamsHolder
import com.fenriro.sdk.veui.data.captions.CaptionResultsParser
import com.fenriro.sdk.veui.data.captions.CaptionsLoader
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import com.fenriro.sdk.veui.data.captions.CaptionsProcess
import com.fenriro.sdk.veui.data.captions.CaptionsProcessor
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.domain.ColorGenerator
import com.fenriro.sdk.veui.domain.DefaultThumbAspectProvider
import com.fenriro.sdk.veui.domain.EditorEffects
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.VideoEditorEffectsRepository
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.ui.PlayState
import com.fenriro.sdk.veui.ui.TextOnVideoTypefaceProvider
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class EditorViewModelTest : EditorTestKit() {

    @Test
    fun seekingMovesThePlayerWhileTheUserTracksTheTimeline() {
        val vm = viewModel(DraftConfig.DISABLED)
        vm.onOpen(surface(), ranges.data)
        vm.userSeeksTo(1200)

        // The stub logs seekTo with its first argument, so seeking to 1200 shows as seekTo:1200.
        assertEquals("seekTo:1200", calls.last())
        assertEquals(PlayState.USER_TRACKING_TIMELINE, vm.playState.value)
    }

    @Test
    fun visualAndSpeedEffectListsNameEachEffect() {
        val vm = viewModel(DraftConfig.DISABLED)
        vm.onOpen(surface(), ranges.data)
        fun titles(group: Int): List<String> {
            vm.prepareEditorEffects(group)
            // Polls until the model flags the fresh list with scrollToFirst, so the titles read
            // below belong to the group just requested.
            repeat(1000) { if (vm.effectsData.value?.scrollToFirst != true) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
            return vm.effectsData.value!!.effects.map { it.title }
        }

        assertEquals(listOf("Grayscale", "Sepia", "Invert", "Mirror"), titles(2001))
        assertEquals(listOf("Slow motion", "Rapid"), titles(2002))
    }

    @Test
    fun heldEffectCoversThePlayedRangeAndUndoRemovesIt() {
        val vm = viewModel(DraftConfig.DISABLED)
        vm.onOpen(surface(), ranges.data)
        vm.prepareEditorEffects(2001)
        // The effect takes its start from the last reported position, so 1000 here and 2500 at
        // stop give a range from 1000 to 2500.
        position(1000)

        // prepareStartEffect has to answer true before startApplyingEffect is called.
        assertTrue(vm.prepareStartEffect())
        vm.startApplyingEffect(VideoEffectsHelper.takeAvailableFxEffects(context).first().provide())
        position(2500)
        vm.stopApplyingEffect()

        val effect = repository.visualEffects().single()
        assertEquals(1000 to 2500, effect.startTotal to effect.endTotal)
        assertNull(vm.editorApplyingEffect.value)
        // effectsAppliedData turns true with the held effect and back to false once undo leaves
        // the repository empty.
        assertTrue(vm.effectsAppliedData.value!!)
        vm.undoLastEffect()
        assertTrue(repository.visualEffects().isEmpty())
        assertFalse(vm.effectsAppliedData.value!!)
    }

    @Test
    fun savedEffectsComeBackWhenTheEditorIsRestored() {
        val vm = viewModel(DraftConfig.DISABLED)
        vm.onOpen(surface(), ranges.data)
        vm.prepareEditorEffects(2001)
        // No position has been reported yet, so this effect starts at 0 and stops at 1500.
        vm.startApplyingEffect(VideoEffectsHelper.takeAvailableFxEffects(context).first().provide())
        position(1500)
        vm.stopApplyingEffect()
        var saved = false
        // Saving completes through the callback, so the test polls until it fires before touching
        // the repository.
        vm.serializeAllEffects { saved = true }
        repeat(1000) { if (!saved) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        // Both models share the kit's repository, so clearing it here means any effect found later
        // came back through the saved session file.
        repository.reset()

        val restored = viewModel(DraftConfig.DISABLED)
        restored.onOpen(surface(), ranges.data)
        // needRestoreEffects asks the new model to read the effects back, and the test then polls
        // until the repository holds one.
        restored.onStart(restartPlayback = true, needRestoreEffects = true)
        repeat(1000) { if (repository.visualEffects().isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }

        assertEquals(0 to 1500, repository.visualEffects().single().let { it.startTotal to it.endTotal })
        assertEquals(EditorViewModel.WaitingState.EffectsLoaded, restored.waitingState.value)
    }

    @Test
    fun nextAsksToSaveADraftOrReportsNoSpace() {
        val vm = viewModel(DraftConfig.ENABLED_ASK_TO_SAVE)
        vm.onNext(ranges, saveDrafts = true) { _, _ -> }
        // With drafts set to ask, Next posts a dialog action of type SAVE instead of finishing.
        val dialog = vm.nextActionData.value!!.getContentIfNotHandled() as EditorViewModel.EditorNextAction.ShowDialog
        assertEquals(DraftAlertType.SAVE, dialog.alertType)

        enoughSpace = false
        // With no space the model posts NotEnoughSpaceEvent; peekContent reads it without marking
        // it handled.
        vm.onNext(ranges, saveDrafts = true) { _, _ -> }
        assertEquals(EditorViewModel.NotEnoughSpaceEvent, vm.actionEventData.value!!.peekContent())
        // The dialog event was already taken above, so null here shows that no new next action was
        // posted.
        assertNull(vm.nextActionData.value!!.getContentIfNotHandled())
    }
}
