/*
 * Rebuilds the screen stack of camera, trimmer and editor fragments from the last saved session
 * stack, and stores the session entry point and music effects in the session params file.
 * loadLastSession reads the entry point on a background coroutine, turns each saved session into
 * at most one fragment through toFragments, and posts the result once, wrapped in an Event,
 * through lastSessionData. The entry point is kept in memory in currentEntryPoint and also written
 * through SessionJsonSerializer; each write is followed by editorSessionProvider.restoreSession().
 * The music-effect methods turn recorded ranges and an audio track into timeline pieces and
 * serialize them into the same file.
 */
package com.fenriro.sdk.ve.flow.session

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import com.fenriro.sdk.cameraui.session.CameraSessionProvider
import com.fenriro.sdk.cameraui.session.CameraSessionType
import com.fenriro.sdk.cameraui.ui.CameraFragment
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.Session
import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.core.data.SessionType
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.core.media.isAvailable
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.ve.domain.EntryPoint
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.domain.containsPipVideo
import com.fenriro.sdk.ve.domain.isDrafts
import com.fenriro.sdk.ve.domain.isTrackApplicable
import com.fenriro.sdk.ve.domain.toVideoRecordRange
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.data.SessionJsonSerializerHelper
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider
import com.fenriro.sdk.veui.ui.editor.EditorFragment
import com.fenriro.sdk.veui.ui.trimmer.VideoTrimmerFragment
import java.util.Stack
import java.util.UUID
import kotlin.ranges.LongRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holder for Video Editor session
 *
 */
class SessionManager(
    private val cameraSessionHelper: CameraSessionHelper,
    private val sessionParamsProvider: SessionParamsProvider,
    private val editorSessionProvider: EditorSessionProvider,
    private val videoTrimmerSessionProvider: VideoTrimmerSessionProvider,
    private val cameraSessionProvider: CameraSessionProvider,
    private val editorSessionHelper: EditorSessionHelper,
    private val context: Context,
    private val draftManager: DraftManager
) {

    /**
     * Written only with postValue, because the value is produced on the IO-dispatched coroutine in
     * loadLastSession.
     */
    private val _lastSessionData = MutableLiveData<Event<RestoreSessionArgs>>()
    internal val lastSessionData: LiveData<Event<RestoreSessionArgs>>
        get() = _lastSessionData

    /**
     * The SupervisorJob keeps one failing launch from cancelling the other launches in this scope.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + CoroutineDispatcherProvider.IO)

    /**
     * In-memory copy of the entry point, read by isDraftsMode. It is set from the file in
     * loadLastSession and directly by saveEntryPoint and updateEntryPoint.
     */
    private var currentEntryPoint = EntryPoint.DEFAULT

    /**
     * forceRestore is not interpreted here; it is copied into RestoreSessionArgs unchanged for the
     * observer.
     */
    fun loadLastSession(forceRestore: Boolean) {
        scope.launch {
            // getEntryPoint may first write DEFAULT into the file, so it runs before toFragments
            // uses the entry point.
            currentEntryPoint = getEntryPoint()
            _lastSessionData.postValue(
                Event(
                    RestoreSessionArgs(
                        session = toFragments(
                            sessions = cameraSessionHelper.lastSession,
                            entryPoint = currentEntryPoint
                        ),
                        forceRestore = forceRestore,
                        entryPoint = currentEntryPoint
                    )
                )
            )
        }
    }

    /**
     * The field is updated at once, so isDraftsMode sees the new value before the file write
     * finishes on the IO scope.
     */
    fun saveEntryPoint(entryPoint: EntryPoint) {
        currentEntryPoint = entryPoint
        scope.launch {
            SessionJsonSerializer.serializeEntryPoint(
                sessionParamsProvider.sessionParamsFile,
                entryPoint.toString()
            )
            editorSessionProvider.restoreSession()
        }
    }

    /**
     * Same steps as saveEntryPoint(DRAFTS), but the file write runs on the caller's thread, so the
     * file is updated by the time this returns.
     */
    fun updateEntryPoint() {
        currentEntryPoint = EntryPoint.DRAFTS
        SessionJsonSerializer.serializeEntryPoint(
            sessionParamsProvider.sessionParamsFile,
            EntryPoint.DRAFTS.toString()
        )
        editorSessionProvider.restoreSession()
    }

    /**
     * Does nothing when audioTrackData is null. Otherwise it serializes one music effect that
     * starts at timeline 0 and spans all videos; for example, videos of 3000 and 4500 ms give
     * durationMs 7500.
     */
    fun addCameraTrackToMusicEffects(
        videos: List<VideoDetails>,
        audioTrackData: TrackData?
    ) {
        if (audioTrackData != null) {
            scope.launch {
                var startOffset = 0L
                // startOffset stays 0 and only seeds the fold, which sums every video duration.
                val videoLength = videos.fold(startOffset) { acc, video ->
                    acc + video.durationMs
                }

                SessionJsonSerializer.serializeMusicEffects(sessionParamsProvider.sessionParamsFile) {
                    val musicEffect = editorSessionHelper.buildEditorMusicEffect(
                        trackData = audioTrackData,
                        startOffsetMs = startOffset,
                        startOffsetMsOnSource = audioTrackData.fromMs,
                        durationMs = videoLength,
                        trackOffset = 0
                    )
                    SessionJsonSerializerHelper.prepareMusicEffectsForSerialization(listOf(musicEffect))
                }
            }
        }
    }

    /**
     * Unlike addCameraTrackToMusicEffects, a null track still serializes; calculateResultAudioList
     * then returns an empty list.
     */
    fun addTrimmedCameraTrackToMusicEffects(
        recordRanges: List<VideoRecordRange>,
        audioTrackData: TrackData?
    ) {
        scope.launch {
            SessionJsonSerializer.serializeMusicEffects(sessionParamsProvider.sessionParamsFile) {
                val resultAudioList = calculateResultAudioList(
                    recordRanges = recordRanges,
                    audioTrackData = audioTrackData
                )
                val musicEffects = buildMusicEffects(resultAudioList)
                SessionJsonSerializerHelper.prepareMusicEffectsForSerialization(musicEffects)
            }
        }
    }

    /**
     * Walks the ranges in timeline order. Consecutive ranges that play the track merge into one
     * piece, and ranges without it leave gaps. Example with ranges of 1000 (audio), 2000 (none)
     * and 1500 (audio): the first piece is 0..1000 with offset 0, the timeline reaches 3000, and
     * the third range starts 3000..4500 with offset 1000. The output is startOffsetMs 0 for 1000
     * ms and startOffsetMs 3000 for 1500 ms.
     */
    internal fun calculateResultAudioList(
        recordRanges: List<VideoRecordRange>,
        audioTrackData: TrackData?
    ): List<TrackEffectInfo> {
        if (audioTrackData == null) {
            return emptyList()
        }
        var startTimelineOffset = 0L
        val audioList: MutableList<AudioEffectInfo> = mutableListOf()
        for (recordRange in recordRanges) {
            if (recordRange.shouldPlayAudioTrack()) { // Apply original audio
                val lastAudioEffectInfo: AudioEffectInfo? = audioList.lastOrNull()
                // The previous piece ends exactly at the current timeline position only when no
                // skipped range lies in between. With an empty list the left side is null, so the
                // comparison fails and the else branch runs.
                if (lastAudioEffectInfo?.playbackRange?.last == startTimelineOffset) {
                    audioList[audioList.lastIndex] = AudioEffectInfo(
                        playbackRange = LongRange(
                            lastAudioEffectInfo.playbackRange.first,
                            lastAudioEffectInfo.playbackRange.last + recordRange.providePlaybackDurationMs()
                        ),
                        playbackOffset = lastAudioEffectInfo.playbackOffset
                    )
                } else {
                    val playbackStartOffset = lastAudioEffectInfo?.playbackOffset ?: 0L
                    val playbackRange =
                        startTimelineOffset..startTimelineOffset + recordRange.providePlaybackDurationMs()
                    val previousRangeLength =
                        lastAudioEffectInfo?.let { it.playbackRange.last - it.playbackRange.first }
                            ?: 0L
                    // The previous offset plus the previous length gives the total audio consumed
                    // by all earlier pieces, because each offset already includes the pieces
                    // before it.
                    val playbackOffset = playbackStartOffset + previousRangeLength
                    audioList.add(
                        AudioEffectInfo(
                            playbackRange,
                            playbackOffset
                        )
                    )
                }
            }
            // Advances for every range, including those that don't play the track, which is what
            // creates the gaps.
            startTimelineOffset += recordRange.providePlaybackDurationMs()
        }

        return audioList.map {
            // Each piece gets a new id, so pieces cut from the same track stay distinct entries.
            val trackIdOnCurrentInterval = UUID.randomUUID()
            val trackDataOnCurrentInterval = audioTrackData.copy(id = trackIdOnCurrentInterval)
            val audioTrackDurationMs = it.playbackRange.last - it.playbackRange.first

            TrackEffectInfo(
                trackData = trackDataOnCurrentInterval,
                startOffsetMs = it.playbackRange.first,
                startOffsetMsOnSource = audioTrackData.fromMs,
                durationMs = audioTrackDurationMs
            )
        }
    }

    /**
     * A range with a null type is treated as not playing the track.
     */
    private fun VideoRecordRange.shouldPlayAudioTrack() =
        type?.isTrackApplicable() ?: false


    /**
     * Returns the stored entry point, or persists DEFAULT and returns it when none is stored. The
     * return inside let exits getEntryPoint directly, so run executes only when deserialization
     * gives null.
     */
    private fun getEntryPoint(): EntryPoint {
        return SessionJsonSerializer.deserializeEntryPoint(sessionParamsProvider.sessionParamsFile)
            ?.let {
                return EntryPoint.fromString(it)
            } ?: run {
            // No stored entry point yet: store the default one
            SessionJsonSerializer.serializeEntryPoint(
                sessionParamsProvider.sessionParamsFile,
                EntryPoint.DEFAULT.toString()
            )
            editorSessionProvider.restoreSession()

            EntryPoint.DEFAULT
        }
    }

    /**
     * Returns null when no usable ranges remain, so toFragments pushes no editor screen.
     */
    private fun restoreEditorSession(
        ranges: List<VideoRecordRange>,
        isDrafts: Boolean
    ): SdkBaseFragment? {
        return if (ranges.isEmpty()) {
            null
        } else {
            editorSessionProvider.restoreSession()
            // If current session is drafts, we have to restore effects from parent.
            if (isDrafts) {
                // The parent is made current only while its effects are read, then the original
                // draft is put back.
                val currentDraft = draftManager.current.value
                // Without a parent draft, no parent effects are loaded and the current draft is
                // left untouched.
                val parent = currentDraft.parent
                if (parent != null) {
                    // The order matters: updateParentEffects reads while the parent is current,
                    // and the next call puts the original draft back.
                    draftManager.setCurrentDraft(parent)
                    editorSessionProvider.updateParentEffects(sessionParamsProvider.sessionParamsFile)
                    draftManager.setCurrentDraft(currentDraft)
                }
            }
            val videoRangeList = VideoRangeList(data = ranges)
            EditorFragment.newInstance(
                EditorArgs(
                    videoRanges = videoRangeList,
                    hasPipVideo = videoRangeList.containsPipVideo()
                )
            )
        }
    }

    private fun restoreTrimmerSession(
        ranges: List<VideoRecordRange>,
        musicTrack: TrackData?,
        isNotEmptyFragments: Boolean,
        isDrafts: Boolean
    ): SdkBaseFragment? {
        // In drafts mode a trimmer is skipped once any fragment has already been restored from a
        // session popped earlier.
        return if (ranges.isEmpty() || (isNotEmptyFragments && isDrafts)) {
            null
        } else {
            videoTrimmerSessionProvider.restoreSession()

            VideoTrimmerFragment.newInstance(
                sessionWasRestored = true,
                videos = VideoRangeList(data = ranges),
                trackData = musicTrack
            )
        }
    }

    /**
     * Returns null when no camera fragment has to be restored.
     */
    private fun restoreCameraSession(
        entryPoint: EntryPoint,
        emptyVideoRecords: Boolean,
        isEmptyFragments: Boolean,
        musicTrack: TrackData?
    ): SdkBaseFragment? {
        // Returns null in drafts mode. It also returns null when there are no video records and
        // either nothing is restored yet or the entry point isn't CAMERA. For example, with
        // CAMERA, no records and an empty result, the result is null; with CAMERA, no records and
        // one restored fragment, a camera screen is still restored.
        return if (
            entryPoint.isDrafts()
            || (emptyVideoRecords
                    && (isEmptyFragments || entryPoint != EntryPoint.CAMERA))
        ) {
            null
        } else {
            cameraSessionProvider.restoreSession()
            CameraFragment.newInstance(
                musicTrack,
                null,
                CameraSessionType.RESTORED_SESSION
            )
        }
    }

    /**
     * Performs the same write-then-restore pair as saveEntryPoint, but leaves currentEntryPoint
     * unchanged.
     */
    private fun serializeEntryPoint(entryPoint: EntryPoint) {
        SessionJsonSerializer.serializeEntryPoint(
            sessionParamsProvider.sessionParamsFile,
            entryPoint.toString()
        )
        editorSessionProvider.restoreSession()
    }

    /**
     * Reads the in-memory value, not the file, so it reflects saveEntryPoint before that method's
     * write finishes.
     */
    fun isDraftsMode() = currentEntryPoint.isDrafts()

    /**
     * Pops until the given stack is empty, draining it. Because popped items are pushed again, the
     * order reverses: the session pushed first ends on top of the result.
     */
    private fun toFragments(
        sessions: Stack<Session>,
        entryPoint: EntryPoint
    ): Stack<SdkBaseFragment> {
        val result: Stack<SdkBaseFragment> = Stack()
        while (!sessions.isEmpty()) {
            val session = sessions.pop()
            pushNotNull(
                result,
                when (session.type) {
                    SessionType.EDITOR -> {
                        restoreEditorSession(
                            ranges = getResultRanges(session),
                            isDrafts = entryPoint.isDrafts()
                        )
                    }
                    SessionType.TRIMMER -> {
                        restoreTrimmerSession(
                            ranges = getResultRanges(session),
                            musicTrack = session.musicTrack,
                            isNotEmptyFragments = result.isNotEmpty(),
                            isDrafts = entryPoint.isDrafts()
                        )
                    }
                    SessionType.CAMERA -> {
                        restoreCameraSession(
                            entryPoint = entryPoint,
                            emptyVideoRecords = session.videoRecords.isEmpty(),
                            isEmptyFragments = result.isEmpty(),
                            musicTrack = session.musicTrack
                        )
                    }
                    else -> null
                }
            )
        }
        return result
    }

    /**
     * Lays the effects end to end: each trackOffset is the sum of effectDurationMs of the effects
     * built before it. If those durations match the inputs, pieces of 1000 and 1500 ms get
     * trackOffsets 0 and 1000.
     */
    internal fun buildMusicEffects(trackEffects: List<TrackEffectInfo>): List<MusicEffect> {
        val musicEffects = mutableListOf<MusicEffect>()
        var startTimelineOffset = 0L
        for (element in trackEffects) {
            val musicEffect = editorSessionHelper.buildEditorMusicEffect(
                trackData = element.trackData,
                startOffsetMs = element.startOffsetMs,
                startOffsetMsOnSource = element.startOffsetMsOnSource,
                durationMs = element.durationMs,
                trackOffset = startTimelineOffset
            )
            startTimelineOffset += musicEffect.effectDurationMs
            musicEffects.add(musicEffect)
        }
        return musicEffects
    }

    /**
     * Drops records that isAvailable rejects or that toVideoRecordRange can't convert, so the list
     * can be empty even when the session had records.
     */
    private fun getResultRanges(session: Session): MutableList<VideoRecordRange> = mutableListOf<VideoRecordRange>().apply {
        session.videoRecords.forEach {
            if (it.isAvailable(context)) {
                it.toVideoRecordRange()?.let { recordRange ->
                    add(recordRange)
                }
            }
        }
    }

    /**
     * Lets each restore helper return null to skip a screen without a separate check in
     * toFragments.
     */
    private fun pushNotNull(stack: Stack<SdkBaseFragment>, fragment: SdkBaseFragment?) {
        if (fragment != null) {
            stack.push(fragment)
        }
    }
}
