package com.fenriro.android.sdk.ve.timeline.`object`

class PrepareCoroutine(
    private val viewModel: ObjectEffectEditorViewModel,
) {

    /**
     * Delegates entirely to restoreEffects on the caller's dispatcher.
     */
    suspend fun execute() {
        viewModel.restoreEffects()
    }
}
