/*
 * Drives the auto-cut screen. On creation it runs a timed loading sequence that moves progress
 * from 0 to 50 and ends by publishing fixed theme names. It also owns a preview player. The screen
 * should call initVideos before prepare, because prepare hands the player the ranges held at that
 * moment. togglePlay and clearSurfaceHolder act only on a player obtained in prepare, and
 * releaseResources returns that player to the provider.
 */
package com.fenriro.sdk.veui.ui.autocut

import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider
import com.fenriro.sdk.veui.ui.PlayState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class AutoCutViewModel(
    private val videoPlayerProvider: VideoPlayerProvider,
    private val sessionProvider: VideoTrimmerSessionProvider,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val mediaSizeResolver: MediaSizeResolver,
) : ViewModel() {

    /**
     * Set by prepare and cleared by releaseResources; while it is null, player calls are skipped.
     */
    private var videoPlayer: VideoPlayer? = null
    private val _progressState = MutableStateFlow(0)
    private val _screenState = MutableStateFlow<AutoCutState>(AutoCutState.LOADING)
    private val _playState = MutableStateFlow(PlayState.PAUSED)

    private var _videos = MutableStateFlow(emptyList<VideoRecordRange>())

    val progressState: StateFlow<Int>
        get() = _progressState

    val screenState: StateFlow<AutoCutState>
        get() = _screenState

    val playState: StateFlow<PlayState>
        get() = _playState

    val videos: StateFlow<List<VideoRecordRange>>
        get() = _videos

    init {
        Log.d(TAG, "start processing")
        startProcessing()
    }

    fun initVideos(video: List<VideoRecordRange>) {
        _videos.value = video
    }

    fun restart() {
        Log.d(TAG, "restart processing")
        startProcessing()
    }

    /**
     * The player is stored even when it is not prepared, so a later release still returns it, but
     * surface, ranges, music and volume are set only when it is prepared.
     */
    fun prepare(surfaceHolder: SurfaceHolder) {
        with(videoPlayerProvider.getInstance(getRenderSize()))
        {
            videoPlayer = this
            if (isPrepared) {
                setSurfaceHolder(surfaceHolder)
                setVideoRanges(_videos.value)
                setMusicEffects(listOf())
                setVolume(1f)
                Log.d(TAG, "videoPlayer is prepared")
            } else {
                Log.e(TAG, "videoPlayer is not prepared")
            }
        }
    }

    /**
     * The play state flips even when no player is held, so the UI state can differ from what the
     * player is doing.
     */
    fun togglePlay() {
        if (_playState.value == PlayState.PAUSED) {
            videoPlayer?.play(true)
            _playState.value = PlayState.PLAYING
        } else {
            videoPlayer?.pause()
            _playState.value = PlayState.PAUSED
        }
    }

    fun clearSurfaceHolder(holder: SurfaceHolder) {
        videoPlayer?.clearSurfaceHolder(holder)
    }

    fun releaseResources() {
        videoPlayer?.let { videoPlayerProvider.releaseInstance(it) }
        videoPlayer = null
    }

    private fun startProcessing() {
        viewModelScope.launch {
            requestAutoCutThemes()
        }
    }

    /**
     * Resets to LOADING with progress 0, waits one second, reports 50, waits another second, then
     * presents the themes; progress never reaches 100 here.
     */
    private suspend fun requestAutoCutThemes() {
        Log.d(TAG, "request autoCut data")
        _screenState.value = AutoCutState.LOADING
        _progressState.value = 0
        delay(1000)
        _progressState.value = 50
        delay(1000)
        val themes = getAutoCutThemes()
        Log.d(TAG, "autoCut data received successfully")
        _screenState.value = AutoCutState.PRESENTING(themes)
    }

    /**
     * Fits the provider's optimal editor size to the current session's aspect ratio, so preview
     * frames match the chosen aspect.
     */
    private fun getRenderSize(): Size {
        val optimalVideoSize = mediaResolutionProvider.provideOptimalEditorVideoSize()
        val aspectRatio = (sessionProvider.currentSession.aspect.value).aspectRatio
        return mediaSizeResolver.resolveSize(optimalVideoSize, aspectRatio)
    }

    companion object {
        private const val TAG = "AutoCut"
    }
}
