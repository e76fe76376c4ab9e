/*
 * Drives the draft flow end to end through SessionTestHost: a camera clip is recorded and saved
 * into the editor session, then drafts are switched, copied, deleted, exported as a zip or a
 * folder, and imported again. An export writes exported_draft_meta.json next to the media files
 * and refers to them by relative names, which import resolves into the new draft's storage. The
 * failure tests check that a broken export or import leaves the current draft unchanged, and that
 * unplayable clips are dropped on import.
 */
package com.fenriro.sdk.ve.flow.session

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.data.SessionExportManager
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.ve.domain.EntryPoint
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.flow.session.serializer.SessionExportManagerType
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.data.transitions.TransitionData
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class DraftsExportTest {

    private val host = SessionTestHost()

    @After
    fun stop() = host.stop()

    /** A draft with one camera clip, opened in the editor, as the flow leaves it. */
    private fun editedDraft(): Uri {
        val clip = host.record()
        host.editorSession.entryPoint = EntryPoint.CAMERA
        host.editorSession.saveEditorSession(listOf(range(clip)))
        return clip
    }

    private fun range(clip: Uri) =
        VideoRecordRange(durationMs = 2000L, speed = 1f, sourceUri = clip, type = VideoSourceType.CAMERA, pipApplied = false)

    private fun exporter(type: SessionExportManagerType): SessionExportManager {
        // The type is set on the host before get() is called, so the returned manager is of the
        // requested kind.
        host.exportType = type
        return host.get()
    }

    @Test
    fun draftsAreSavedCopiedAndDeleted() {
        val drafts = host.drafts
        val clip = editedDraft()
        val first = drafts.current.value

        // Leaving a draft saves its length and cover.
        drafts.setCurrentDraft(drafts.addNewDraft())
        // The saved length and cover are read from the stored list entry, not from the first
        // object taken before the switch.
        val saved = drafts.allDrafts.value.first { it.sameAs(first) }
        assertEquals(2000L, saved.durationMs)
        assertEquals("draft_preview.gif", saved.preview.uri.lastPathSegment)

        // The copy links back to its source; counting the first draft, the new one and the copy,
        // the list holds three.
        val copy = drafts.copy(saved)
        assertTrue(copy.parent!!.sameAs(saved))
        assertEquals(3, drafts.allDrafts.value.size)
        drafts.setCurrentDraft(copy)
        val copied = host.editorSession.getLastEditorSession()!!.videoRecords.single().sourceUri
        // Clip paths are moved onto the copy: the part of the path under the first draft's folder
        // is joined to the copy's folder, so first/x/clip.mp4 becomes copy/x/clip.mp4.
        assertEquals(File(copy.dir, clip.path!!.removePrefix(first.dir.path)).path, copied.path)

        drafts.delete(copy)
        assertFalse(copy.dir.exists())
        assertFalse(drafts.allDrafts.value.any { it.sameAs(copy) })
        // Deleting the copy removes only its own folder; the source draft's clip stays on disk.
        assertTrue(File(clip.path!!).exists())
    }

    @Test
    fun aDraftIsExportedAsZipAndImportedAsANewDraft() {
        val clip = editedDraft()
        val transition = VideoEffectsHelper.takeAvailableTransitionEffects(host.context).first()
        // Adds a trimmer session with one transition between two random ids, plus a 16:9 aspect,
        // so both must survive the round trip.
        host.editorSession.saveTrimmerSession(listOf(range(clip)), listOf(TransitionData(ParcelUuid(UUID.randomUUID()), ParcelUuid(UUID.randomUUID()), true, transition)))
        host.get<VideoTrimmerSessionProvider>().setAspectSettings(EditorAspectSettings._16_9)
        val draft = host.drafts.current.value
        val zip = exporter(SessionExportManagerType.ZIP).export(draft).getOrThrow()

        // The zip is written to the cache folder and named after the draft's creation time.
        assertEquals(File(host.context.cacheDir, "${draft.creationTimestampMs}.zip"), zip)
        val (meta, media) = ZipFile(zip).use { file ->
            JSONObject(file.getInputStream(file.getEntry("exported_draft_meta.json")).reader().readText()) to
                file.entries().toList().map { it.name }.filter { it != "exported_draft_meta.json" }
        }
        val record = meta.getJSONObject("editor").getJSONArray("records").getJSONObject(0)
        // The only media entry is the clip, and both the editor and the camera records name it by
        // that same relative entry name.
        assertEquals(listOf(record.getString("sourceUri")), media)
        assertEquals(media.single(), meta.getJSONObject("camera").getJSONArray("records").getJSONObject(0).getString("sourceUri"))
        assertEquals("camera", meta.getString("entryPoint"))
        assertEquals(2000L, record.getLong("durationMs"))

        // Import drops clips that cannot be played, as the last test shows, so a decoder is
        // registered first to keep the recorded clip.
        TestMedia.addAvcDecoder()
        val imported = host.get<SessionExportManager>().import(zip).getOrThrow()
        // Importing creates the draft without making it current.
        assertTrue(host.drafts.current.value.sameAs(draft))
        host.drafts.setCurrentDraft(imported)
        val restored = host.editorSession.getLastEditorSession()!!.videoRecords.single().sourceUri
        // The restored clip lies in the new draft's camera storage under its entry name and has
        // the same byte length as the original.
        assertEquals(File(host.editorSession.cameraStorage, media.single()), File(restored.path!!))
        assertEquals(File(clip.path!!).length(), File(restored.path!!).length())
        val session = host.editorSession.sessionParamsFile
        // Transitions are stored by the simple name of the effect class.
        assertEquals(listOf(transition.clazz.simpleName), SessionJsonSerializer.deserializeTrimmerSession(session)!!.transitions)
        assertEquals(EditorAspectSettings._16_9, SessionJsonSerializer.deserializeAspect(session))
    }

    @Test
    fun aDraftIsExportedToAFolder() {
        editedDraft()
        val draft = host.drafts.current.value
        // The destination is seeded with a stale file, and the check below allows only the meta
        // file and the one media file in the returned folder.
        val dest = File(host.context.cacheDir, "out").apply { mkdirs(); resolve("old.txt").writeText("old") }

        val dir = exporter(SessionExportManagerType.FOLDER).export(draft, dest).getOrThrow()

        val meta = JSONObject(File(dir, "exported_draft_meta.json").readText())
        val media = meta.getJSONObject("editor").getJSONArray("records").getJSONObject(0).getString("sourceUri")
        assertEquals(setOf("exported_draft_meta.json", media), dir.list()!!.toSet())
        assertEquals(1, meta.getInt("version"))
    }

    @Test
    fun aFailedExportOrImportPutsTheCurrentDraftBack() {
        val clip = editedDraft()
        val exported = host.drafts.current.value
        val zips = exporter(SessionExportManagerType.ZIP)
        val current = host.drafts.addNewDraft()
        host.drafts.setCurrentDraft(current)

        // Removing the clip from disk makes the export of the older draft fail.
        File(clip.path!!).delete()
        assertTrue(zips.export(exported).isFailure)
        assertTrue(host.drafts.current.value.sameAs(current))

        // A media name that leaves the draft's folder is refused; the new draft stays.
        val bad = File(host.context.cacheDir, "bad.zip")
        ZipOutputStream(bad.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("exported_draft_meta.json"))
            out.write("""{"camera":{"records":[{"sourceUri":"../../escape.mp4","type":"camera"}]}}""".toByteArray())
            out.closeEntry()
        }
        val before = host.drafts.allDrafts.value.size
        assertEquals("Invalid file name", zips.import(bad).exceptionOrNull()!!.message)
        assertTrue(host.drafts.current.value.sameAs(current))
        assertEquals(before + 1, host.drafts.allDrafts.value.size)
    }

    @Test
    fun anImportDropsClipsThatDoNotPlay() {
        val zip = File(host.context.cacheDir, "broken.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("exported_draft_meta.json"))
            // A full editor session with one gallery record whose file is plain text, so it cannot
            // be decoded.
            out.write("""{"entryPoint":"editor","version":1,"editor":{"volume":1.0,"musicEffects":[],"textEffects":[],
                "stickerEffects":[],"records":[{"sourceUri":"broken.mp4","durationMs":1000,"fromMs":0,"toMs":1000,
                "rotation":0,"type":"gallery"}]}}""".toByteArray())
            out.putNextEntry(ZipEntry("broken.mp4"))
            out.write("not a video".toByteArray())
            out.closeEntry()
        }

        val imported = host.get<SessionExportManager>().import(zip).getOrThrow()

        host.drafts.setCurrentDraft(imported)
        // With its only clip dropped, the imported draft has no editor session left.
        assertEquals(null, host.editorSession.getLastEditorSession())
        // The rejected file is not kept in the movies storage, yet the entry point from the meta
        // is still restored.
        assertFalse(File(host.editorSession.moviesStorage, "broken.mp4").exists())
        assertEquals(EntryPoint.EDITOR, host.editorSession.entryPoint)
    }
}
