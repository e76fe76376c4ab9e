package com.fenriro.sdk.veui.ui.editor

import android.content.Context
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.domain.AlertType
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class EditorViewModel(
    private val context: Context
) : EditorBaseViewModel(),
    VideoThumbsMessageConsumer {

    companion object {

        private const val TAG = "EditorViewModel"
    }

    /**
     * Stays null until a player is attached, and calls made through it before then do nothing.
     */
    internal var videoPlayer: VideoPlayer? = null

    private var draftWaitSavingJob: Job? = null

    private val _waitingState = MutableStateFlow<WaitingState>(WaitingState.Idle)

    fun setLutIntensity(intensity: Float) {
        videoPlayer?.setLutIntensity(intensity)
    }

    fun resetWaitingState() {
        _waitingState.value = WaitingState.Idle
    }

    private fun prepareInitialCaptions(
        listOfVideoRecords: List<VideoRecordRange>
    ) {
        // When captions are unsupported, no coroutine is launched.
        if (supportsCaptionFeature) {
            viewModelScope.launch {
                initialCaptionsCoroutine(listOfVideoRecords)
            }
        }
    }

    internal fun clearPreviousCaptionsAudioAsync(): Deferred<Unit> {
        // Runs on the IO dispatcher and returns the Deferred, so a caller can await the clearing
        // before going on. It is cancelled with viewModelScope.
        return viewModelScope.async(CoroutineDispatcherProvider.IO) { clearCaptionsAudio() }
    }

    private fun destroyCaptions() {
        if (supportsCaptionFeature) {
            Log.d(TAG, "Destroy captions")
            viewModelScope.launch {
                destroyCaptionsCoroutine()
            }
        }
    }

    private fun launchDraftSavingNotifyJob() {
        // Cancelling the earlier job first means at most one notify coroutine runs, and each new
        // call starts it over.
        draftWaitSavingJob?.cancel()
        draftWaitSavingJob = viewModelScope.launch {
            draftSavingNotifyCoroutine()
        }
    }

    // Orders timed effects by three keys in turn
    private fun List<SerializableTimedEffectParams>.sorted(): List<SerializableTimedEffectParams> {
        // Effects that start together are ordered by end, then by type. sortedWith is stable, so
        // exact ties keep their input order.
        return this.sortedWith(
            compareBy(
                { it.startOnTimelineMs },
                { it.endOnTimelineMs },
                { it.type }
            )
        )
    }

    fun downloadEffect(effect: Effect) {
        viewModelScope.launch {
            downloadEffectCoroutine(effect)
        }
    }

    fun loadTextFonts() {
        viewModelScope.launch {
            loadTextFontsCoroutine()
        }
    }

    object NotEnoughSpaceEvent

    data class AppliedEffectsState(
        val containsColor: Boolean,
        val containsTime: Boolean,
        val containsVisual: Boolean,
        val containsMask: Boolean,
        val containsMusic: Boolean,
        val containsText: Boolean,
        val containsSticker: Boolean,
        val containsInteraction: Boolean,
        val containsBlur: Boolean,
        val containsCaptions: Boolean = false
    )

    sealed class EditorNextAction {

        data class ShowDialog(
            val alertType: AlertType,
            val positiveBlock: () -> Unit = {},
            val negativeBlock: () -> Unit = {}
        ) : EditorNextAction()

        data class DoActionNext(
            val onActionNext: () -> Unit
        ) : EditorNextAction()

    }

    sealed class WaitingState {
        object Idle : WaitingState()

        object DraftSaving : WaitingState()
        object DraftSaved : WaitingState()

        object DraftClosed : WaitingState()

        object EffectsLoading : WaitingState()
        object EffectsLoaded : WaitingState()

        object EffectActivation : WaitingState()
        object EffectActivated : WaitingState()
    }
}
