package com.fenriro.android.sdk.ve.timeline.blur.data

/**
 * The blur editor's actions, in the order the action bar shows them.
 */
class BlurEditorActionProvider {
    fun provide(): List<BlurEffectTimelineEditorAction> = listOf(
        BlurEffectTimelineEditorAction.AddCircle(),
        BlurEffectTimelineEditorAction.AddSquare(),
        BlurEffectTimelineEditorAction.Delete(),
    )
}
