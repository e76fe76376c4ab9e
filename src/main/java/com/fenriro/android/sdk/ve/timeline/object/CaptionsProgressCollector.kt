package com.fenriro.android.sdk.ve.timeline.`object`

private class CaptionsProgressCollector(private val model: ObjectEffectEditorViewModel) {

    suspend fun collectProgress() {
        // Suspends for as long as the progress flow keeps emitting.
        model.captionsProcess.animatedProgressFlow.collect(ProgressCollector(model))
    }
}
