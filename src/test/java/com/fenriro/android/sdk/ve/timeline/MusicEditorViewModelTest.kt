/*
 * Unit tests for MusicEditorViewModel, built directly rather than through Koin. The config allows
 * at least 1000 ms per track, two timeline rows and three tracks. The extractor reports 8000 ms
 * for every file, and the draft lives in the temporary folder. Tracks go in through addToTrackList
 * and are then trimmed, set in volume and fade, saved, discarded or placed on rows. The tests
 * check the resulting timings, errors and session JSON through the kit's shared repository and
 * session file. They also cover a 2x speed effect that stretches a track's timeline length, and
 * the voice recording check near the end of the video.
 */
package com.fenriro.android.sdk.ve.timeline

import android.net.Uri
import android.os.Looper
import android.util.Range
import com.fenriro.android.sdk.ve.timeline.domain.EffectError
import com.fenriro.android.sdk.ve.timeline.music.MusicEditorViewModel
import com.fenriro.android.sdk.ve.timeline.music.data.EqualizerEffectsHandler
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorConfig
import com.fenriro.android.sdk.ve.timeline.music.domain.MusicEffectError
import com.fenriro.android.sdk.ve.timeline.utils.MusicTrimmerDurationFormatter
import com.fenriro.android.sdk.ve.timeline.utils.TimelineDurationFormatter
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import com.fenriro.sdk.core.domain.MusicDataExtractor
import com.fenriro.sdk.core.domain.SoundRawData
import com.fenriro.sdk.core.ui.alert.EditorConfirmationDialogProvider
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.VideoPlayerFactory
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.test.stub
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.ve.domain.VideoEditorSizeResolver
import com.fenriro.sdk.ve.processing.Equalizer
import com.fenriro.sdk.ve.processing.FFmpeg
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.DefaultThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.VideoEditorEffectsRepository
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.core.effects.SpeedEffectDrawable
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.core.domain.VideoSourceType
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MusicEditorViewModelTest : TimelineTestKit() {

    /**
     * Two rows and three tracks are the limits that newTracksTakeAFreeRowAndStopBeforeTheNextClip
     * runs into.
     */
    private val config = MusicEditorConfig(minAudioDurationMs = 1000, musicTimelineCount = 2, maxTracks = 3)

    private fun viewModel(): MusicEditorViewModel {
        val extractor = object : MusicDataExtractor {
            // Every file reports 8000 ms regardless of the track's toMs, so trim percentages are
            // taken of 8 s.
            override fun extractDurationMs(uri: Uri) = 8000L
            override suspend fun extractRawData(uri: Uri, reduce: Boolean) = SoundRawData(44100, 1, ShortArray(16) { it.toShort() })
        }
        // getCurrent on the DraftManager stub returns this draft; every other call returns null.
        val draft = MutableStateFlow(Draft(0, 0L, Draft.Preview.EMPTY, folder.root, 0L, null))
        return MusicEditorViewModel(
            context, playerProvider(), stub(), repository,
            VideoEditorSizeResolver(DefaultAspectRatioProvider()), MediaResolutionProvider(context), stub(),
            TimelineDurationFormatter(), sessionHelper(),
            PlayerScaleType.values().first(), DefaultAspectRatioProvider(), DefaultThumbAspectProvider(), config, stub(),
            MusicTrimmerDurationFormatter(), MusicEditorActionProvider(emptyList()), stub(), stub(), extractor, stub(),
            stub<DraftManager> { name, _ -> if (name == "getCurrent") draft else null }, Equalizer(FFmpeg(context)),
            EqualizerEffectsHandler(emptyList(), context, R.drawable.ic_default), EditorConfirmationDialogProvider(),
            stub<AudioTrackHolder> { name, _ -> if (name == "getAudioTrackData") MutableLiveData<TrackData?>(null) else null },
            ThumbCollectorsCache(context)
        ).apply {
            // The model is prepared on the 10 s video and starts with no music. Discarding returns
            // to this empty state.
            prepareOn10sVideo(this)
            setMusicEffects(emptyList())
        }
    }

    /**
     * Each track is a new empty .wav file in the temporary folder; toMs sets the part of it that
     * is used.
     */
    private fun track(toMs: Long) =
        TrackData(UUID.randomUUID(), "song", Uri.fromFile(folder.newFile("${UUID.randomUUID()}.wav")), toMs = toMs)

    @Test
    fun addTrimSetVolumeAndSave() {
        val vm = viewModel()
        vm.addToTrackList(track(6000))
        // The add finishes asynchronously, so the test idles before reading the effects.
        idle()
        val added = vm.currentEffects.single()
        assertEquals(0, added.timelineIndex)
        // The duration is the track's toMs, 6000 ms.
        assertEquals(6000L, added.effectDurationMs)
        assertEquals(listOf(added), repository.musicEffects)

        // Trimmed to 10..50 % of the 8 s file at half volume with a 0.5 s fade-in.
        // The edit sheet observes the trimmer data while it is open.
        vm.musicTrimmerData.observeForever { }
        // The updateSelected calls act on the selected effect, so it is selected first.
        vm.selectEffect(added)
        vm.updateSelectedTrackVolume(0.5f)
        vm.updateSelectedTrackFadeIn(500)
        vm.saveTrimmedMusicTrack(Range(10f, 50f))
        val trimmed = vm.currentEffects.single()
        // Trimming 10..50 % of 8000 ms gives a start of 800 ms and a length of 40 %, which is 3200
        // ms. With no speed effect, the timeline duration equals the normal-speed one.
        assertEquals(listOf(800L, 3200L, 3200L), listOf(trimmed.startOnSourceMs, trimmed.normalSpeedEffectDurationMs, trimmed.effectDurationMs))
        assertEquals(0.5f, trimmed.volume)
        assertEquals(500L, trimmed.fadeEffect.fadeInDurationMs)

        vm.setVideoVolume(0.3f)
        assertTrue(vm.containsChanges())
        // The saved JSON holds the trimmed start and length, and the video volume is stored in the
        // repository.
        vm.saveMusicEffects()
        val saved = SessionJsonSerializer.deserializeMusicEffects(sessionFile).single()
        assertEquals(listOf(800L, 3200L), listOf(saved.startOnSourceMs, saved.effectDurationMs))
        assertEquals(0.3f, repository.videoVolume)
    }

    @Test
    fun cancelRestoresTheInitialMusic() {
        val vm = viewModel()
        vm.addToTrackList(track(3000))
        idle()
        assertTrue(vm.containsChanges())
        // Discarding empties the repository again, but the model's list still holds the added
        // clip.
        vm.discardChanges()
        assertEquals(emptyList<Any>(), repository.musicEffects)
        // The added clip's file is gone from the draft.
        assertFalse(File(vm.currentEffects.single().sourceUri.path!!).exists())
    }

    @Test
    fun newTracksTakeAFreeRowAndStopBeforeTheNextClip() {
        val vm = viewModel()
        vm.addToTrackList(track(6000))
        idle()
        // The 20 s track is put on row 1 and capped at the 10 000 ms timeline.
        vm.addToTrackList(track(20_000))
        idle()
        // The second clip goes to the other row and is capped at the timeline's length.
        assertEquals(listOf(0 to 6000L, 1 to 10_000L), vm.currentEffects.map { it.timelineIndex to it.effectDurationMs })
        // Both rows are busy at 0 s.
        assertEquals(EffectError.NoSpaceError, vm.getPossibleAddEffectError())
        // With the first clip moved to 4 s, a clip on its row from 1 s stops at 4 s.
        vm.updateEffect(vm.currentEffects[0].copy(startOnTimelineMs = 4000))
        // On row 0, starting at 1000 and asking for 10 000 gives 4000 − 1000 = 3000 ms, because
        // the moved clip starts at 4000.
        assertEquals(3000L, vm.calculateEffectDurationMs(0, 1000, 10_000))

        // At a 9.5 s playhead only 500 ms of the 10 s timeline are left.
        vm.playerPositionMsData.value = 9500
        assertEquals(EffectError.InvalidDurationError, vm.getPossibleAddEffectError())

        vm.addToTrackList(track(1000))
        idle()
        // The third track reaches maxTracks = 3, and the check then reports the track limit.
        assertEquals(MusicEffectError.TrackLimitReachedError, vm.getPossibleAddEffectError())
    }

    @Test
    fun aTrackOverTwiceSpeedVideoIsRecalculatedToTheTimeline() {
        // The first 4 s of video play at double speed, so they take 2 s of the listener's time.
        repository.addEffect(SpeedTimedEffect(stub<SpeedEffectDrawable> { name, _ -> if (name == "getSpeed") 2f else null }, TimeBundle(0, 0), 0, TimeBundle(0, 4000), 4000))
        val vm = viewModel()
        vm.addToTrackList(track(6000))
        idle()
        // 6 s of music cover 8 s of video: 4 s at double speed, then 4 s at normal speed.
        val added = vm.currentEffects.single()
        // 6000 ms of music last 8000 ms on the timeline: the first 4 s of video use 2 s of music,
        // and the remaining 4 s of music cover 4 s of video.
        assertEquals(6000L to 8000L, added.normalSpeedEffectDurationMs to added.effectDurationMs)
    }

    @Test
    fun voiceRecordingNeedsRoomAfterThePlayhead() {
        val vm = viewModel()
        // A 9950 ms playhead leaves 50 ms before the end of the 10 s video.
        vm.playerPositionMsData.value = 9950
        vm.startApplyingVoiceRecording()
        assertEquals(MusicEffectError.InvalidVoiceRecordingDurationError, vm.effectError.value?.peekContent())
    }
}
