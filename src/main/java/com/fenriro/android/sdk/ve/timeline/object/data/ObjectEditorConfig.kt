package com.fenriro.android.sdk.ve.timeline.`object`.data

/**
 * Setup and customize Object Timeline Editor UI.
 *
 * @param objectMaxVisibleTimelineCount Max. number of visible object timelines.
 * @param objectInitialTimelineCount Number of initially shown timelines.
 * @param objectEffectDefaultDuration Default object effect duration. Default is 3000ms.
 * @param objectEffectMinDurationMs Minimal duration of object effect.
 * @param showObjectEffectsTogether If set to true - sticker and text editor actions will be shown to create an object effect.
 * If set to false - screen displays certain object effect creation action according to its class.
 * @param objectEditorVibrateActionDurationMs Haptic feedback duration for object effects editor actions.
 */
data class ObjectEditorConfig(
    var objectMaxVisibleTimelineCount: Int = 4,
    var objectInitialTimelineCount: Int = 2,
    var objectEffectDefaultDuration: Long = 3000,
    var objectEffectMinDurationMs: Long = 100L,
    var showObjectEffectsTogether: Boolean = false,
    var objectEditorVibrateActionDurationMs: Long = 2L,
)
