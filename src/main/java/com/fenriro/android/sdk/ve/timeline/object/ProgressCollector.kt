package com.fenriro.android.sdk.ve.timeline.`object`

import android.util.Log
import com.fenriro.android.sdk.ve.timeline.captions.data.CaptionsBottomSheetState
import kotlinx.coroutines.flow.FlowCollector

@Suppress("EXPERIMENTAL_API_USAGE")
internal class ProgressCollector(
    private val viewModel: ObjectEffectEditorViewModel
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        Log.d("EffectEditorViewModel", "New state received progress = $value")
        // Progress updates are dropped while the sheet shows ChangeLanguage, so a late progress
        // value never replaces the language picker.
        if (viewModel._captionsBottomSheetState.value != CaptionsBottomSheetState.ChangeLanguage) {
            viewModel._captionsBottomSheetState.postValue(
                CaptionsBottomSheetState.Progress(
                    value
                )
            )
        }
    }
}
