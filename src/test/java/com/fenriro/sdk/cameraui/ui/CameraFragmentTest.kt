/*
 * Drives CameraFragment inside CameraHostActivity through CameraTestHost, with the camera's
 * recording session replaced by the FenriroCameraSdkManagerTest.RecordingSession shadow, and
 * checks what taps on its overlay do to CameraViewModel, the views and the host's event list. Each
 * test calls start() first, then mostly waits until the camera has sent a capture request before
 * touching controls. Recording goes through recordSegment: record-button touches, frames pushed by
 * hand through drawFrame, and a clip file handed to the host as if the encoder wrote it. Waiting
 * is done with host.await on a condition, and time-bound UI work runs by advancing the main
 * looper.
 */
package com.fenriro.sdk.cameraui.ui

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.hardware.camera2.CaptureRequest
import androidx.core.view.children
import com.fenriro.android.sdk.camera.Facing
import com.fenriro.sdk.cameraui.ui.alert.CameraResetDialogFragment
import com.fenriro.sdk.core.ui.Speed
import androidx.fragment.app.DialogFragment
import com.fenriro.android.sdk.camera.CameraSdkManagerProvider
import com.fenriro.android.sdk.camera.FenriroCameraSdkManagerTest
import com.fenriro.sdk.cameraui.CameraHostActivity
import com.fenriro.sdk.cameraui.CameraTestHost
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import com.fenriro.sdk.cameraui.data.TimerEntry
import com.fenriro.sdk.cameraui.ui.widget.TimeLineRecorderView
import com.fenriro.sdk.core.params.CameraOrientation
import com.fenriro.sdk.core.params.FullImageDataParams
import com.fenriro.sdk.core.ui.alert.EditorAlertDialogFragment
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.widget.ImageView
import com.fenriro.sdk.core.lut.LutUtils
import com.fenriro.sdk.core.ui.CheckableArEffectsAdapter
import com.fenriro.sdk.effect_player.EffectPlayer
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.cameraui.data.CameraRecordingAnimationProvider
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.ve.flow.provider.RecordButtonAnimationProvider
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FenriroCameraSdkManagerTest.RecordingSession::class])
class CameraFragmentTest {

    private lateinit var host: CameraTestHost

    @After fun stop() = host.stop()

    /**
     * Builds a fresh host and activity per test, with the given timer entries and record-button
     * provider; the photo test passes RecordButtonAnimationProvider so the real shutter animation
     * runs.
     */
    private fun start(
        timers: List<TimerEntry> = emptyList(),
        recordButton: CameraRecordingAnimationProvider = CameraTestHost.RecordButton()
    ): Pair<CameraHostActivity, CameraViewModel> {
        // requests is shared across tests, and tests wait for it to become non-empty as the sign
        // the camera is running; an entry left from an earlier test would end that wait at once.
        FenriroCameraSdkManagerTest.requests.clear()
        host = CameraTestHost(timers = timers, recordButton = recordButton)
        val activity = host.open().get()
        // The first layout pass: the recorder timeline takes its mode only once it is laid out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Gives the recordings folder a million blocks total, free and available in Robolectric's
        // StatFs, so size queries on that path report room to record.
        ShadowStatFs.registerStats(GlobalContext.get().get<CameraSessionHelper>().cameraRecordingsStorage, 1_000_000, 1_000_000, 1_000_000)
        return activity to host.viewModel(activity)
    }

    /**
     * Sends one event at (1, 1), with down and event time set to now, straight to this view.
     */
    private fun View.touch(action: Int) =
        dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1f, 1f, 0))

    /** What the camera does per preview frame: the frame goes to the effect player, then the render thread draws it. */
    private fun drawFrame(timeNs: Long) {
        val manager = GlobalContext.get().get<CameraSdkManagerProvider>().provide()
        // An 8 × 8 blank frame rotated 90 degrees; the tests never check its content, only that
        // frames with rising timestamps arrive.
        manager.effectPlayer.pushFrameWithNumber(FullImageDataParams(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), CameraOrientation.DEG_90, false, 0), timeNs)
        // The render thread and its handler are private and reached by reflection, so renaming
        // mRenderThread, getHandler or sendDoFrame breaks this helper.
        val render = manager.javaClass.getDeclaredField("mRenderThread").apply { isAccessible = true }.get(manager)
        val handler = render.javaClass.getMethod("getHandler").apply { isAccessible = true }.invoke(render)
        handler.javaClass.getMethod("sendDoFrame", Long::class.java).apply { isAccessible = true }.invoke(handler, timeNs)
    }

    private fun recordSegment(activity: CameraHostActivity, vm: CameraViewModel, lengthMs: Long) {
        // Segment count before this take, used both to check that exactly one is added and to name
        // the clip file clip0.mp4, clip1.mp4 and so on.
        val before = vm.videoRecordingTimeline.list().size
        // Advances the main looper a second so time-bound UI work from earlier steps has run
        // before the touch.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The first ACTION_DOWN starts recording; the second one below stops it.
        host.recordButton.provideView(activity).touch(MotionEvent.ACTION_DOWN)
        host.await { vm.videoRecordingChangedData.value == true }
        var frameNs = 0L
        // Frame timestamps step by 100 ms (0, 0.1 s, 0.2 s and so on) until the view model reports
        // at least lengthMs recorded.
        host.await {
            drawFrame(frameNs)
            frameNs += 100_000_000
            (vm.videoRecordingLengthData.value ?: 0) >= lengthMs
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Kept so the wait below can tell a new report from this one by identity.
        val finished = vm.cameraRecordingFinishedData.value
        host.recordButton.provideView(activity).touch(MotionEvent.ACTION_DOWN)
        // The stand-in encoder's own report (an empty clip) comes first; the clip's follows.
        host.await { vm.cameraRecordingFinishedData.value !== finished }
        // Writes the clip file that the host reports as encoded with lengthMs, after which the
        // timeline must hold one more segment.
        host.encoderWrote(File(host.storage, "clip$before.mp4").apply { writeText("clip") }, lengthMs)
        assertEquals(before + 1, vm.videoRecordingTimeline.list().size)
    }

    @Test
    fun cameraScreenOpensWithItsButtonsOnTheStandInCamera() {
        val (activity, _) = start()
        // A capture request from the camera marks it as opened.
        host.await { FenriroCameraSdkManagerTest.requests.isNotEmpty() }
        assertEquals(listOf("overlay ready", "opening false", "opening true"), activity.events)
        // Each of these overlay controls is shown on a fresh camera screen.
        listOf(R.id.cameraOverlaySwitchBtn, R.id.cameraOverlayMuteMicBtn, R.id.cameraOverlaySpeedBtn, R.id.cameraOverlayGalleryBtn, R.id.recordModeTabLayout)
            .forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }
        // The front camera opens first: it has no flashlight, and no timer is configured.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cameraOverlayFlashlightBtn).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cameraOverlayTimerBtn).visibility)
    }

    @Test
    fun recordedSegmentsShowOnTheTimelineAndTheLastIsDeletedOnConfirmation() {
        val (activity, vm) = start()
        host.await { FenriroCameraSdkManagerTest.requests.isNotEmpty() }
        // Clips are recorded without the microphone, which the stand-in device does not have.
        activity.findViewById<View>(R.id.cameraOverlayMuteMicBtn).performClick()
        recordSegment(activity, vm, 1500)
        recordSegment(activity, vm, 1500)
        val timeline = activity.findViewById<TimeLineRecorderView>(R.id.cameraOverlayTimeLineRecorderView)
        // Two 1 500 ms segments give three child views on the recorder timeline; after one is
        // deleted, one view is left.
        assertEquals(3, timeline.childCount)

        // The buttons share one handler that lets one tap through per half second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Delete asks first: the change comes only after the dialog's positive button.
        activity.findViewById<View>(R.id.cameraOverlayDeleteLastBtn).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The confirm dialog is a child fragment of CameraFragment, found by its tag.
        val fragment = activity.supportFragmentManager.findFragmentByTag(CameraFragment.TAG)!!
        val dialog = fragment.childFragmentManager.findFragmentByTag(EditorAlertDialogFragment.TAG) as DialogFragment
        dialog.requireView().findViewById<View>(com.fenriro.sdk.core.ui.R.id.alertPositiveButton).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, vm.videoRecordingTimeline.list().size)
        assertEquals(1, timeline.childCount)
        // The clip's file and its session entry go too, so neither a restore nor a new visit brings it back.
        val deleted = File(host.storage, "clip1.mp4")
        host.await { !deleted.exists() && Uri.fromFile(deleted) !in CameraTestHost.Recordings.saved }
        // The first take's file stays.
        assertTrue(File(host.storage, "clip0.mp4").exists())
    }

    @Test
    fun photoTabTakesAPhotoOnTheAnimatedShutterAndAddsItsClip() {
        // The real animated record button replaces the test one here.
        val (activity, vm) = start(recordButton = RecordButtonAnimationProvider())
        host.await { FenriroCameraSdkManagerTest.requests.isNotEmpty() }
        // Tab 1 is the photo mode.
        activity.findViewById<TabLayout>(R.id.recordModeTabLayout).getTabAt(1)!!.select()
        assertEquals(RecordMode.Photo, vm.cameraRecordMode.value?.peekContent())

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The photo is triggered with ACTION_UP here, where recordSegment uses ACTION_DOWN.
        host.recordButton.provideView(activity).touch(MotionEvent.ACTION_UP)
        var frameNs = 0L
        // The shutter's animation ends, the camera takes the next frame, and the photo's clip is added.
        host.await {
            // Drawn in software, as without a render thread: the animated drawables then run on the main thread.
            (host.recordButton.provideView(activity) as ViewGroup).children.forEach { (it as ImageView).drawable.draw(Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))) }
            drawFrame(frameNs)
            frameNs += 100_000_000
            vm.videoRecordingTimeline.list().isNotEmpty()
        }
        // A photo becomes a single timeline entry of the slideshow type.
        assertEquals(VideoSourceType.CAMERA_SLIDESHOW, vm.videoRecordingTimeline.list().single().type)
    }

    /** Robolectric lists an asset folder's nested files as its entries, so of the shipped effects the flat LUTs are picked here. */
    @Test
    fun colourFiltersFromTheAssetsReachTheCamera() {
        val (activity, _) = start()
        // Opens the colour effects list.
        tap(activity, R.id.cameraOverlayColorEffectsBtn)
        val list = activity.findViewById<RecyclerView>(R.id.cameraEffectsRv)
        // The normal colours first, then the two filters that the SDK ships.
        host.await { list.adapter?.itemCount == 3 && list.findViewHolderForAdapterPosition(1) != null }
        // Position 1 is the first filter after the normal colours.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val manager = GlobalContext.get().get<CameraSdkManagerProvider>().provide()
        // mLutPath is private and read by reflection; the wait below holds until a picked filter
        // has set it.
        val lutPath = manager.javaClass.getDeclaredField("mLutPath").apply { isAccessible = true }
        host.await { lutPath.get(manager) != null }
        val lut = BitmapFactory.decodeFile(lutPath.get(manager) as String)
        // The file at that path must decode as a LUT image whose side, by LutUtils, is 8.
        assertEquals(8, LutUtils.getLutSide(lut.width, lut.height))
    }

    /** Robolectric lists the mask folders' files ("Circle/config.json"), a device the folders ("Circle"): the test takes either. */
    @Test
    fun aShippedMaskPickedOnTheCameraBecomesTheEffectPlayersCurrentEffect() {
        val (activity, _) = start()
        tap(activity, R.id.cameraOverlayMasksBtn)
        val list = activity.findViewById<RecyclerView>(R.id.cameraEffectsRv)
        // A lambda, so each call reads the adapter's current list after asynchronous updates.
        val masks = { (list.adapter as CheckableArEffectsAdapter).currentList }
        host.await { masks().any { it.arEffect.name.startsWith("Circle") } }
        // Index of the Circle mask, whichever form Robolectric gives its name.
        val circle = masks().indexOfFirst { it.arEffect.name.startsWith("Circle") }
        // A view holder exists only once RecyclerView has laid out that position.
        host.await { list.findViewHolderForAdapterPosition(circle) != null }
        val player = GlobalContext.get().get<CameraSdkManagerProvider>().provide().effectPlayer
        // The player's private effectPlayer field holds the EffectPlayer whose effect manager
        // reports the active effect.
        val effects = (player.javaClass.getDeclaredField("effectPlayer").apply { isAccessible = true }.get(player) as EffectPlayer).effectManager()
        // No effect is active before the pick.
        assertNull(effects.current())
        list.findViewHolderForAdapterPosition(circle)!!.itemView.performClick()
        host.await { effects.current() != null }
    }

    @Test
    fun handsFreeCountsDownThenRecordsUpToThePickedLength() {
        // One timer entry of 3 000 ms makes the timer button appear, unlike the default screen
        // where it is gone.
        val (activity, vm) = start(listOf(TimerEntry(3_000)))
        host.await { FenriroCameraSdkManagerTest.requests.isNotEmpty() }
        activity.findViewById<View>(R.id.cameraOverlayTimerBtn).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag(CameraFragment.TAG)!!
        val dialog = fragment.childFragmentManager.findFragmentByTag(HandsFreeDialog.TAG) as HandsFreeDialog
        val timeline = dialog.requireView().findViewById<View>(R.id.handsFreeTimeline)
        // Lays the hands-free timeline out 1 000 px wide by hand so a touch position maps to a
        // length.
        timeline.layout(0, 0, 1000, 50)
        // x = 500 is the midpoint: 1 000 + 0.5 × (120 000 − 1 000) = 60 500 ms.
        timeline.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 1f, 0))
        dialog.requireView().findViewById<View>(R.id.handsFreeRecordButton).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        // The picked timer's countdown was played, and the state stays Countdown until it ends.
        assertEquals(TimerEntry(3_000), host.countdown.played)
        assertEquals(VideoRecordingState.Countdown, vm.videoRecordingState)
        // Recording begins by itself after the countdown.
        host.await { vm.videoRecordingState is VideoRecordingState.Recording }
        // Half of the 1 s..120 s timeline: the take stops at 60.5 s.
        assertTrue(vm.checkRecordingTimeLimitReached(60_500))
        // 60 000 ms is still under the limit.
        assertTrue(!vm.checkRecordingTimeLimitReached(60_000))
    }

    private fun tap(activity: CameraHostActivity, id: Int) {
        // The buttons share one handler that lets one tap through per half second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<View>(id).performClick()
        // Runs the work the click posted, so its results are visible to the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun controlsChangeWhatTheNextClipRecords() {
        val (activity, vm) = start()
        host.await { FenriroCameraSdkManagerTest.requests.isNotEmpty() }
        // The front camera opens first, so switching gives the back one.
        tap(activity, R.id.cameraOverlaySwitchBtn)
        assertEquals(Facing.BACK, vm.cameraFacing.value)
        // The back camera has a flashlight; turned on, it reaches the camera's requests.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cameraOverlayFlashlightBtn).visibility)
        tap(activity, R.id.cameraOverlayFlashlightBtn)
        host.await { FenriroCameraSdkManagerTest.requests.last().get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH }

        tap(activity, R.id.cameraOverlaySpeedBtn)
        // Speed options are found by their CameraSpeed tag.
        activity.findViewById<ViewGroup>(R.id.cameraOverlaySpeedPickerView).children.first { it.tag == CameraSpeed.X2 }.performClick()
        assertEquals(Speed.X2, vm.videoRecordingSpeedValue)
        tap(activity, R.id.timeIntervalBtn)
        // One tap of the interval button sets the total limit to 60 s.
        assertEquals(60_000L, vm.maxRecordedTotalVideoDurationsMs)
        tap(activity, R.id.cameraOverlayMuteMicBtn)
        assertEquals(true, vm.muteMicEnabled.value)
    }

    @Test
    fun nextOpensTheEditorWithTheClipsAndCloseDiscardsThemAfterAsking() {
        val (activity, vm) = start()
        host.await { FenriroCameraSdkManagerTest.requests.isNotEmpty() }
        tap(activity, R.id.cameraOverlayMuteMicBtn)
        // 3 500 ms is over the 3 s minimum named in the toast of the last test.
        recordSegment(activity, vm, 3500)
        tap(activity, R.id.cameraOverlayNextBtn)
        // The editor is opened with one clip.
        assertEquals("editor 1", activity.events.last())

        // Close asks before discarding.
        tap(activity, R.id.cameraOverlayCloseView)
        val fragment = activity.supportFragmentManager.findFragmentByTag(CameraFragment.TAG)!!
        val dialog = fragment.childFragmentManager.findFragmentByTag(CameraResetDialogFragment.TAG) as DialogFragment
        dialog.requireView().findViewById<View>(R.id.alertResetButton).performClick()
        // Reset finishes the activity and leaves no recordings saved.
        host.await { activity.isFinishing }
        assertTrue(CameraTestHost.Recordings.saved.isEmpty())
    }

    @Test
    fun galleryButtonHandsTheHostWhatThePickerGave() {
        val (activity, _) = start()
        tap(activity, R.id.cameraOverlayGalleryBtn)
        assertEquals("gallery NORMAL 0", activity.events.last())
    }

    @Test
    fun nextBeforeTheMinimumLengthStaysAndSaysHowLongToRecord() {
        val (activity, vm) = start()
        host.await { FenriroCameraSdkManagerTest.requests.isNotEmpty() }
        tap(activity, R.id.cameraOverlayMuteMicBtn)
        // 1 500 ms, under the 3 s minimum.
        recordSegment(activity, vm, 1500)
        tap(activity, R.id.cameraOverlayNextBtn)
        assertEquals("Record a longer video: at least 3 s in total", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.events.none { it.startsWith("editor") })
        // The short clip stays, so recording can go on.
        assertEquals(1, vm.videoRecordingTimeline.list().size)
    }
}
