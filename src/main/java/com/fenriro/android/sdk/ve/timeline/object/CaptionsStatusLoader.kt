package com.fenriro.android.sdk.ve.timeline.`object`

private class CaptionsStatusLoader(private val model: ObjectEffectEditorViewModel) {

    suspend fun loadStatus() {
        // Fonts are set before collect, which suspends until the flow ends.
        model.fonts = model.typefaceProvider.textOnVideoTypefaceResources
        model._textFontsData.value = model.fonts

        model.captionsProcess.statusFlow.collect(CaptionsStatusCollector(model))
    }
}
