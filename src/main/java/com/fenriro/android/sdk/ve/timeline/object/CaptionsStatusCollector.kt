package com.fenriro.android.sdk.ve.timeline.`object`

import android.util.Log
import com.fenriro.android.sdk.ve.timeline.captions.data.CaptionsBottomSheetState
import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.veui.captions.CaptionsProcessStatus
import kotlinx.coroutines.flow.FlowCollector

@Suppress("EXPERIMENTAL_API_USAGE")
internal class CaptionsStatusCollector(
    private val viewModel: ObjectEffectEditorViewModel,
) : FlowCollector<CaptionsProcessStatus> {

    override suspend fun emit(value: CaptionsProcessStatus) {
        Log.d("CaptionsProcessor", "Received new status = $value")

        // Stored before the branch, so every status is recorded, including Canceled, InProgress
        // and unhandled ones.
        viewModel.lastCaptionProcessStatus = value

        when (value) {

            // Failure and NoSpeechRecognized lead to the same sheet state, again skipped while
            // ChangeLanguage is showing.
            CaptionsProcessStatus.Failure,
            CaptionsProcessStatus.NoSpeechRecognized -> {
                if (viewModel._captionsBottomSheetState.value != CaptionsBottomSheetState.ChangeLanguage) {
                    viewModel._captionsBottomSheetState.postValue(CaptionsBottomSheetState.NoSpeechRecognized)
                }
            }

            is CaptionsProcessStatus.InProgress -> {
                Log.d("EffectEditorViewModel", "Captions processing is in progress")
            }

            CaptionsProcessStatus.Canceled -> {
                Log.d("EffectEditorViewModel", "Caption processing canceled")
            }

            is CaptionsProcessStatus.Success -> {

                viewModel.enableCaptionPreviewScroller(true)

                // Every preview entry starts unchecked.
                viewModel._listOfCaptionsPreview.postValue(value.captions.map { CheckableData(it, false) })
                if (viewModel._captionsBottomSheetState.value != CaptionsBottomSheetState.ChangeLanguage) {
                    viewModel._captionsBottomSheetState.postValue(CaptionsBottomSheetState.Default)
                }

                // Runs after the preview list and sheet state are posted, whatever the sheet
                // currently shows.
                viewModel.addCaptionsEffects(value.captions)
            }

            else -> Log.w("EffectEditorViewModel", "Unhandled state - $value")
        }
    }
}
