/*
 * Base view model for timeline editors of timed effects. It binds a VideoPlayer from the provider
 * to a surface, mirrors player callbacks into LiveData for position, play state, viewport and
 * errors, and pushes repository effect changes into the player. Seeks pass through a shared flow
 * collected in the view model scope, which drops requests less than one frame from the last seek
 * before moving the player and echoing the position. Effect list edits pass through
 * setEffectListInternal, which lets subclasses rebalance timelines and reindex effects, then
 * refreshes add-action availability and re-emits the position. Thumbnails are requested from a
 * cached collector handler and come back through the VideoThumbsMessageConsumer methods; prepare
 * must precede playback calls, and release hands the player back.
 */
package com.fenriro.android.sdk.ve.timeline

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelUuid
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder

import androidx.annotation.CallSuper
import androidx.annotation.CheckResult
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import com.fenriro.android.sdk.ve.timeline.domain.EffectError
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.core.gl.GlViewport
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.PlayerState
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.ve.thumbs.ThumbCollectorHandler
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.ve.thumbs.ThumbRequestParams
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageHandler
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.ThumbAspect
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView

import java.util.SortedSet

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs
import kotlin.math.min
import kotlin.ranges.LongRange

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

private const val TAG = "TimelineBaseViewModel"

/**
 * Subclasses supply the timeline count, the add-effect rule, selection, index assignment and the
 * file deletion policy; T being a TimedEffect gives the shared helpers uuid, timelineIndex, start
 * and duration.
 */
abstract class TimelineBaseViewModel<T : TimedEffect>(
    private val context: Context,
    private val videoPlayerProvider: VideoPlayerProvider,
    protected val maskRenderFactory: IMaskRendererFactory,
    val effectsRepository: EffectsRepository,
    protected val sessionHelper: EditorSessionHelper,
    private val mediaSizeResolver: MediaSizeResolver,
    private val vibrationManager: VibrationManager,
    val timelineDurationFormatter: DurationFormatter,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val playerScaleType: PlayerScaleType,
    private val aspectRatioProvider: AspectRatioProvider,
    private val thumbAspectProvider: ThumbAspectProvider,
    private val thumbCollectorsCache: ThumbCollectorsCache
) : EditorBaseViewModel(),
    VideoThumbsMessageConsumer {

    /**
     * Null until prepare sets it and again after release; every player call uses a safe call, so
     * calls made in between do nothing.
     */
    protected var videoPlayer: VideoPlayer? = null

    /**
     * Fed by player callbacks and by the seek collector, and observed forever by
     * internalPositionObserver, so each new value triggers clamping and an availability refresh.
     */
    val playerPositionMsData = MutableLiveData<Int>()

    /**
     * Each read of this getter builds a new distinctUntilChanged LiveData, so observers should
     * read it once and keep the reference.
     */
    val thumbsMetaData: LiveData<ThumbCollectorThread.ResultVideoThumbsMeta>
        get() = _thumbsMetaData.distinctUntilChanged()
    private val _thumbsMetaData = MutableLiveData<ThumbCollectorThread.ResultVideoThumbsMeta>()

    val screenViewportData: LiveData<GlViewport> get() = _screenViewportData
    private val _screenViewportData = MutableLiveData<GlViewport>()

    private var thumbsCollectorHandler: ThumbCollectorHandler? = null
    private val thumbsMessageHandler = VideoThumbsMessageHandler(this)

    /**
     * With replay 1 and DROP_OLDEST, tryEmit cannot fail and a late collector receives only the
     * latest thumbnail map.
     */
    private val _indexedThumbBitmapFlow = MutableSharedFlow<Map<ParcelUuid, List<Bitmap?>>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val indexedThumbBitmapFlow: SharedFlow<Map<ParcelUuid, List<Bitmap?>>> =
        _indexedThumbBitmapFlow.asSharedFlow()

    private val _playState = MutableLiveData<Boolean>(false)
    val playState: LiveData<Boolean> get() = _playState

    protected val mutableEffectListData = MutableLiveData<List<T>>(emptyList())
    val effectListData: LiveData<List<T>> get() = mutableEffectListData

    private val _selectedEffect = MutableLiveData<T?>(null)
    val selectedEffect: LiveData<T?> get() = _selectedEffect

    val baseEffectError = MutableLiveData<Event<EffectError>>()
    val effectError: LiveData<Event<EffectError>> get() = baseEffectError

    /**
     * The getter converts the StateFlow to a new LiveData on each access; the flow itself keeps
     * only the latest value.
     */
    private val _addEffectActionAvailable = MutableStateFlow(true)
    val addEffectActionAvailable: LiveData<Boolean>
        get() = _addEffectActionAvailable.asLiveData().distinctUntilChanged()

    private val _playbackError = MutableLiveData<Event<PlaybackError>>()
    val playbackError: LiveData<Event<PlaybackError>> = _playbackError

    /**
     * Set from thumbnail metadata, converted to milliseconds; internalPositionObserver clamps
     * positions to it.
     */
    var totalDurationMs = 0L

    /**
     * Sum of the played range lengths reported by the player; Volatile so a write from the
     * callback is seen by readers on other threads.
     */
    @Volatile
    private var totalVideoDurationMs = 0L

    /**
     * -1 means no seek yet; stop resets it. Example: a request for 40 differs by 41 and passes the
     * frame check, while a request for 20 differs by 21 and is skipped.
     */
    internal var previousSeekPosition = -1

    /**
     * extraBufferCapacity 1 with DROP_OLDEST keeps emit from suspending; while the collector is
     * busy only the newest pending position survives, so fast scrubbing collapses to the latest
     * target.
     */
    internal val sendSeekPositionChannel = MutableSharedFlow<Int>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Passed to player.enableObjectEffects during prepare.
     */
    protected open fun canDrawObjectEffects(): Boolean = false

    /**
     * Returning a count of 0 makes setEffectListInternal keep the list unchanged.
     */
    protected open fun updateTimelineCount(
        effects: List<T>,
        withNewTimeline: Boolean
    ): ExcessLines {
        return ExcessLines(0, 0)
    }

    /**
     * Called only when updateTimelineCount reports excess lines, with the top excess as the
     * offset.
     */
    protected abstract fun updateEffectsIndexes(
        topOffset: Int,
        effects: List<T>
    ): List<T>

    /**
     * Returns prohibition code if new timed effect can not be added.
     * Returns null otherwise.
     */
    @CheckResult
    abstract fun getPossibleAddEffectError(): EffectError?

    /**
     * Number of timelines available for effects.
     */
    abstract val timelineCount: Int

    /**
     * Selects the given effect for editing.
     */
    abstract fun selectEffect(effect: T)

    /**
     * Checked by deleteEffect and deleteEffects before session files named after the effect uuid
     * are cleared.
     */
    abstract fun shouldDeleteEffectFile(effect: T): Boolean

    protected abstract val thumbCollectorName: String

    /**
     * Held in a field so the same lambda instance is passed to addEffectsCallback in prepare and
     * removeEffectsCallback in release; a new lambda would not be equal to the registered one.
     */
    private val onEffectsChangedCallback: (Effects) -> Unit = { effects ->
        videoPlayer?.setEffects(effects.toList())
    }

    /**
     * Every update here uses postValue, which may be called from any thread.
     */
    private val videoPlayerCallback = object : VideoPlayer.Callback {

        override fun onVideoPositionChanged(positionMs: Int) {
            playerPositionMsData.postValue(positionMs)
        }

        override fun onPlayStateChanged(state: PlayerState) {
            // Only FINISHED clears the play state; every state change refreshes add-action
            // availability.
            if (state == PlayerState.FINISHED) {
                setPlayState(false)
            }

            updateAddActionAvailability()
        }

        override fun onVideoPlaybackError(error: PlaybackError) {
            Log.e(TAG, "Playback error: $error")
            _playbackError.postValue(Event(error))
        }

        override fun onViewportChanged(viewport: GlViewport) {
            _screenViewportData.postValue(viewport)
        }

        override fun onRangeDurationsMsUpdated(durationsMs: List<LongRange>) {
            // Example: ranges 0..5000 and 2000..4000 give 5000 + 2000 = 7000 ms.
            totalVideoDurationMs = durationsMs.sumOf { it.last - it.first }
        }
    }

    private val internalPositionObserver: Observer<Int?> = Observer {
        // Keeps the position within the total duration and refreshes the add action availability.
        val positionMs = it?.toLong() ?: 0L

        // Example: totalVideoDurationMs 7000, totalDurationMs 6990 and a reported 7010 set the
        // value to 6990; that set calls this observer again, and because the position now equals
        // totalDurationMs the branch is not taken, so it does not repeat.
        if (positionMs >= totalVideoDurationMs && positionMs != totalDurationMs) {
            // Clamp the reported position to the total duration
            playerPositionMsData.value = totalDurationMs.toInt()
        }

        updateAddActionAvailability()
    }

    init {
        // onStateChanged runs for every emitted position, including positions the frame check then
        // skips.
        viewModelScope.launch(EmptyCoroutineContext) {
            sendSeekPositionChannel
                .collect { positionMs ->
                    onStateChanged()
                    // Example: after a seek to 1000, a request for 1020 is skipped (20 < 33) and
                    // 1040 is applied.
                    if (abs(positionMs - previousSeekPosition) >= MS_PER_FRAME) {
                        videoPlayer?.seekTo(positionMs)
                        previousSeekPosition = positionMs
                        playerPositionMsData.postValue(positionMs)
                    }
                }
        }

        // observeForever has no lifecycle owner, so onCleared removes this observer explicitly.
        playerPositionMsData.observeForever(
            internalPositionObserver
        )
    }

    @CallSuper
    override fun handleVideoThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        totalDurationMs = CoreTimeUtils.micro2milli(meta.totalDurationMicroSec)
        // LiveData.setValue must run on the main thread, so this handler has to be called there.
        _thumbsMetaData.value = meta
        onStateChanged()
    }

    override fun handleThumbnails(data: Map<ParcelUuid, List<Bitmap?>>) {
        _indexedThumbBitmapFlow.tryEmit(data)
    }

    open fun prepare(
        surfaceHolder: SurfaceHolder,
        videoRanges: List<VideoRecordRange>
    ) {
        // The player is sized from getPreferredVideoSize; if it reports not prepared nothing is
        // wired up and an Init playback error is set instead.
        val player = videoPlayerProvider.getInstance(getPreferredVideoSize())
        videoPlayer = player
        if (player.isPrepared) {
            player.enableObjectEffects(canDrawObjectEffects())
            player.setScaleType(playerScaleType)
            player.setCallback(videoPlayerCallback)
            player.setSurfaceHolder(surfaceHolder)
            player.setVolume(effectsRepository.videoVolume)
            // Ranges start playing from position 0.
            player.setVideoRanges(videoRanges, 0)
            player.setEffects(effectsRepository.effects.toList())
            // Later repository effect changes reach the player through this callback until release
            // removes it.
            effectsRepository.addEffectsCallback(onEffectsChangedCallback)
            setMusicEffects(effectsRepository.musicEffects.toList())
        } else {
            _playbackError.value = Event(PlaybackError.Init)
        }
    }

    @CallSuper
    open fun stop() {
        setPlayState(false)
        // After the reset the next seek is checked against -1 instead of the last position.
        previousSeekPosition = -1
    }

    /**
     * Seeks and plays directly; setPlayState(true) then returns early if the state was already
     * true, otherwise it also clears selection and calls play again.
     */
    fun restartPlayback() {
        videoPlayer?.seekTo(0)
        videoPlayer?.play(false)
        setPlayState(true)
    }

    @CallSuper
    open fun setMusicEffects(musicEffects: List<MusicEffect>) {
        videoPlayer?.setMusicEffects(musicEffects)
    }

    @CallSuper
    override fun onCleared() {
        super.onCleared()

        stopVideoThumbsThread()
        playerPositionMsData.removeObserver(internalPositionObserver)
    }

    @CallSuper
    open fun release() {
        // The callback is removed first so repository changes during teardown are not pushed to
        // the player being released.
        effectsRepository.removeEffectsCallback(onEffectsChangedCallback)

        videoPlayer?.let {
            videoPlayerProvider.releaseInstance(it)
        }
        videoPlayer = null

        removeEffectSelection()
        stopVideoThumbsThread()

        mutableEffectListData.value = emptyList()
    }

    fun clearPlayerSurfaceHolder(surfaceHolder: SurfaceHolder) {
        videoPlayer?.clearSurfaceHolder(surfaceHolder)
    }

    fun changePlayState() {
        // Does nothing while playState has no value; it starts as false, so it normally toggles.
        playState.value?.let { isCurrentlyPlaying ->
            setPlayState(!isCurrentlyPlaying)
        }
    }

    /**
     * Besides returning the result, a blocking error is published once through effectError, while
     * updateAddActionAvailability only emits the boolean.
     */
    fun availableToAddEffect(): Boolean {
        val error = getPossibleAddEffectError()
        if (error != null) {
            baseEffectError.value = Event(error)
        }
        return error == null
    }

    fun requestThumbs(
        thumbParams: TimelineVideoContainerView.ThumbParams,
        videos: List<VideoRecordRange>
    ) {
        // numPerScreen is truncated: 8 images per screen at scale 1.5 give 12, and at scale 1.3
        // give 10.
        val thumbsConfig = ThumbRequestParams.ThumbsConfig(
            width = thumbParams.imageWidth,
            height = thumbParams.imageHeight,
            numPerScreen = ((thumbParams.numImagesPerScreen) * thumbParams.scale).toInt(),
            maxTotalDurationMs = TIMELINE_ONE_SCREEN_DURATION_MS
        )

        val videosConfig = videos.map {
            // The time range is inclusive of both playFromMs and playToMs.
            ThumbRequestParams.ThumbVideoRequestParams(
                uuid = it.mediaId,
                sourceUri = it.sourceUri,
                videoTimeRangeMs = it.playFromMs..it.playToMs,
                rotation = it.rotation
            )
        }

        val requestParams = ThumbRequestParams(
            config = thumbsConfig,
            videoRequestParams = videosConfig
        )

        // The handler is fetched from the cache on each request; parameters are sent before
        // collection starts.
        createThumbCollector()
        thumbsCollectorHandler?.sendRequestParams(requestParams)
        thumbsCollectorHandler?.sendCollectAll()
    }

    fun setVideoPosition(
        positionMs: Int,
        pauseVideo: Boolean,
        fromUser: Boolean
    ) {
        // Play state changes at once, while the seek happens later, when the collector takes the
        // position from the flow.
        setPlayState(!pauseVideo)

        viewModelScope.launch(Dispatchers.Default) {
            sendSeekPositionChannel.emit(positionMs)
        }
    }

    @CallSuper
    open fun onStateChanged() {
        updateAddActionAvailability()
    }

    fun setPlayState(playing: Boolean) {
        Log.d(TAG, "setPlayState current = ${_playState.value}, playing = $playing")
        // postValue applies later, so a value read right after this call still holds the previous
        // state.
        if (_playState.value == playing) {
            return
        }

        _playState.postValue(playing)

        if (playing) {
            removeEffectSelection()

            // Playing again from within 100 ms of the end restarts at 0. Example: total 7000 and
            // position 6950 differ by 50, so the player seeks to 0.
            if (shouldSeekToStart()) {
                videoPlayer?.seekTo(0)
            }

            videoPlayer?.play(false)
            return
        }

        videoPlayer?.pause()
    }

    private fun shouldSeekToStart(): Boolean {
        val currentPosition = playerPositionMsData.value ?: 0
        return abs(totalVideoDurationMs - currentPosition) <= 100
    }

    protected fun seekToPlayerPosition(positionMs: Int) {
        videoPlayer?.seekTo(positionMs)
    }

    protected fun setEffectListInternal(
        effects: List<T>,
        withNewTimeline: Boolean = false
    ) {
        // Example: ExcessLines(2, 1) has count 3, so updateEffectsIndexes gets offset 2;
        // ExcessLines(0, 0) leaves the list as given.
        val results = updateTimelineCount(effects, withNewTimeline)
        mutableEffectListData.value = if (results.count > 0) {
            updateEffectsIndexes(results.top, effects)
        } else {
            effects
        }

        onStateChanged()
        // Re-emitting the position lets position-driven observers react to the new list.
        notifyCurrentPosition()
    }

    val currentEffects: List<T>
        get() = effectListData.value ?: emptyList()

    /**
     * Acts as a toggle: a null effect or the already selected one clears the selection, any other
     * effect is selected.
     */
    fun changeEffectSelection(effect: T?) {
        setPlayState(false)

        if (effect != null && selectedEffect.value != effect) {
            selectEffect(effect)
        } else {
            removeEffectSelection()
        }
    }

    @CallSuper
    open fun updateEffect(effect: T): Boolean {
        val currentEffects = this.currentEffects
        val updatedEffects = mutableListOf<T>()
        var effectUpdated = false
        currentEffects.forEach { e ->
            val updatedEffect = if (e.uuid == effect.uuid) {
                effectUpdated = true
                effect
            } else {
                e
            }
            updatedEffects.add(updatedEffect)
        }

        setEffectListInternal(updatedEffects)

        val selectedEffect = this.selectedEffect.value
        if (selectedEffect?.uuid == effect.uuid) {
            selectEffect(effect)
        }

        notifyCurrentPosition()

        return effectUpdated
    }

    fun setSelectedEffect(effect: T) {
        setPlayState(false)
        // Sets the value directly, without calling the subclass selectEffect.
        _selectedEffect.value = effect
    }

    @CallSuper
    open fun deleteSelectedEffect() {
        val effect = selectedEffect.value
        if (effect != null) {
            deleteEffect(effect)
            removeEffectSelection()
        }
    }

    @CallSuper
    open fun removeEffectSelection() {
        // postValue clears the selection asynchronously, so selectedEffect.value may still show
        // the old effect right after this call.
        _selectedEffect.postValue(null)
    }

    /**
     * Files are cleared before the list update, and every entry with the effect's uuid is removed.
     */
    fun deleteEffect(effect: T) {
        val currentEffects = this.currentEffects
        if (shouldDeleteEffectFile(effect)) {
            deleteEffectFile(effect)
        }

        val updatedEffects = currentEffects.filterNot { it.uuid == effect.uuid }
        setEffectListInternal(updatedEffects)
    }

    fun deleteEffects(effects: List<T>) {
        val currentEffects = this.currentEffects.toMutableList()
        // A uuid set keeps the filter to one lookup per current effect.
        val effectUuids = effects.map { it.uuid }.toSet()

        effects.forEach { effect ->
            if (shouldDeleteEffectFile(effect)) {
                deleteEffectFile(effect)
            }
        }

        val updatedEffects = currentEffects.filterNot { effectUuids.contains(it.uuid) }
        setEffectListInternal(updatedEffects)
    }

    @CallSuper
    protected open fun deleteEffectFile(effect: TimedEffect) {
        val uuidStr = effect.uuid.toString()
        sessionHelper.clearFiles {
            it.nameWithoutExtension == uuidStr
        }
    }

    protected fun makeOneShotVibration(durationMs: Long) {
        with(vibrationManager) {
            vibrate(durationMs)
        }
    }

    /**
     * A line is taken when startPositionMs falls within [start - minDurationMs, start + duration]
     * of an effect on it. Example: start 5000, duration 2000 and minimum 1000 block 4000..7000.
     * Returns the indices 0 until timelineCount not taken, in ascending order.
     */
    protected fun getAvailableTimelineIndices(
        currentEffects: List<T>,
        startPositionMs: Long,
        minDurationMs: Long
    ): SortedSet<Int> {
        val filteredEffects = currentEffects.filter { effect ->
            val effectStartTime = effect.startOnTimelineMs - minDurationMs
            startPositionMs <= effect.effectDurationMs + effect.startOnTimelineMs && effectStartTime <= startPositionMs
        }
        var availableIndices = filteredEffects.map { it.timelineIndex }.toSet()
        availableIndices = (0 until timelineCount).toSet().subtract(availableIndices)

        return availableIndices.toSortedSet()
    }

    @CallSuper
    open fun calculateTimelineIndex(
        currentEffects: List<T>,
        startPositionMs: Long,
        minDurationMs: Long
    ): Int? {
        val pairs = getAvailableTimelineIndices(currentEffects, startPositionMs, minDurationMs)
            .map { timelineIndex ->
                val effect = currentEffects
                    .filter { it.timelineIndex == timelineIndex && it.startOnTimelineMs > startPositionMs }
                    .minByOrNull { it.startOnTimelineMs }

                timelineIndex to (effect?.startOnTimelineMs ?: Long.MAX_VALUE)
            }
        val maxPair = pairs.maxByOrNull { it.second }
        return maxPair?.first
    }

    /**
     * The selected effect is ignored so it does not limit itself. Example: start 3000 and the next
     * effect on the line at 4500 give 1500, capped at totalDurationMs; with no later effect the
     * cap itself is returned.
     */
    fun calculateEffectDurationMs(
        timelineIndex: Int,
        startPositionMs: Long,
        totalDurationMs: Long
    ): Long {
        val currentEffects = this.currentEffects
        val selectedEffectUuid = selectedEffect.value?.uuid
        return currentEffects
            .filter {
                it.uuid != selectedEffectUuid &&
                        it.timelineIndex == timelineIndex &&
                        it.startOnTimelineMs >= startPositionMs
            }
            .minByOrNull { it.startOnTimelineMs }
            ?.startOnTimelineMs
            ?.let { minStartOnTimelineMs ->
                min(minStartOnTimelineMs - startPositionMs, totalDurationMs)
            } ?: totalDurationMs
    }

    protected fun throwIfDebug(throwable: Throwable, text: String = "") {
        Log.e(TAG, text, throwable)
    }

    protected fun notifyCurrentPosition() {
        // Setting the same value still dispatches to observers because LiveData does not compare
        // values; it must run on the main thread.
        playerPositionMsData.value = playerPositionMsData.value
    }

    protected fun findEffectByUuid(uuid: ParcelUuid): T? {
        return currentEffects.find { it.uuid == uuid }
    }

    private fun stopVideoThumbsThread() {
        // The handler reference is kept; requestThumbs fetches a handler from the cache again.
        thumbsCollectorHandler?.stopCollection()
    }

    private fun updateAddActionAvailability() {
        // A StateFlow accepts tryEmit every time and drops values equal to the current one.
        _addEffectActionAvailable.tryEmit(getPossibleAddEffectError() == null)
    }

    private fun createThumbCollector() {
        thumbsCollectorHandler = thumbCollectorsCache.getCollectorHandler(
            name = thumbCollectorName,
            messageHandler = thumbsMessageHandler,
            resetAction = { _thumbsMetaData.value = null }
        )
    }

    data class ExcessLines(
        val top: Int,
        val bottom: Int
    ) {
        /**
         * Total excess lines; setEffectListInternal reindexes only when it is above 0.
         */
        val count = top + bottom
    }

    fun provideThumbAspect(): Float {
        // ByVideo follows the session or default aspect ratio; Fixed uses the ratio carried by the
        // provider result.
        return when (val thumbAspect = thumbAspectProvider.provide()) {
            is ThumbAspect.ByVideo -> {
                getSelectedAspectRatio().aspect
            }
            is ThumbAspect.Fixed -> {
                thumbAspect.aspectRatio.aspect
            }
        }.toFloat()
    }

    private fun getSelectedAspectRatio(): AspectRatio {
        // Session aspect settings take priority; the provider default is used when the session has
        // none.
        return sessionHelper.aspectSettings?.aspectRatio ?: aspectRatioProvider.provide()
    }

    /**
     * Returns the video size resolved for the selected aspect ratio.
     */
    fun getPreferredVideoSize(): Size {
        val size = mediaResolutionProvider.provideOptimalEditorVideoSize()
        return mediaSizeResolver.resolveSize(
            resolution = size,
            aspectRatio = getSelectedAspectRatio()
        )
    }

    companion object {
        /**
         * Minimum seek step in milliseconds for the seek collector.
         */
        const val MS_PER_FRAME = 33
        /**
         * Sent as maxTotalDurationMs in each thumbnail request.
         */
        const val TIMELINE_ONE_SCREEN_DURATION_MS = 10_000L
    }
}
