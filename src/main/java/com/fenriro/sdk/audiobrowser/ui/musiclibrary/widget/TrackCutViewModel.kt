/*
 * Backs the track-cut screen. It loads wave amplitudes for a track and plays a chosen time range
 * in a loop. The player's position updates go out through trackCurrentPosition, and the amplitudes
 * go out through waveBlocks. startPlayback stores the range that resumePlayback and the timestamp
 * getters later reuse.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary.widget

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.core.data.AudioPlayer
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.MusicDataExtractor
import kotlinx.coroutines.launch

internal class TrackCutViewModel(
    private val audioPlayer: AudioPlayer,
    private val musicDataExtractor: MusicDataExtractor,
    val durationFormatter: DurationFormatter
) : ViewModel() {

    private val _trackCurrentPosition: MutableLiveData<Long> = MutableLiveData(0L)
    val trackCurrentPosition: LiveData<Long> get() = _trackCurrentPosition

    private val _waveBlocks = MutableLiveData<List<Float>>()
    val waveBlocks: LiveData<List<Float>> get() = _waveBlocks

    private var startPlaybackMs: Long = 0
    private var endPlaybackMs: Long = 0
    private var selectedTrack: DurationTrackData? = null

    init {
        // The player pushes each position into the LiveData for observers.
        audioPlayer.setPositionUpdateListener { _trackCurrentPosition.value = it }
    }

    /**
     * Resamples the track's raw data to blocksNumber values and keeps the first blocksNumber of
     * them. If extraction yields null, null is posted.
     */
    fun getSoundWave(track: DurationTrackData, blocksNumber: Int, audioDurationMs: Long) {
        viewModelScope.launch {
            val blocks = musicDataExtractor.extractRawData(track.uri, true)
                ?.getResampleData(blocksNumber.toFloat(), audioDurationMs, audioDurationMs, 0L)
                ?.subList(0, blocksNumber)
            _waveBlocks.postValue(blocks)
        }
    }

    /**
     * The end is start plus length. For example, 22500 and 15000 loop 22500 to 37500 ms.
     */
    fun startPlayback(track: DurationTrackData, fromMs: Long = 0L, rangeMs: Long) {
        selectedTrack = track
        audioPlayer.prepareTrack(track.uri)

        startPlaybackMs = fromMs
        endPlaybackMs = fromMs + rangeMs
        audioPlayer.playRangeInLoop(startPlaybackMs, endPlaybackMs)
    }

    /**
     * Before any startPlayback there is no stored track, so this does nothing.
     */
    fun resumePlayback() {
        selectedTrack?.let {
            audioPlayer.prepareTrack(it.uri)
            audioPlayer.playRangeInLoop(startPlaybackMs, endPlaybackMs)
        }
    }

    fun stopPlayback() {
        audioPlayer.pause()
        audioPlayer.reset()
    }

    fun getStartPlaybackTimestamp(): Long = startPlaybackMs
    fun getEndPlaybackTimestamp(): Long = endPlaybackMs

    /**
     * Releases the player when the ViewModel is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        audioPlayer.release()
    }

    companion object {
        private const val TAG = "TrackCutViewModel"
    }
}
