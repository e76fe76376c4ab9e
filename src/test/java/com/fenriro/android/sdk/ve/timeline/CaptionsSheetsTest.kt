/*
 * Tests the captions flow of ObjectEffectEditorFragment from end to end against a local
 * CaptionsServer. openCaptions grants a licence with closed captions, makes a 4 s clip with
 * ffmpeg, and points CaptionsApiService at the server. It then starts Koin with a captions loader,
 * uploads the clip's audio through CaptionsProcess, opens the text editor and asks for new
 * captions. The tests then work CaptionsBottomSheet, its editing sheet and its confirmation
 * dialogs through view ids and fragment tags, and check the caption texts, uuids, colours and
 * language preference. process is resolved from Koin on every access, so it can only be used after
 * openCaptions has started Koin.
 */
package com.fenriro.android.sdk.ve.timeline

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.captions.CaptionsBottomSheet
import com.fenriro.android.sdk.ve.timeline.`object`.ObjectEffectEditorFragment
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEffectTimelineEditorAction
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.captions.CaptionsLanguage
import com.fenriro.sdk.veui.data.captions.CaptionsApiService
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import com.fenriro.sdk.veui.data.captions.CaptionsProcess
import com.fenriro.sdk.veui.data.captions.FenriroCaptionsLoader
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.isCaptionEffect
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import com.fenriro.stubs.captions.CaptionsServer
import kotlinx.coroutines.MainScope
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CaptionsSheetsTest : TimelineTestKit() {

    // Its stand-in words, one a second of the 4 s clip's audio, make two captions.
    private val server = CaptionsServer.start(0)
    /**
     * Set by openCaptions. Every helper below reads it, so each test must call openCaptions first.
     */
    private lateinit var fragment: ObjectEffectEditorFragment
    /**
     * Read from GlobalContext on each access rather than captured once, because Koin only exists
     * after startTimelineKoin.
     */
    private val process get() = GlobalContext.get().get<CaptionsProcess>()

    @After
    fun closeServer() = server.close()

    /**
     * Only caption text effects count, so other text effects in the editor are ignored.
     */
    private fun captionEffects() = fragment.viewModel.currentEffects.filter { it.isCaptionEffect() }.map { it as ObjectEffect.TextEffect }
    /**
     * Keeps the model's order; tests that compare these lists directly depend on it, and the
     * discard check sorts them instead.
     */
    private fun captions() = captionEffects().map { it.appearanceParams.text }
    /**
     * Looked up again on every call because the sheet is closed and opened again during a test.
     * The cast fails when no sheet with that tag is added.
     */
    private fun sheet() = fragment.requireActivity().supportFragmentManager.findFragmentByTag(CaptionsBottomSheet.TAG) as CaptionsBottomSheet
    /**
     * Reads a row that is already bound. The !! fails if that position has no view holder, for
     * example when it is scrolled off screen.
     */
    private fun Fragment.row(listId: Int, position: Int): View =
        requireView().findViewById<RecyclerView>(listId).findViewHolderForAdapterPosition(position)!!.itemView
    /**
     * Finds the dialog by tag in this fragment's child manager and clicks one of its buttons. It
     * then idles so the dialog's outcome is applied before the caller asserts.
     */
    private fun Fragment.dialogButton(tag: String, id: Int) =
        childFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<View>(id).performClick().also { idle() }

    /**
     * The editor uploads the video's audio when it opens (with the licence's captions); New captions
     * in the text editor then transcribes it and shows the captions sheet.
     */
    private fun openCaptions(): List<String> {
        // supportClosedCaptions is what lets the editor offer the New captions action.
        LicenseTestHelper.grant("""{"client_id": "test", "veSdk": {"supportClosedCaptions": true}, "features": []}""")
        val video = File(folder.root, "clip.mp4")
        // ffmpeg makes a 4 s sine tone and a 64x64 colour video; -shortest ends the file with the
        // shorter stream. waitFor blocks until the file is written.
        ProcessBuilder("/usr/bin/ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=duration=4", "-f", "lavfi",
            "-i", "color=s=64x64:d=4", "-shortest", video.path).start().waitFor()
        // The interceptor passes every request on unchanged. The Bundle sends upload and
        // transcription to the local server's URLs.
        val service = CaptionsApiService(Interceptor { it.proceed(it.request()) }).apply {
            initialize(Bundle().apply {
                putString(CaptionsApiService.ARG_API_KEY, "key")
                putString(CaptionsApiService.ARG_CAPTIONS_UPLOAD_URL, server.uploadUrl())
                putString(CaptionsApiService.ARG_CAPTIONS_TRANSCRIBE_URL, server.transcribeUrl())
            })
        }
        // Koin starts here with a loader built on this service, so process and the fragment both
        // resolve against it.
        startTimelineKoin(objectEditorModule(FenriroCaptionsLoader(service)))
        // The 4000 ms range matches the 4 s file made above.
        val ranges = listOf(clip(Uri.fromFile(video), 4000))
        // The audio is uploaded in the stored captions language before the editor opens, as the
        // editor does when it opens.
        process.upload(MainScope(), CaptionsPreference(context).getCaptionsLanguage(), ranges)
        fragment = open(ObjectEffectEditorFragment.newInstance(VideoRangeList(ranges), null, ObjectEffect.TextEffect::class, false), ObjectEffectEditorFragment.TAG)
        // 4000 makes the editor's timeline match the clip's length.
        reportRange(fragment.viewModel, 4000)

        clickAction(fragment, ObjectEffectTimelineEditorAction.NewCaptions::class)
        // Transcription runs asynchronously; the server's words come back as exactly two captions.
        await { captions().size == 2 }
        return captions()
    }

    @Test
    fun captionsArePreviewedRetranscribedInTheChosenLanguageKeptAndDiscarded() {
        val made = openCaptions()
        // The preview list shows one row for each caption.
        assertEquals(2, sheet().requireView().findViewById<RecyclerView>(R.id.captionsPreviewList).adapter!!.itemCount)

        // Mandarin: the audio goes up again in that language and comes back transcribed.
        sheet().click(R.id.languageTV)
        // Row 1 of the languages list is the language the following checks expect to be Mandarin.
        sheet().row(R.id.captionsLanguagesList, 1).performClick()
        sheet().click(R.id.doneButton)
        // Waits for both the Mandarin upload location and the two re-transcribed captions before
        // going on.
        await { process.getLocation(CaptionsLanguage.MANDARIN) != null && captions().size == 2 }
        // A progress tick that came in behind the result changes nothing below.
        process.animatedProgressFlow.value++
        idle()
        // The server recorded an upload at the location the process keeps for Mandarin.
        assertNotNull(server.uploaded(process.getLocation(CaptionsLanguage.MANDARIN)!!))

        // Done keeps them and the language.
        val sheet = sheet()
        // A second Done closes the sheet and stores the chosen language as the preference.
        sheet.click(R.id.doneButton)
        assertEquals(CaptionsLanguage.MANDARIN, CaptionsPreference(context).getCaptionsLanguage())
        assertFalse(sheet.isAdded)

        // Edit on a caption opens the sheet again; Delete asks, and the selected caption goes.
        fragment.viewModel.selectEffect(captionEffects().first())
        clickAction(fragment, ObjectEffectTimelineEditorAction.Edit::class)
        clickAction(fragment, ObjectEffectTimelineEditorAction.Delete::class)
        // Confirming removes only the selected caption, so the rest of the list is unchanged.
        fragment.dialogButton("CaptionsDeleteDialog", R.id.alertDeleteSelectedButton)
        assertEquals(made.drop(1), captions())

        // Close asks, and discarding brings back the kept captions.
        sheet().click(R.id.closeButton)
        // Confirming the discard brings the kept captions back asynchronously; they are compared
        // ignoring order.
        sheet().dialogButton("CaptionsDeleteAllDialog", R.id.alertPositiveButton)
        await { captions().size == 2 }
        assertEquals(made.sorted(), captions().sorted())

        // New captions over these asks first, then makes them again.
        val kept = captionEffects().map { it.uuid }
        clickAction(fragment, ObjectEffectTimelineEditorAction.NewCaptions::class)
        // The confirmation dialog appears because captions already exist.
        fragment.dialogButton("CreateNewCaptionsDialog", R.id.alertPositiveButton)
        await { captions().size == 2 }
        assertTrue(captionEffects().none { it.uuid in kept })
    }

    @Test
    fun captionTextStyleAndColourAreEditedAndClearDeletesThemAll() {
        val made = openCaptions()
        val sheet = sheet()

        // The editing sheet is added to the activity's fragment manager, not to the captions
        // sheet's child manager.
        sheet.click(R.id.editButton)
        val editing = sheet.requireActivity().supportFragmentManager.findFragmentByTag("CaptionsEditingBottomSheet")!!
        // Only the first caption's text is replaced, so after saving the list reads "hi all"
        // followed by the rest.
        editing.row(R.id.listOfCaptions, 0).findViewById<EditText>(R.id.captionsSegment).setText("hi all")
        editing.click(R.id.saveChanges)
        await { captions() == listOf("hi all") + made.drop(1) }

        // The second colour, applied to every caption.
        sheet.click(R.id.styleButton)
        sheet.click(R.id.editorTextColorBtn)
        // Row 1 of the colour list matches entry 1 of the provider's colour list used in the
        // assertion below.
        sheet.row(R.id.captionsTextColorRecyclerView, 1).performClick()
        sheet.click(R.id.doneButton)
        val colour = TextOnVideoColorProvider().textColorResourcesList[1]
        // The chosen colour is applied to both captions, not only to a selected one.
        assertEquals(listOf(colour, colour), captionEffects().map { it.appearanceParams.foregroundColorRes })

        // Clear asks, then deletes every caption, saves and closes the sheet.
        sheet.click(R.id.clearButton)
        // After confirming, all captions are deleted and the sheet is closed in the same step.
        sheet.dialogButton("CaptionsDeleteDialog", R.id.alertPositiveButton)
        assertEquals(emptyList<String>(), captions())
        assertFalse(sheet.isAdded)
    }
}
