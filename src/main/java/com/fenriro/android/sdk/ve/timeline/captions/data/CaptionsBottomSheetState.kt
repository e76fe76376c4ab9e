/*
 * Lists the states of the captions bottom sheet. Only Progress carries data, an integer progress
 * value.
 */
package com.fenriro.android.sdk.ve.timeline.captions.data

sealed class CaptionsBottomSheetState {
    object Default : CaptionsBottomSheetState()
    object ChangeLanguage : CaptionsBottomSheetState()
    object ChangeStyle : CaptionsBottomSheetState()
    object NoSpeechRecognized : CaptionsBottomSheetState()
    data class Progress(
        val progress: Int
    ) : CaptionsBottomSheetState()
}
