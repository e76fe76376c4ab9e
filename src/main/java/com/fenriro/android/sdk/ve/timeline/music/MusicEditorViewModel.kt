/*
 * Runs the music editing screen of a timeline editor: adding picked tracks and voice recordings as
 * timed music effects, trimming them with fades and volume, applying equalizer effects, and
 * changing the video's own volume. The list shown on the timeline lives in the base view model,
 * while effectsRepository holds the list the player and session use, so most edits write to both.
 * setMusicEffects takes a snapshot of the starting effects, and the snapshot decides which files
 * saveMusicEffects, discardChanges and the base class may delete. Voice recording moves through
 * view states in this order: handleOpenVoiceRecording, then startApplyingVoiceRecording, then
 * stopApplyingVoiceRecording, then onVoiceRecordingDone. Along the way the recorder output becomes
 * a VoiceRecord and then an EditorMusicEffect. Heavy work such as extracting wave data and
 * equalizing runs on the IO dispatcher, and results go back to Main before the effect list is
 * touched.
 */
package com.fenriro.android.sdk.ve.timeline.music

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelUuid
import android.os.RemoteException
import android.util.Log
import android.util.Range
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenriro.android.sdk.ve.timeline.TimelineBaseViewModel
import com.fenriro.android.sdk.ve.timeline.domain.EffectError
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorActionButton
import com.fenriro.android.sdk.ve.timeline.music.MusicEditorViewModel.MusicEditorViewState.EDIT_MUSIC
import com.fenriro.android.sdk.ve.timeline.music.MusicEditorViewModel.MusicEditorViewState.EDIT_VIDEO_VOLUME
import com.fenriro.android.sdk.ve.timeline.music.MusicEditorViewModel.MusicEditorViewState.START_VOICE_RECORDING
import com.fenriro.android.sdk.ve.timeline.music.MusicEditorViewModel.MusicEditorViewState.STOP_VOICE_RECORDING
import com.fenriro.android.sdk.ve.timeline.music.data.EqualizerEffectsHandler
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEditorConfig
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEffectTimelineEditorAction
import com.fenriro.android.sdk.ve.timeline.music.data.MusicTrimmerData
import com.fenriro.android.sdk.ve.timeline.music.domain.ApplyingEffectInfo
import com.fenriro.android.sdk.ve.timeline.music.domain.EqualizerEffectData
import com.fenriro.android.sdk.ve.timeline.music.domain.MusicEffectError
import com.fenriro.android.sdk.ve.timeline.music.domain.getTrackData
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.data.TrackType
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.MusicDataExtractor
import com.fenriro.sdk.core.domain.ProvideTrackContract
import com.fenriro.sdk.core.domain.SoundRawData
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.effects.CheckableEffect
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.effects.recalculated
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.processing.Equalizer
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.data.SessionJsonSerializerHelper
import com.fenriro.sdk.veui.data.VoiceRecorder
import com.fenriro.sdk.veui.data.VoiceRecorderErrorListener
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.VoiceRecord
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import com.fenriro.sdk.veui.domain.effects.notEqual
import com.fenriro.sdk.veui.domain.effects.recalculateEffect
import com.fenriro.sdk.ve.ext.getSpeedPosition
import com.fenriro.sdk.ve.media.WavWriter
import java.util.UUID
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The first group of constructor parameters is handed straight to TimelineBaseViewModel. The rest
 * are the music-specific collaborators this class keeps as properties.
 */
class MusicEditorViewModel(
    context: Context,
    videoPlayerProvider: VideoPlayerProvider,
    maskRenderFactory: IMaskRendererFactory,
    effectRepository: EffectsRepository,
    mediaSizeResolver: MediaSizeResolver,
    mediaResolutionProvider: MediaResolutionProvider,
    vibrationManager: VibrationManager,
    timelineDurationFormatter: DurationFormatter,
    sessionHelper: EditorSessionHelper,
    playerScaleType: PlayerScaleType,
    aspectRatioProvider: AspectRatioProvider,
    thumbAspectProvider: ThumbAspectProvider,
    val musicEditorConfig: MusicEditorConfig,
    val editMusicPlayer: EditMusicPlayer,
    val trimmerDurationFormatter: DurationFormatter,

    private val actionsProvider: MusicEditorActionProvider,
    val trackDataValidator: TrackDataValidator,
    private val musicTrackProvider: ContentFeatureProvider<TrackData, Fragment>,
    private val musicDataExtractor: MusicDataExtractor,
    private val voiceRecorder: VoiceRecorder,
    private val draftManager: DraftManager,
    private val equalizer: Equalizer,
    private val equalizerEffectsHandler: EqualizerEffectsHandler,
    val confirmationDialogProvider: ConfirmationDialogProvider,
    private val audioTrackHolder: AudioTrackHolder,
    thumbCollectorsCache : ThumbCollectorsCache
) : TimelineBaseViewModel<EditorMusicEffect>(
    context,
    videoPlayerProvider,
    maskRenderFactory,
    effectRepository,
    sessionHelper,
    mediaSizeResolver,
    vibrationManager,
    timelineDurationFormatter,
    mediaResolutionProvider,
    playerScaleType,
    aspectRatioProvider,
    thumbAspectProvider,
    thumbCollectorsCache
) {
    // Holds the trimmed window of the selected source in milliseconds. It is set only by
    // onEditableTrackRangeChanged, which truncates both ends with toLong.
    private val _selectedMusicTrackPositionMsRange = MutableLiveData<LongRange>()
    val selectedMusicTrackPositionMsRange: LiveData<LongRange> = _selectedMusicTrackPositionMsRange

    // Holds the cursor position within the selected source. It is derived from a percent of
    // sourceDurationMs, so 25% of a 200000 ms source gives 50000.
    private val _selectedSoundPlayerPosData = MutableLiveData<Long>()
    val selectedSoundPlayerPosData: LiveData<Long> = _selectedSoundPlayerPosData

    // Holds the most recently added picked track. requestTrack passes it to the track picker as
    // the current track data.
    private var lastAddedMusicEffect: EditorMusicEffect? = null

    // The finished recording waits here between stopVoiceRecordingInternal and
    // addVoiceRecordToTrackList. It stays null when the recording was too short or was discarded.
    private var voiceRecord: VoiceRecord? = null

    /**
     * List of effects at the beginning of adding. Used for compare and save state
     */
    private var initialMusicEffects: List<EditorMusicEffect> = emptyList()

    // Emits true with the start position when recording begins, and false with the current
    // position when it stops.
    private val _applyingVoiceRecording = MutableLiveData<Event<ApplyingEffectInfo>>()
    val applyingVoiceRecording: LiveData<Event<ApplyingEffectInfo>> = _applyingVoiceRecording

    // The editor starts in EDIT_MUSIC mode.
    private val _viewState = MutableLiveData(EDIT_MUSIC)
    // Every mode change pauses playback before the new state is published. This holds whether the
    // change came through setViewState or through postValue.
    val viewState: LiveData<MusicEditorViewState> = MediatorLiveData<MusicEditorViewState>().apply {
        addSource(_viewState) {
            setPlayState(false)
            value = it
        }
    }

    // Receives Event(true) only when back is pressed in EDIT_MUSIC mode. That lets the host close
    // the editor.
    private val _backPressedCallback = MutableLiveData<Event<Boolean>>()
    val backPressedCallback: LiveData<Event<Boolean>> = _backPressedCallback

    // These hold player positions in ms, captured when recording starts and when it stops.
    // resetVoiceRecording seeks back to the start value.
    private var startVoiceRecordPosition = 0
    private var stopVoiceRecordPosition = 0

    // Holds the one running equalizer job, so a newer request can cancel it before starting its
    // own.
    private var applyEqualizerEffectJob: Job? = null

    // The starting video volume, taken by setupInitialVideoVolume. isVideoVolumeWasChanged
    // compares against it, and discardChanges restores it.
    var initialVideoVolume = 1f
        private set
    private val _videoVolume = MutableLiveData<Float>()
    val videoVolume: LiveData<Float> = _videoVolume

    // Takes the user's live trim, fade and volume edits, which override the values taken from the
    // selected effect.
    private val _musicTrimmerData = MutableLiveData<MusicTrimmerData>()
    // Selecting an effect resets the trimmer from that effect's fade, duration and volume, and
    // clearing the selection sets it to null. After that, the trim, fade and volume handlers
    // publish their edits through _musicTrimmerData, and saveTrimmedMusicTrack reads the final
    // values from here.
    val musicTrimmerData = MediatorLiveData<MusicTrimmerData>().apply {
        addSource(_musicTrimmerData) { value = it }
        addSource(selectedEffect) { effect ->
            value = effect?.let { MusicTrimmerData(it.fadeEffect, it.effectDurationMs, it.volume) }
        }
    }

    // Used when the recorder fails. It reports a recording error with postValue, which works from
    // any thread, sends the cause to the debug handler and then drops the recording.
    private val voiceRecordingErrorListener = object: VoiceRecorderErrorListener {
        override fun onError(e: Throwable) {
            baseEffectError.postValue(Event(MusicEffectError.VoiceRecordingError))
            handleVoiceRecordingException(e)
            cancelVoiceRecording()
        }
    }

    // Registered with the repository in setMusicEffects and removed in release. It passes each new
    // music list to the player.
    private val onMusicEffectsChangedCallback : (List<MusicEffect>) -> Unit = {
        videoPlayer?.setMusicEffects(it)
    }
    val equalizerEffectData: LiveData<List<EqualizerEffectData>> = equalizerEffectsHandler.getEqualizerEffectData()

    // Only effects absent from the starting snapshot may lose their files, so media the session
    // started with is kept.
    override fun shouldDeleteEffectFile(effect: EditorMusicEffect): Boolean {
        return initialMusicEffects.none { it.uuid == effect.uuid }
    }

    // Hands the host fragment to the track provider before requestTrack or handleTrack use it.
    fun onCreate(hostFragment: WeakReference<Fragment>) {
        musicTrackProvider.init(hostFragment)
    }

    // A recording still running is finished through the normal stop path first, so its state,
    // event and VoiceRecord are produced before the base stop.
    override fun stop() {
        if (isVoiceRecordingInProgress) {
            stopApplyingVoiceRecording()
        }
        super.stop()
    }

    // VOICE effects also get the Effects (equalizer) action. Picked and camera tracks only get
    // Edit and Delete, and any other type or no selection gets no actions.
    fun getAvailableActionsForEffect(effect : EditorMusicEffect?) : List<MusicEffectTimelineEditorAction> {
        return when(effect?.type) {
            MusicEffectType.VOICE -> {
                listOf(
                    MusicEffectTimelineEditorAction.Effects(),
                    MusicEffectTimelineEditorAction.Edit(),
                    MusicEffectTimelineEditorAction.Delete()
                )
            }

            MusicEffectType.TRACK, MusicEffectType.CAMERA_TRACK  -> listOf(
                MusicEffectTimelineEditorAction.Edit(),
                MusicEffectTimelineEditorAction.Delete()
            )
            else -> listOf()
        }
    }

    // The record is taken and cleared first, so a second call before the coroutine finishes adds
    // nothing.
    private fun addVoiceRecordToTrackList() {
        val voiceRecord : VoiceRecord = this.voiceRecord ?: return
        this.voiceRecord = null

        viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            // The recording is a local file, so a file URI serves both as source and as play URI.
            val voiceRecordUri = Uri.fromFile(File(voiceRecord.voiceRecordingFilepath))
            val equalizerData: SoundRawData? =
                musicDataExtractor.extractRawData(voiceRecordUri, true)
            // The prefix doubles as the path filter when looking for earlier recordings to number
            // from.
            val title = generateVoiceRecordTitle(
                VOICE_TRACK_TITLE_MASK,
                VOICE_TRACK_TITLE_PREFIX,
                VOICE_TRACK_TITLE_PREFIX
            )

            voiceRecord.also { vr ->
                // The speed-adjusted length between the positions where recording started and stopped.
                val durationMs = effectsRepository.effects.speedStack.getSpeedPosition(vr.stopPositionMs) -
                        effectsRepository.effects.speedStack.getSpeedPosition(vr.startPositionMs)
                // The row comes from the recording's start position with the minimum recording
                // length, or row 0 if no row fits. The whole recording plays, so the source start
                // is 0 and all three durations match the speed-adjusted length.
                val voiceEffect = EditorMusicEffect(
                    uuid = vr.id,
                    timelineIndex = calculateTimelineIndex(currentEffects, vr.startPositionMs, musicEditorConfig.minVoiceRecordingMs) ?: 0,
                    startOnTimelineMs = vr.startPositionMs,
                    startOnSourceMs = 0L,
                    effectDurationMs = durationMs,
                    normalSpeedEffectDurationMs = durationMs,
                    sourceDurationMs = durationMs,
                    fadeEffect = FadeEffect.EMPTY,
                    sourceTitle = title,
                    sourceUri = voiceRecordUri,
                    type = MusicEffectType.VOICE,
                    volume = 1f,
                    playUri = voiceRecordUri,
                    equalizerEffect = null,
                    waveData = equalizerData
                )

                // addMusicEffect changes the effect list and the selection, so it runs back on the
                // Main dispatcher.
                withContext(Dispatchers.Main) {
                    addMusicEffect(voiceEffect)
                }
            }
        }
    }

    // With nothing selected, this returns before anything is removed. Otherwise the effect leaves
    // the repository before the base class removes it from the timeline.
    override fun deleteSelectedEffect() {
        selectedEffect.value?.also {
            effectsRepository.removeMusicEffect(it.uuid)
        } ?: return

        super.deleteSelectedEffect()
    }

    // Closing the editor empties the timeline list. The repository is left as it is.
    fun onCloseMusicEditor() {
        setEffectListInternal(emptyList())
    }

    // Makes the editor list the repository's music list, then writes both the effects and the
    // video volume to the session params file. Files of effects removed since the snapshot are
    // deleted, except a file that is the audio track holder's local URI.
    fun saveMusicEffects() {
        effectsRepository.musicEffects = currentEffects

        val sessionParamsFile = sessionHelper.sessionParamsFile
        SessionJsonSerializer.serializeMusicEffects(
            sessionParamsFile,
            SessionJsonSerializerHelper.prepareMusicEffectsForSerialization(currentEffects)
        )

        SessionJsonSerializer.serialize(
            sessionParamsFile,
            effectsRepository.videoVolume
        )

        val currentEffectsUuids = currentEffects.map { it.uuid }

        initialMusicEffects.filter {
            !currentEffectsUuids.contains(it.uuid)
        }.forEach {
            if (it.sourceUri != audioTrackHolder.audioTrackData.value?.localUri) {
                deleteEffectFile(it)
            }
        }

    }

    // Checks run in order: track limit, remaining time after the cursor, then a free row. For
    // example, with 10000 ms in total, the cursor at 9000 and a minimum of 2000, only 1000 ms
    // remain, so InvalidDurationError is returned.
    override fun getPossibleAddEffectError(): EffectError?  {
        val currentTimelinePosition = playerPositionMsData.value ?: 0

        return when {
            currentEffects.size >= musicEditorConfig.maxTracks -> {
                MusicEffectError.TrackLimitReachedError
            }

            totalDurationMs - currentTimelinePosition < musicEditorConfig.minAudioDurationMs -> {
                EffectError.InvalidDurationError
            }

            getAvailableTimelineIndices(
                currentEffects,
                currentTimelinePosition.toLong(),
                musicEditorConfig.minAudioDurationMs
            ).isEmpty() -> {
                EffectError.NoSpaceError
            }

            else -> null
        }
    }

    // Only EditorMusicEffect entries are kept. They become both the snapshot for change detection
    // and the shown list, and are pushed to the player before wave data exists.
    override fun setMusicEffects(musicEffects: List<MusicEffect>) {
        val musicEffects = musicEffects.filterIsInstance<EditorMusicEffect>()
        initialMusicEffects = musicEffects
        setEffectListInternal(musicEffects)
        effectsRepository.addMusicEffectsCallback(onMusicEffectsChangedCallback)
        videoPlayer?.setMusicEffects(musicEffects)

        viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            // Effects without wave data are filled in one by one on IO. Each result goes back to
            // Main through updateEffect.
            musicEffects.filter { it.waveData == null }.forEach { music ->
                val effect = getMusicEffectWithWaveData(music)
                withContext(Dispatchers.Main) {
                    updateEffect(effect)
                }
            }
        }
    }

    // Removes the repository callback before base release so the player no longer gets music list
    // updates.
    override fun release() {
        effectsRepository.removeMusicEffectsCallback(onMusicEffectsChangedCallback)
        super.release()
    }

    // The number of timeline rows comes from the music config.
    override val timelineCount: Int = musicEditorConfig.musicTimelineCount

    override val thumbCollectorName: String = "MusicEditorViewModel"


    // Any failure while reading the file, such as extracting wave data or duration, ends in a
    // single SourceFileError event and no effect is added.
    fun addToTrackList(track : TrackData) {
        viewModelScope.launch(CoroutineDispatcherProvider.IO) {
                try {
                    val waveData = musicDataExtractor.extractRawData(track.localUri, true)
                    // The row with the most room at 0; the length stops before the next clip on it.
                    val timelineIndex = calculateTimelineIndex(currentEffects, 0L, musicEditorConfig.minAudioDurationMs) ?: 0
                    // The source is the whole file; a cut track (fromMs..toMs) plays only its cut.
                    val sourceDurationMs = musicDataExtractor.extractDurationMs(track.localUri)
                    // A track without a positive cut length uses the full source length.
                    val trackDurationMs = track.durationMs().takeIf { it > 0 } ?: sourceDurationMs
                    // The length is first capped at the timeline total, so a 180000 ms track on a
                    // 60000 ms video asks for 60000. calculateEffectDurationMs may shorten it
                    // further.
                    val durationMs = calculateEffectDurationMs(timelineIndex, 0L, minOf(trackDurationMs, totalDurationMs))
                    val musicEffect = EditorMusicEffect(
                        uuid = ParcelUuid(track.id),
                        sourceUri = track.localUri,
                        sourceTitle = track.title,
                        startOnTimelineMs = 0,
                        startOnSourceMs = track.fromMs,
                        effectDurationMs = durationMs,
                        normalSpeedEffectDurationMs = durationMs,
                        sourceDurationMs = sourceDurationMs,
                        volume = 1f,
                        timelineIndex = timelineIndex,
                        equalizerEffect = null,
                        fadeEffect = FadeEffect.EMPTY,
                        type = MusicEffectType.TRACK,
                        waveData = waveData,
                        playUri = track.localUri,
                        sourceArtist = track.artist
                    ).let { recalculateEffect(it) }
                    // Runs on Main. The new track is remembered so the next requestTrack can pass
                    // it to the picker.
                    withContext(Dispatchers.Main) {
                        addMusicEffect(musicEffect)
                        lastAddedMusicEffect = musicEffect
                    }
                } catch (ex: Exception) {
                    baseEffectError.postValue(Event(MusicEffectError.SourceFileError))
                }
        }
    }

    /**
     * Returns [EditorMusicEffect] with pre-extracted wave data
     */
    internal suspend fun getMusicEffectWithWaveData(musicEffect : EditorMusicEffect) : EditorMusicEffect {
        // Reads from playUri, so an equalized effect gets the wave of its transformed file.
        val waveData = musicDataExtractor.extractRawData(musicEffect.playUri, true)
        // Prefers the version now in the list with the same uuid, so edits made while extraction
        // ran are kept and only the wave data is replaced.
        return currentEffects.firstOrNull { it.uuid == musicEffect.uuid }.
            let { it ?: musicEffect }.copy(waveData = waveData)

    }

    // The range is in percent of the whole source. For a 200000 ms source trimmed to 10..40, the
    // trim starts at 20000 ms, ends at 80000 ms and is 60000 ms long, then fitted to the effect's
    // row and start.
    fun saveTrimmedMusicTrack(contentRangePercentage: Range<Float>) {
        selectedEffect.value?.also { track ->
            val startOffsetMs = (track.sourceDurationMs * contentRangePercentage.lower) / 100f
            val endOffsetMs = (track.sourceDurationMs * contentRangePercentage.upper) / 100f
            val trimDurationMs = (endOffsetMs - startOffsetMs).roundToLong()
            val durationMs = calculateEffectDurationMs(
                track.timelineIndex,
                track.startOnTimelineMs,
                trimDurationMs
            )

            // Volume and fade come from the trimmer's edited values, falling back to 1f and no
            // fade. The copy is then recalculated against the speed effects.
            val editorMusicEffect = track.copy(
                startOnSourceMs = startOffsetMs.roundToLong(),
                normalSpeedEffectDurationMs = durationMs,
                volume = musicTrimmerData.value?.volume ?: 1f,
                fadeEffect = musicTrimmerData.value?.fadeEffect ?: FadeEffect.EMPTY,
            ).run { recalculateEffect(this) }
            // Reselecting refreshes the trimmer and equalizer state from the saved effect. The
            // repository write also happens when updateEffect reports no change.
            updateEffect(editorMusicEffect)
            selectEffect(editorMusicEffect)
            effectsRepository.addMusicEffect(editorMusicEffect)
        }
    }

    /**Checks if the specified [contentRangePercentage] are valid time in milliseconds used
     * as retrimming bounds to avoid creating too short or events of zero length.
     * */
    fun isEffectDurationCorrect(contentRangePercentage: Range<Float>): Boolean {
        // Uses the same percent-to-ms math as saveTrimmedMusicTrack and returns false with no
        // selection. For example, 10..10.5 of a 200000 ms source is 1000 ms, which passes only if
        // minAudioDurationMs is at most 1000.
        val track = selectedEffect.value ?: return false
        val startOffsetMs = (track.sourceDurationMs * contentRangePercentage.lower) / 100f
        val endOffsetMs = (track.sourceDurationMs * contentRangePercentage.upper) / 100f
        val trimDurationMs = (endOffsetMs - startOffsetMs).roundToLong()

        return trimDurationMs >= musicEditorConfig.minAudioDurationMs
    }

    // Also posts the effect's equalizer setting, possibly null, so the equalizer list can show
    // which effect is active.
    override fun selectEffect(effect: EditorMusicEffect) {
        setSelectedEffect(effect)
        equalizerEffectsHandler.postEffects(effect.equalizerEffect)
    }

    // Each mode has its own back action: leave the editor, stop or drop a recording, or return
    // from the video volume view.
    fun handleOnBackPressed() {
        val state = viewState.value
        when (state) {
            EDIT_MUSIC -> {
                setPlayState(false)
                _backPressedCallback.value = Event(true)
            }
            START_VOICE_RECORDING -> {
                // While recording, back stops and keeps the take for review. Before recording
                // starts, it leaves voice mode.
                if (isVoiceRecordingInProgress) {
                    stopApplyingVoiceRecording()
                    setPlayState(false)
                    setViewState(STOP_VOICE_RECORDING)
                } else {
                    cancelVoiceRecording()
                }
            }
            STOP_VOICE_RECORDING -> cancelVoiceRecording()
            EDIT_VIDEO_VOLUME -> resumeToEditMusic()
            else -> {
                Log.w(TAG, "Unhandled state - $state")
            }
        }
    }

    // Also called when the recorder reaches its length limit. The state changes before the
    // recording is built.
    fun stopApplyingVoiceRecording() {
        setViewState(STOP_VOICE_RECORDING)
        val timelinePosition = playerPositionMsData.value ?: 0
        _applyingVoiceRecording.value = Event(ApplyingEffectInfo(false,timelinePosition))
        stopVoiceRecordingInternal()
    }

    // Refuses to start when less than minVoiceRecordingMs remains after the cursor. For example,
    // with a total of 30000, the cursor at 29000 and a minimum of 2000, an error is posted
    // instead.
    fun startApplyingVoiceRecording() {
        val timelinePosition = playerPositionMsData.value ?: 0
        if (totalDurationMs - timelinePosition < musicEditorConfig.minVoiceRecordingMs) {
            baseEffectError.value = Event(MusicEffectError.InvalidVoiceRecordingDurationError)
        } else {
            startVoiceRecordingInternal()
            setPlayState(true)
            _applyingVoiceRecording.value = Event(ApplyingEffectInfo(true,timelinePosition))
        }
    }

    private fun releaseVoiceRecorder() {
        voiceRecorder.release()
    }

    // AddTrack asks for tracks and AddEffect asks for sound effects, while any other action allows
    // all types. The bundle also carries the last added track, the minimum length and the timeline
    // length.
    fun requestTrack(context: Context, actionType: TimelineEffectEditorAction): ContentFeatureProvider.Result<TrackData> {
        return musicTrackProvider.requestContent(
            context,
            ProvideTrackContract.createBundle(
                when(actionType) {
                    is MusicEffectTimelineEditorAction.AddTrack -> TrackType.TRACK
                    is MusicEffectTimelineEditorAction.AddEffect -> TrackType.EFFECT
                    else -> TrackType.ALL
                },
                lastAddedMusicEffect?.let { it.getTrackData() },
                musicEditorConfig.minAudioDurationMs,
                totalDurationMs
            )
        )
    }

    // Passes the picker result to the track provider, which calls block with the chosen track or
    // null.
    fun handleTrack(hostFragment: WeakReference<Fragment>, intent: Intent, block: (TrackData?) -> Unit) {
        musicTrackProvider.handleResult(hostFragment, intent, block)
    }

    // Should run before isVideoVolumeWasChanged or discardChanges, because both compare against
    // this snapshot.
    fun setupInitialVideoVolume() {
        effectsRepository.videoVolume.also {
            initialVideoVolume = it
            _videoVolume.value = it
        }
    }

    // Updates the repository, the live player volume and the observable value in one step.
    fun setVideoVolume(videoVolume: Float) {
        effectsRepository.videoVolume = videoVolume
        videoPlayer?.setVolume(videoVolume)

        _videoVolume.value = videoVolume
    }

    // Compares floats exactly, so any slider move counts even if the user returns to about the
    // same value.
    fun isVideoVolumeWasChanged(): Boolean {
        return effectsRepository.videoVolume != initialVideoVolume
    }

    /**
     * You should release [voiceRecorder] here
     */
    fun onVoiceRecordingDone() {
        // The recorder is released before the take is turned into an effect. A take that was too
        // short or was discarded leaves no record, so only the mode changes.
        releaseVoiceRecorder()

        if (isVoiceRecordExist()) {
            addVoiceRecordToTrackList()
        }

        setViewState(EDIT_MUSIC)
    }

    // Returns the shortest allowed trim as a fraction of the source, not a percent. A 2000 ms
    // minimum on a 200000 ms source gives 0.01, and no selection or a source no longer than the
    // minimum gives 0.
    fun getMinContentRatio(): Float {
        return selectedEffect.value.let { track ->
            if (track == null || musicEditorConfig.minAudioDurationMs >= track.sourceDurationMs) {
                0f
            } else musicEditorConfig.minAudioDurationMs.toFloat() / track.sourceDurationMs.toFloat()
        }
    }

    // Moves the preview player's range, publishes the window in ms, and refits the fade to the new
    // length. For example, 10..40 of 200000 ms becomes 20000..80000, so the fade is recalculated
    // for 60000 ms and that length is stored as playbackDuration.
    fun onEditableTrackRangeChanged(contentRangePercentage: Range<Float>) {
        editMusicPlayer.setRange(contentRangePercentage)

        val trackDurationMs = selectedEffect.value?.sourceDurationMs ?: 0
        val startOffsetMs = (trackDurationMs * contentRangePercentage.lower) / 100F
        val endOffsetMs = (trackDurationMs * contentRangePercentage.upper) / 100F

        _selectedMusicTrackPositionMsRange.value = LongRange(
            startOffsetMs.toLong(),
            endOffsetMs.toLong()
        )

        val trimmerData = musicTrimmerData.value
        if (trimmerData != null) {
            val durationMs = (endOffsetMs - startOffsetMs).toLong()
            val fadeEffect = trimmerData.fadeEffect.recalculated(durationMs).also {
                editMusicPlayer.applyFade(it)
            }
            _musicTrimmerData.value = trimmerData.copy(fadeEffect = fadeEffect, playbackDuration = durationMs)
        }
    }

    // Each fade, volume or range edit updates only the trimmer data and the preview player. The
    // effect changes only in saveTrimmedMusicTrack.
    fun updateSelectedTrackFadeIn(fadeInMs: Int) {
        val trimmerData = musicTrimmerData.value
        if (trimmerData != null) {
            trimmerData.fadeEffect.copy(fadeInDurationMs = fadeInMs.toLong()).also {
                _musicTrimmerData.value = trimmerData.copy(fadeEffect = it)
                editMusicPlayer.applyFade(it)
            }
        }
    }

    // Changes only the fade-out length and leaves the fade-in as it was. Nothing happens while no
    // trimmer data exists.
    fun updateSelectedTrackFadeOut(fadeOutMs: Int) {
        val trimmerData = musicTrimmerData.value
        if (trimmerData != null) {
            trimmerData.fadeEffect.copy(fadeOutDurationMs = fadeOutMs.toLong()).also {
                _musicTrimmerData.value = trimmerData.copy(fadeEffect = it)
                editMusicPlayer.applyFade(it)
            }
        }
    }

    // The new volume reaches the preview player right away, but is saved only when the trim is
    // saved.
    fun updateSelectedTrackVolume(trackVolume: Float) {
        musicTrimmerData.value?.also {
            _musicTrimmerData.value = it.copy(volume = trackVolume)
            editMusicPlayer.setVolume(trackVolume)
        }
    }

    // The preview player seeks to the progress rounded to a whole number.
    fun onEditableTrackCursorPosChanged(progress: Float) {
        editMusicPlayer.seekTo(progress.roundToInt())
    }

    fun onEditableTrackCursorPosTimeUpdate(progressInPercents: Float) {
        val trackDuration = selectedEffect.value?.sourceDurationMs ?: 0
        val playbackPositionUs = ((trackDuration * progressInPercents) / 100L).roundToLong()
        _selectedSoundPlayerPosData.value = playbackPositionUs
    }

    // Returns a fraction of the selected source length. For example, 50000 ms of 200000 gives
    // 0.25, and no selection or a zero length gives 0.
    fun calculateProgress(positionMs: Long): Float {
        var progress = 0f
        selectedEffect?.value?.sourceDurationMs?.let { trackDuration ->
            if (trackDuration > 0) {
                progress = positionMs / trackDuration.toFloat()
            }
        }
        return progress
    }

    // Sets the mode synchronously, unlike resetVoiceRecording, cancelVoiceRecording and
    // resumeToEditMusic, which post it.
    fun setViewState(state: MusicEditorViewState) {
        _viewState.value = state
    }

    // Gives a short vibration, its length taken from the config, when a timeline drag or action
    // begins.
    fun onTimelineActionStarted() {
        makeOneShotVibration(musicEditorConfig.musicEditorVibrateActionDurationMs)
    }

    // Every action from the provider is shown as enabled.
    fun getAvailableActions(): List<TimelineEffectEditorActionButton> = actionsProvider.provide().map {
        TimelineEffectEditorActionButton(it, true)
    }

    // Appends to the timeline, registers the effect in the repository, then selects it so the
    // trimmer and equalizer follow.
    internal fun addMusicEffect(musicEffect: EditorMusicEffect) {
        setEffectListInternal(currentEffects + musicEffect)
        effectsRepository.addMusicEffect(musicEffect)
        selectEffect(musicEffect)
    }

    // Effects are refitted to the speed effects before the base update. The repository is written
    // only when the base class accepted the change.
    override fun updateEffect(effect: EditorMusicEffect): Boolean {
        val recalculatedEffect = recalculateEffect(effect)
        val res = super.updateEffect(recalculatedEffect)
        if (res) {
            effectsRepository.addMusicEffect(recalculatedEffect)
        }
        return res
    }

    // Recomputes timing against the repository's current speed effects.
    fun recalculateEffect(effect: EditorMusicEffect): EditorMusicEffect {
        val speedData = effectsRepository.effects.speedStack
        return effect.recalculateEffect(speedData)
    }

    // Prepares the recorder with the error listener only when the base class allows another
    // effect. Otherwise the mode stays unchanged.
    fun handleOpenVoiceRecording() {
        if (availableToAddEffect()) {
            voiceRecorder.prepare(voiceRecordingErrorListener)
            setViewState(START_VOICE_RECORDING)
        }
    }

    // Shifts each effect's row up by topOffset. For example, row 3 with an offset of 1 becomes row
    // 2.
    override fun updateEffectsIndexes(
        topOffset: Int,
        effects: List<EditorMusicEffect>
    ): List<EditorMusicEffect> =
        effects.map { it.copy(timelineIndex = it.timelineIndex - topOffset) }

    // Music and video are muted in the player while recording. The recorder's limit is the time
    // left on the timeline, and its callback stops through the same path as the user.
    private fun startVoiceRecordingInternal() {
        startVoiceRecordPosition = playerPositionMsData.value ?: 0
        muteAudio(true)
        val maxRecordingMs = totalDurationMs - startVoiceRecordPosition
        voiceRecorder.startRecording(maxRecordingMs) {
            stopApplyingVoiceRecording()
        }
    }

    // Reflects the recorder's own flag. No separate field is kept here.
    private val isVoiceRecordingInProgress: Boolean
        get() = voiceRecorder.isRecordingInProgress

    // Order matters: the recorder stops first, then the audio is unmuted, then the stop position
    // is captured for the length check.
    private fun stopVoiceRecordingInternal() {
        voiceRecorder.stopRecording()
        muteAudio(false)
        stopVoiceRecordPosition = playerPositionMsData.value ?: 0
        //Positions adjusted for the speed effects on the timeline
        val startPositionWithoutAccelerations = effectsRepository.effects.speedStack.getSpeedPosition(
                startVoiceRecordPosition.toLong())
        val stopPositionWithoutAccelerations = effectsRepository.effects.speedStack.getSpeedPosition(
                stopVoiceRecordPosition.toLong())
    
        val durationWithoutAccelerations = stopPositionWithoutAccelerations -
                startPositionWithoutAccelerations
    
        //Don't allow less than minVoiceRecordingMs
        if (durationWithoutAccelerations < musicEditorConfig.minVoiceRecordingMs) {
            // A too-short take is reported and then reset, so the user returns to
            // START_VOICE_RECORDING at the original position.
            baseEffectError.postValue(Event(MusicEffectError.InvalidVoiceRecordingDurationError))
            resetVoiceRecording()
            return
        }
    
        //Now apply the voice recording
        val voiceFile = voiceRecorder.recordingFile
        // A new random id names this take. reset and cancel later remove the repository entry by
        // the same id.
        voiceRecord = VoiceRecord(
            ParcelUuid(UUID.randomUUID()),
            startVoiceRecordPosition.toLong(),
            stopVoiceRecordPosition.toLong(),
            voiceFile.absolutePath
        )
        // Turns the recorder's raw bytes into a WAV file in place, using the recorder's channel
        // count and sample rate.
        WavWriter.makeWav(
            voiceFile,
            voiceRecorder.recordedBytesArray,
            voiceRecorder.channels,
            voiceRecorder.sampleRate
        )
        // The take enters the repository now. The timeline list gets its own effect only later, in
        // addVoiceRecordToTrackList.
        voiceRecord?.apply {
            val uri = Uri.fromFile(voiceFile)
            effectsRepository.addMusicEffect(
                EditorMusicEffect(
                    id,
                    uri,
                    durationWithoutAccelerations,
                    0L,
                    startPositionMs,
                    1.0F,
                    0,
                    uri,
                    durationWithoutAccelerations,
                    null,
                    FadeEffect.EMPTY,
                    "",
                    durationWithoutAccelerations,
                    null,
                    MusicEffectType.VOICE
                )
            )
        }
    }

    // Muting sends the player zero-volume copies of the music effects without changing the
    // repository. Unmuting restores both video volume and music from the repository.
    private fun muteAudio(mute: Boolean) {
        if (mute) {
            videoPlayer?.setVolume(0f)
            effectsRepository.musicEffects
                .map { (it as EditorMusicEffect).copy(volume = 0f) }
                .let { videoPlayer?.setMusicEffects(it) }
        } else {
            videoPlayer?.setVolume(effectsRepository.videoVolume)
            videoPlayer?.setMusicEffects(effectsRepository.musicEffects)
        }
    }

    fun resetVoiceRecording() {
        //Removes current voice record and reset to the start position
        voiceRecord?.also {
            // The repository entry for the take is removed before its file, and the view goes back
            // to START_VOICE_RECORDING so the user can record again.
            effectsRepository.removeMusicEffect(it.id)
        }


        clearVoiceRecordingFiles()
        // Seeks back to where the discarded take began.
        videoPlayer?.seekTo(startVoiceRecordPosition)
        _viewState.postValue(START_VOICE_RECORDING)
    }

    private fun cancelVoiceRecording() {
        //Removes current voice record and exit voice recording mode
        voiceRecord?.also {
            effectsRepository.removeMusicEffect(it.id)
        }

        clearVoiceRecordingFiles()

        // Unlike reset, cancel also releases the recorder and leaves voice mode.
        releaseVoiceRecorder()

        _viewState.postValue(EDIT_MUSIC)
    }

    /**
     * Checks if any changes have been made by the user
     */
    fun containsChanges(): Boolean {
        // Checks run in order: video volume, then effect count, then each pair in list order. A
        // reorder with the same effects therefore also counts as a change.
        return when {
            isVideoVolumeWasChanged() -> true

            currentEffects.size != initialMusicEffects.size -> true

            //We need to compare effect's parameters to see if they've being changed
            currentEffects.asSequence().zip(initialMusicEffects.asSequence()).any { pair ->
                pair.first.notEqual(pair.second)
            } -> true

            else -> false
        }
    }

    // Restores the repository list and video volume from the snapshots. Files of effects added
    // during this session are deleted.
    fun discardChanges() {
        effectsRepository.musicEffects = initialMusicEffects
        effectsRepository.videoVolume = initialVideoVolume
        videoPlayer?.setVolume(initialVideoVolume)

        val initialEffectsUuids = initialMusicEffects.map { it.uuid }
        val currentEffectsUuids = currentEffects.filter {
            !initialEffectsUuids.contains(it.uuid)
        }

        currentEffectsUuids.forEach {
            deleteEffectFile(it)
        }
    }

    // Skips deletion while another effect uses the same source. Otherwise it deletes every file
    // under the draft folder whose base name matches, so for "song.wav" both song.* and
    // transformed_song.* are removed.
    override fun deleteEffectFile(effect : TimedEffect) {
        effect as EditorMusicEffect

        if (hasNoEffectsWithSameSourceUri(effect)) {
            val sourceFileName = effect.sourceUri.toFile().nameWithoutExtension

            val draft = draftManager.current.value as Draft

            draft.dir.walkTopDown().forEach { file ->
                if (file.nameWithoutExtension == sourceFileName || file.nameWithoutExtension == "transformed_$sourceFileName") {
                    file.delete()
                }
            }
        }
    }

    /**
     * Checks if there are other effects with the same source uri (Other effects with the same source
     * file).
     * If there are no other effects sharing the same source, the files
     * associated with this source can be deleted safely.
     */
    private fun hasNoEffectsWithSameSourceUri(musicEffect: EditorMusicEffect): Boolean {
        return currentEffects.filter {
            it.uuid != musicEffect.uuid
        }.let {
            it.none { otherEffect ->
                otherEffect.sourceUri == musicEffect.sourceUri
            }
        }
    }

    /**
     * Cancels the running equalizer job and applies [effect] to [musicEffect] in background.
     */
    private fun applyEqualizerEffect(musicEffect: EditorMusicEffect, effect: EqualizerEffect?) {
        // Only the latest request may finish. An earlier job is cancelled before the new one
        // starts.
        cancelApplyingEqualizerEffect()
        applyEqualizerEffectJob = viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            // The equalizer writes the filtered sound next to the source as "transformed_<name>"
            // (deleteEffectFile removes it with the source); without an effect the source plays.
            val sourceFile = musicEffect.sourceUri.toFile()
            val fileToPlay = if (effect == null) sourceFile else File(sourceFile.parentFile, "transformed_${sourceFile.name}")
            // If equalizing fails, an error is shown on Main and the effect stays as it was.
            if (effect != null && !equalizer.apply(sourceFile, fileToPlay, effect.filterGraph)) {
                withContext(Dispatchers.Main) {
                    baseEffectError.value = Event(MusicEffectError.VoiceEffectError)
                }
                return@launch
            }
            val playUri = Uri.fromFile(fileToPlay)
            // Wave data is read from the new file. The result is copied again so playUri and the
            // chosen equalizer are set on the effect itself.
            val equalizedEffect = getMusicEffectWithWaveData(musicEffect.copy(playUri = playUri))
                .copy(playUri = playUri, equalizerEffect = effect)
            // Updates and reselects on Main, so the timeline, repository and equalizer list all
            // show the new sound.
            withContext(Dispatchers.Main) {
                updateEffect(equalizedEffect)
                selectEffect(equalizedEffect)
            }
        }
    }

    // Cancelling only stops the background job. The effect keeps whatever it had.
    fun cancelApplyingEqualizerEffect() {
        applyEqualizerEffectJob?.cancel()
    }

    // Posts EDIT_MUSIC, so the mode changes on the next main-thread pass.
    fun resumeToEditMusic() {
        _viewState.postValue(EDIT_MUSIC)
    }

    // Deletes the take's file and clears the pending record, so onVoiceRecordingDone later finds
    // nothing to add.
    private fun clearVoiceRecordingFiles() {
        this.voiceRecord?.let {
            deleteVoiceRecordFile(it)
        }

        this.voiceRecord = null
    }

    // A checked effect is the active one, so choosing it again removes the equalizer. An unchecked
    // one is built by its provider, and gives null if the provider gives no EqualizerEffect.
    fun handleCheckedEqualizerEffect(checkedEffect: CheckableEffect) {
        val musicEffect = selectedEffect.value ?: return
        val effect = when (checkedEffect.checked) {
            true -> null
            false -> checkedEffect.effect.provider?.provide() as? EqualizerEffect
        }
        equalizerEffectsHandler.onStartApplyingEffect(effect)
        applyEqualizerEffect(musicEffect, effect)
    }

    // True only between a successful stop and the add, reset or cancel that clears the record.
    private fun isVoiceRecordExist(): Boolean {
        return voiceRecord != null
    }

    // Takes the highest title, compared as strings, among effects whose path contains the filter.
    // It strips the prefix, parses the number and adds one, so "vr-03" leads to "vr-04". With no
    // earlier take the result is "vr-01".
    internal fun generateVoiceRecordTitle(mask : String,
                                 titlePrefix : String,
                                 titleSourcePathFilter: String) : String {
        // Gets the title of the most recent voice recording in the audio track repository
        val voiceRecordTitleNumberFilter: Int? = currentEffects
                .filter {
                    it.sourceUri.path?.contains(titleSourcePathFilter) == true
                }.maxWithOrNull(compareBy { it.sourceTitle })
                ?.let{
                    // The next number follows the number of the found title
                    it.sourceTitle.run {
                        removePrefix(titlePrefix)
                            .toInt()
                            .inc()
                    }
                }

        // Without a previous voice record the sequence starts from the initial number
        val voiceRecordTitleNumber = voiceRecordTitleNumberFilter ?: VOICE_TRACK_TITLE_INITIAL_NUMBER

        val newTitle = String.format(mask, voiceRecordTitleNumber)
        return "${titlePrefix}$newTitle"
    }

    // A failed delete is reported to the user, logged and passed to the debug handler.
    private fun deleteVoiceRecordFile(voiceRecord: VoiceRecord) {
        try {
            val file = File(voiceRecord.voiceRecordingFilepath)
            file.delete()
        } catch (e: RuntimeException) {
            baseEffectError.value = Event(MusicEffectError.SourceFileError)
            Log.w(TAG, e)
            throwIfDebug(e, "Deleting the output file caused an exception")
        }
    }

    /**
     * Reports exceptions that can be thrown during voice recording
     * depending on exception type
     */
    private fun handleVoiceRecordingException(exception: Throwable) {
        // Chooses a debug message by exception type. Every branch calls throwIfDebug with the
        // exception.
        when (exception) {
            is IllegalArgumentException -> {
                throwIfDebug(
                    exception,
                    "Set null or wrong AudioAttributes in AudioRecord or "
                            + "set null or wrong AudioFormat in AudioRecord or "
                            + "set wrong  audio source in AudioRecord or "
                            + "set invalid buffer size in AudioRecord or "
                            + "session ID in AudioRecord or "
                            + "unsupported channel configuration in AudioRecord or "
                            + "unsupported deprecated configuration in AudioRecord or "
                            + "set invalid audio source in AudioRecord or "
                            + "set invalid sample rate in AudioRecord or "
                            + "Unsupported sample encoding "
                            + "(Should be ENCODING_PCM_8BIT, ENCODING_PCM_16BIT, or ENCODING_PCM_FLOAT) or "
                            + "no valid capture preset in AudioAttributes argument "
                            + "in AudioRecord"
                )
            }
            is UnsupportedOperationException -> {
                throwIfDebug(
                    exception,
                    "Parameters set on the AudioRecord.Builder is incompatible, "
                            + "or they are not supported by the device, "
                            + "or the device was not available."
                )
            }
            is IllegalStateException -> {
                throwIfDebug(
                    exception,
                    "startRecording() called on an uninitialized AudioRecord or "
                            + "stop() called on an uninitialized AudioRecord."
                )
            }
            is RemoteException -> {
                throwIfDebug(
                    exception,
                    "Error talking to AudioService when handling full submix volume."
                )
            }
            is IOException -> {
                throwIfDebug(
                    exception,
                    "Error occurs when AudioRecord tried to get active microphones."
                )
            }
            else -> {
                throwIfDebug(exception, "Error occurs while buffering audio data.")
            }
        }
    }

    // Object effects are always drawn on this editor's timeline.
    override fun canDrawObjectEffects(): Boolean = true

    // EDIT_MUSIC is the default mode. START and STOP cover recording and reviewing a take, and
    // EDIT_VIDEO_VOLUME covers the video volume view.
    enum class MusicEditorViewState {
        EDIT_MUSIC,
        START_VOICE_RECORDING,
        STOP_VOICE_RECORDING,
        EDIT_VIDEO_VOLUME
    }

    companion object {
        /**
         * Used as the tag for this class's log messages.
         */
        const val TAG = "MusicEditorViewModel"
        /**
         * Voice titles are "vr-" plus a two-digit number that starts at 1.
         */
        private const val VOICE_TRACK_TITLE_INITIAL_NUMBER = 1
        private const val VOICE_TRACK_TITLE_MASK = "%02d"
        private const val VOICE_TRACK_TITLE_PREFIX = "vr-"
    }
}
