/*
 * Checks how SessionManager rebuilds the last session as a list of screens, under Robolectric with
 * Koin started by SessionTestHost. Each test writes state through the host's EditorSessionHelper,
 * through DraftManager or through the manager itself. It then calls restore, which asks for the
 * last session and polls lastSessionData while idling the main looper until content arrives.
 * saveEntryPoint and addTrimmedCameraTrackToMusicEffects finish later on another thread, so tests
 * that use them poll the session params file before asserting. The host is stopped after every
 * test so that the next test instance can start Koin again.
 */
package com.fenriro.sdk.ve.flow.session

import android.net.Uri
import android.os.Looper
import androidx.core.net.toFile
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.domain.EntryPoint
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.veui.session.EditorSession
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.ui.editor.EditorFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {

    /**
     * Each test instance makes a new host, and with it a new Koin container; sessions is resolved
     * from that container at once, so the host has to be built first.
     */
    private val host = SessionTestHost()
    private val sessions: SessionManager = host.get()

    @After
    fun stop() = host.stop()

    /**
     * Builds a clip range at speed 1 with no picture-in-picture. Tests vary only the source, the
     * length (2000 ms by default) and the source type, which decides whether a range counts as a
     * camera clip.
     */
    private fun range(uri: Uri, durationMs: Long = 2000L, type: VideoSourceType = VideoSourceType.CAMERA) =
        VideoRecordRange(durationMs = durationMs, speed = 1f, sourceUri = uri, type = type, pipApplied = false)

    /** The screens that the last session restores, bottom of the stack first. */
    private fun restore(forceRestore: Boolean = false): RestoreSessionArgs {
        sessions.loadLastSession(forceRestore)
        // Up to 2000 passes of 10 ms each, so at least about 20 s, before giving up. Each pass
        // idles the main looper so the loaded value can be delivered. The return inside the
        // inlined lambda leaves restore itself with the first unhandled content.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            sessions.lastSessionData.value?.getContentIfNotHandled()?.let { return it }
            Thread.sleep(10)
        }
        // Reached only when no pass found content; error throws IllegalStateException and fails
        // the test.
        error("no session restored")
    }

    /**
     * Reduces a screen stack to simple class names, kept in the order the session holds them, so
     * whole stacks compare as lists of strings.
     */
    private fun Iterable<SdkBaseFragment>.types() = map { it::class.java.simpleName }

    @Test
    fun aRecordedAndEditedSessionIsRestoredWithTheEditorOverTheCamera() {
        // A 2000 ms clip in camera storage, with its duration registered for the metadata reader.
        val clip = host.record()
        host.editorSession.saveEditorSession(listOf(range(clip)))

        // The restore is not forced, and no entry point was saved before it.
        val args = restore()

        assertEquals(EntryPoint.CAMERA, args.entryPoint)
        assertFalse(args.forceRestore)
        assertEquals(listOf("EditorFragment", "CameraFragment"), args.session.types())
        // The restored editor gets its clips through its arguments bundle; the !! fails the test
        // if no editor arguments were put there.
        val editor = (args.session.first() as EditorFragment).requireArguments()
            .getParcelable<EditorArgs>(EditorFragment.EXTRA_EDITOR_ARGS)!!
        assertEquals(listOf(clip), editor.videoRanges.data.map { it.sourceUri })
        // No stored entry point: the default one is stored.
        assertEquals("CAMERA", SessionJsonSerializer.deserializeEntryPoint(host.editorSession.sessionParamsFile))
    }

    @Test
    fun aCameraWithoutClipsComesBackOnlyUnderOtherScreensOfTheCameraEntry() {
        // Nothing is saved yet, so the restored stack is empty rather than a lone camera.
        assertTrue(restore().session.isEmpty())

        // A gallery clip written into movies storage, which is created first because the video is
        // written inside it.
        val imported = Uri.fromFile(TestMedia.video(host.editorSession.moviesStorage.apply { mkdirs() }))
        host.editorSession.saveEditorSession(listOf(range(imported, type = VideoSourceType.GALLERY)))
        // Even with only a gallery clip, the CAMERA entry point puts the camera under the editor.
        assertEquals(listOf("EditorFragment", "CameraFragment"), restore().session.types())

        // The write finishes later; the loop below waits until the params file shows it, so that
        // restore reads the new entry point.
        sessions.saveEntryPoint(EntryPoint.TRIMMER)
        while (SessionJsonSerializer.deserializeEntryPoint(host.editorSession.sessionParamsFile) != "TRIMMER") Thread.sleep(10)
        // With the TRIMMER entry point the editor comes back alone.
        assertEquals(listOf("EditorFragment"), restore().session.types())
    }

    @Test
    fun aFailedEntryPointWriteLeavesLaterRestoresWorking() {
        // Counted down by the replaced default handler when the background write throws, since
        // that exception reaches no caller.
        val failed = CountDownLatch(1)
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> failed.countDown() }
        // The draft's folder is gone: its session file cannot be created.
        val movies = host.editorSession.moviesStorage.apply { deleteRecursively(); writeText("") }
        try {
            sessions.saveEntryPoint(EntryPoint.EDITOR)
            // Waits up to 30 s for the write to fail; a timeout returns false and fails the test.
            assertTrue(failed.await(30, TimeUnit.SECONDS))
        } finally {
            // The old handler is put back and the blocking file deleted even if the wait fails, so
            // the restore below and later tests see normal storage.
            Thread.setDefaultUncaughtExceptionHandler(handler)
            movies.delete()
        }

        // The failed write leaves restore still working; it answers with an empty stack.
        assertTrue(restore().session.isEmpty())
    }

    @Test
    fun draftsRestoreNeitherTheCameraNorATrimmerUnderTheEditor() {
        val clip = host.record()
        // Both a trimmer session and an editor session now exist for the same clip.
        host.editorSession.saveTrimmerSession(listOf(range(clip)), emptyList())
        host.editorSession.saveEditorSession(listOf(range(clip)))
        // Recomputes the entry point from what is saved; the next assertion needs it to end up in
        // drafts mode.
        sessions.updateEntryPoint()
        assertTrue(sessions.isDraftsMode())

        // In drafts mode, even a forced restore brings back only the editor.
        assertEquals(listOf("EditorFragment"), restore(forceRestore = true).session.types())

        // Without the editor, the trimmer comes back.
        host.editorSession.clearEditorSession()
        // This restore is not forced, and the trimmer is the only screen.
        assertEquals(listOf("VideoTrimmerFragment"), restore().session.types())
    }

    @Test
    fun anEditedCopyOfADraftRestoresItsSavedDraftsEffectsAsTheParents() {
        val clip = host.record()
        host.editorSession.saveEditorSession(listOf(range(clip)))
        val effects: EditorSessionProvider = host.get()
        // The saved draft's effects carry a video volume of 0.5.
        effects.setAllEffects(EditorSession.EMPTY_EFFECTS.copy(videoVolume = 0.5f))
        val drafts = host.drafts
        val saved = drafts.current.value
        // A fresh draft becomes current, so the saved draft is no longer current when it is
        // copied.
        drafts.setCurrentDraft(drafts.addNewDraft())
        val copy = drafts.copy(saved)
        drafts.setCurrentDraft(copy)
        // The copy's own effects are reset, so 0.5 can come back only through its parent.
        effects.setAllEffects(EditorSession.EMPTY_EFFECTS)
        sessions.updateEntryPoint()

        assertEquals(listOf("EditorFragment"), restore().session.types())
        // The restored session's parent effects are the saved draft's, not the copy's empty ones.
        assertEquals(0.5f, effects.currentSession.parentEffects!!.videoVolume)
        // Restoring keeps the copy as the current draft.
        assertTrue(drafts.current.value.sameAs(copy))
    }

    @Test
    fun recordsWhoseFilesAreGoneAreSkipped() {
        val kept = host.record()
        // This file is never created, so its record points at nothing.
        val gone = Uri.fromFile(host.context.cacheDir.resolve("gone.mp4"))
        host.editorSession.saveEditorSession(listOf(range(gone)))
        // The only record is gone, so the editor is dropped and the camera alone is restored.
        assertEquals(listOf("CameraFragment"), restore().session.types())

        host.editorSession.saveEditorSession(listOf(range(gone), range(kept)))
        val editor = restore().session.first() as EditorFragment
        // The missing record is filtered out and the kept one remains.
        assertEquals(listOf(kept), editor.requireArguments().getParcelable<EditorArgs>(EditorFragment.EXTRA_EDITOR_ARGS)!!
            .videoRanges.data.map { it.sourceUri })
        // Skipping the missing record leaves the kept file in place.
        assertTrue(kept.toFile().exists())
    }

    @Test
    fun theCameraTrackPlaysOnlyUnderCameraClipsAndJoinsAdjacentOnes() {
        // A 10 s song, with its duration registered for the metadata reader; it is also the source
        // of every range.
        val song = Uri.fromFile(host.context.cacheDir.resolve("song.wav")).also { host.readsDuration(it, 10_000L) }
        val track = TrackData(UUID.randomUUID(), "song", song, fromMs = 700L)
        // Camera 1000 ms, camera 2000 ms, gallery 500 ms and camera 1500 ms, laid end to end on
        // the timeline.
        val ranges = listOf(
            range(song, 1000L), range(song, 2000L), range(song, 500L, VideoSourceType.GALLERY), range(song, 1500L)
        )

        sessions.addTrimmedCameraTrackToMusicEffects(ranges, track)
        val file = host.editorSession.sessionParamsFile
        var music = SessionJsonSerializer.deserializeMusicEffects(file)
        // Polls up to 2000 times, 10 ms apart, until the background write shows music effects in
        // the file.
        repeat(2000) { if (music.isEmpty()) { Thread.sleep(10); music = SessionJsonSerializer.deserializeMusicEffects(file) } }

        // Worked: the first two camera ranges are adjacent and join into one piece of 1000 + 2000
        // = 3000 ms starting at 0. The gallery range covers 3000 to 3500 and gets no music. The
        // last camera range starts at 3500 and lasts 1500 ms.
        assertEquals(listOf(0L to 3000L, 3500L to 1500L), music.map { it.startOnTimelineMs to it.effectDurationMs })
        // Each piece starts 700 ms into the source, not where the previous piece left off.
        assertTrue(music.all { it.startOnSourceMs == 700L && it.sourceTitle == "song" && it.sourceUri == song })
        // The two pieces are separate effects with distinct ids.
        assertEquals(2, music.map { it.uuid }.toSet().size)
    }
}
