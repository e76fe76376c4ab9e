/*
 * Tests MusicEditorFragment as the editing flow opens it, with Koin bindings that openEditor sets
 * up for each test. The track picker returns a song file with the given cut, the extractor and the
 * metadata shadow both report fileMs, and the draft manager hands out a draft and storage in the
 * temporary folder. Tests add tracks through editor actions or pickMusicTrack, and record voice
 * through a RECORD_AUDIO grant and a ShadowAudioRecord source. They then check the repository, the
 * effects' timing fields, the equalizer sheet, the no-space snackbar and cancelling.
 */
package com.fenriro.android.sdk.ve.timeline

import android.Manifest
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.music.EditEqualizerEffectsBottomSheet
import com.fenriro.android.sdk.ve.timeline.music.MusicEditorFragment
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEffectTimelineEditorAction
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.domain.MusicDataExtractor
import com.fenriro.sdk.core.domain.SoundRawData
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.alert.EditorAlertDialogFragment
import com.fenriro.sdk.test.stub
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.processing.Equalizer
import com.fenriro.sdk.ve.processing.FFmpeg
import com.fenriro.sdk.veui.data.VoiceRecorder
import com.fenriro.sdk.veui.ui.voicerecording.AndroidMediaVoiceRecorder
import com.fenriro.sdk.core.data.MediaSessionStorageProvider
import com.fenriro.sdk.core.media.MediaFileNameHelper
import org.robolectric.shadows.ShadowAudioRecord
import com.fenriro.sdk.veui.di.TrackDataValidatorFactory
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MusicEditorFragmentTest : TimelineTestKit() {

    /** The music editor as the flow opens it, its track picker giving a song of [fileMs] (cut to [cut]). */
    private fun openEditor(fileMs: Long = 10_000, cut: LongRange = 0L..10_000L, voiceRecorder: (DraftManager) -> VoiceRecorder = { stub() }): MusicEditorFragment {
        // The file is empty; the metadata shadow gives its path a duration of fileMs instead.
        val song = folder.newFile("song.mp3")
        ShadowMediaMetadataRetriever.addMetadata(song.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$fileMs")
        // The draft's folder is the test's temporary folder, so recorded files end up there.
        val draft = MutableStateFlow(Draft(0, 0L, Draft.Preview.EMPTY, folder.root, 0L, null))
        // Answers only getSessionDir, with the temporary folder, and returns null for every other
        // call.
        val storage = stub<MediaSessionStorageProvider> { name, _ -> if (name == "getSessionDir") folder.root else null }
        startTimelineKoin(module {
            // Bound under the "musicTrackProvider" name that the editor resolves. requestContent
            // returns content straight away, with a new UUID each time, so every pick is a
            // separate track.
            single<ContentFeatureProvider<TrackData, Fragment>>(named("musicTrackProvider")) {
                object : ContentFeatureProvider<TrackData, Fragment> {
                    override fun requestContent(context: android.content.Context, extras: android.os.Bundle?) =
                        ContentFeatureProvider.Result.Content(TrackData(UUID.randomUUID(), "song", Uri.fromFile(song), fromMs = cut.first, toMs = cut.last))
                    /**
                     * Nothing arrives through handleResult, because requestContent already returns
                     * the track.
                     */
                    override fun handleResult(hostComponent: java.lang.ref.WeakReference<Fragment>, intent: android.content.Intent?, block: (TrackData?) -> Unit) = Unit
                }
            }
            single<MusicDataExtractor> {
                object : MusicDataExtractor {
                    /**
                     * The extractor reports the same length as the metadata shadow.
                     */
                    override fun extractDurationMs(uri: Uri) = fileMs
                    override suspend fun extractRawData(uri: Uri, reduce: Boolean) = SoundRawData(44100, 1, ShortArray(16))
                }
            }
            single<TrackDataValidator> { TrackDataValidatorFactory(this, it) }
            // The recorder is built from the Koin-bound DraftManager, so a real recorder writes
            // into the stubbed draft.
            single<VoiceRecorder> { voiceRecorder(get()) }
            single<DraftManager> {
                // getCurrent returns the draft flow, and any call whose name starts with
                // getStorageProvider returns the storage stub.
                stub { name, _ -> if (name == "getCurrent") draft else if (name.startsWith("getStorageProvider")) storage else null }
            }
            single { Equalizer(FFmpeg(context)) }
            // Starts with no audio track data.
            single<AudioTrackHolder> { stub { name, _ -> if (name == "getAudioTrackData") MutableLiveData<TrackData?>(null) else null } }
        })
        // The video is a single clip, and reportRange runs on the editor's view model after it
        // opens.
        return open(MusicEditorFragment.newInstance(VideoRangeList(listOf(clip()))), MusicEditorFragment.TAG)
            .also { reportRange(it.viewModel) }
    }

    @Test
    fun cancelAsksOnceATrackIsAddedAndDiscardsIt() {
        val fragment = openEditor()
        val host = fragment.requireActivity()
        // Adding a track puts it in the shared repository right away.
        clickAction(fragment, MusicEffectTimelineEditorAction.AddTrack::class)
        assertEquals(1, repository.musicEffects.size)

        // With an unsaved track, Cancel shows a confirmation dialog instead of closing.
        fragment.click(R.id.playbackControllerCancelButton)
        val dialog = fragment.childFragmentManager.findFragmentByTag(EditorAlertDialogFragment.TAG) as EditorAlertDialogFragment
        // Confirming discards the track. idle lets the editor be removed before the checks.
        dialog.requireView().findViewById<View>(R.id.alertPositiveButton).performClick()
        idle()

        assertEquals(emptyList<Any>(), repository.musicEffects)
        // The editor fragment is gone from the activity.
        assertNull(host.supportFragmentManager.findFragmentByTag(MusicEditorFragment.TAG))
    }

    @Test
    fun aCutTrackKeepsTheFilesLengthAsItsSource() {
        // What the track cut sheet gives for 5 s from 2.549 s of a 12.042 s file.
        val fragment = openEditor(fileMs = 12_042, cut = 2549L..7549L)
        clickAction(fragment, MusicEffectTimelineEditorAction.AddTrack::class)

        val track = fragment.viewModel.currentEffects.single()
        // The start on the source is cut.first (2549), the length is 7549 − 2549 = 5000, and the
        // source duration is the whole 12 042 ms file rather than the cut.
        assertEquals(listOf(2549L, 5000L, 12_042L), listOf(track.startOnSourceMs, track.effectDurationMs, track.sourceDurationMs))
    }

    /** Records a voice take in a newly opened editor through its voice recording action, stopped at 3 s. */
    private fun recordVoiceTake(): MusicEditorFragment {
        // Recording needs the RECORD_AUDIO permission.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each read waits 5 ms and fills the whole requested span with 7s, so the take grows
        // steadily until it is stopped.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                audioData.fill(7, offsetInBytes, offsetInBytes + sizeInBytes)
                return sizeInBytes
            }
        })
        // Captures the recorder that Koin creates, so the test can poll its bytes.
        lateinit var recorder: VoiceRecorder
        val fragment = openEditor { drafts -> AndroidMediaVoiceRecorder(MediaFileNameHelper(), drafts).also { recorder = it } }

        clickAction(fragment, MusicEffectTimelineEditorAction.AddVoiceRecording::class)
        fragment.click(R.id.timelineEffectEditorVoiceRecordingBtn)
        // Waits until at least 4096 bytes are recorded, so the take is not empty.
        await { recorder.recordedBytesArray.size >= 4096 }
        // The video plays on while the voice is recorded; the second tap stops at 3 s.
        fragment.viewModel.playerPositionMsData.value = 3000
        fragment.click(R.id.timelineEffectEditorVoiceRecordingBtn)
        // Done adds the take to the editor asynchronously; await polls until it shows up.
        fragment.click(R.id.voiceRecordingControllerDoneButton)
        await { fragment.viewModel.currentEffects.isNotEmpty() }
        // Clears the source so later tests do not read from it.
        ShadowAudioRecord.clearSource()
        return fragment
    }

    @Test
    fun aRecordedVoiceGoesIntoTheTimeline() {
        val fragment = recordVoiceTake()

        val voice = fragment.viewModel.currentEffects.single()
        // The take is titled vr-01, starts at 0 and lasts 3000 ms, the player position when it was
        // stopped.
        assertEquals(listOf<Any>("vr-01", 0L, 3000L), listOf(voice.sourceTitle, voice.startOnTimelineMs, voice.effectDurationMs))
        // The recorded file was written to disk and holds more than 44 bytes.
        assertTrue(File(voice.sourceUri.path!!).length() > 44)
    }

    @Test
    fun aVoiceTakesEffectsSheetNamesEachPreset() {
        val fragment = recordVoiceTake()

        // Opens the equalizer sheet for the recorded take.
        clickAction(fragment, MusicEffectTimelineEditorAction.Effects::class)
        val sheet = fragment.childFragmentManager.findFragmentByTag(EditEqualizerEffectsBottomSheet.TAG)!!
        val rows = sheet.requireView().findViewById<RecyclerView>(R.id.editTrackEqualizerRecyclerView)
        // The expected titles come from the view model's preset data, in its order.
        val presets = fragment.viewModel.equalizerEffectData.value!!.map { it.effect.effect.title }
        // The rows that fit on the screen, each titled in the presets' order.
        val titles = rows.children.map { it.findViewById<TextView>(R.id.effectTitleView) }.filter { it.isShown }
        assertTrue(rows.childCount > 1)
        // The first childCount presets must match the visible row titles one for one.
        assertEquals(presets.take(rows.childCount), titles.map { it.text.toString() }.toList())
    }

    @Test
    fun voiceRecordingOnAFullTimelineTellsThereIsNoSpace() {
        // Permission is granted so the outcome depends only on free space.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val fragment = openEditor()
        // Four songs fill the editor's four rows from 0 s to the end.
        repeat(4) { fragment.pickMusicTrack(MusicEffectTimelineEditorAction.AddTrack()); idle() }
        assertEquals(listOf(0, 1, 2, 3), fragment.viewModel.currentEffects.map { it.timelineIndex })

        clickAction(fragment, MusicEffectTimelineEditorAction.AddVoiceRecording::class)

        // The snackbar's text view is found by the Material library's id.
        val snackbar = fragment.requireView().findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(context.getString(R.string.error_no_space), snackbar.text.toString())
        // The recording controls stay hidden.
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.timelineEffectEditorVoiceRecordingContainer).visibility)
    }
}
