/*
 * Lists the editor's confirmation alerts, each entry bundling the five resources an AlertType
 * needs: message, description, icon, and the positive and negative button texts.
 */
package com.fenriro.sdk.veui.domain

import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import com.fenriro.sdk.core.domain.AlertType
import com.fenriro.sdk.veui.R

/**
 * Arguments are positional, so each entry must give them in this order, and swapping two string
 * ids still compiles because all five are Int. iconResId is a theme attribute, not a drawable id,
 * so it has to be resolved against the current theme before use.
 */
enum class EditorAlertType(
    @StringRes
    override val messageResId: Int,
    @StringRes
    override val descriptionResId: Int,
    @AttrRes
    override val iconResId: Int,
    @StringRes
    override val positiveTextResId: Int,
    @StringRes
    override val negativeTextResId: Int
) : AlertType {
    /**
     * Entry order sets the ordinal values and the order of values(), so reordering entries changes
     * both.
     */
    RESET_ALL(
        R.string.editor_alert_reset_all,
        R.string.editor_alert_reset_all_desc,
        R.attr.alert_editor_reset_all,
        R.string.editor_alert_reset_all_positive,
        R.string.editor_alert_reset_all_negative
    ),
    RESET_EFFECTS(
        R.string.editor_alert_reset_effects,
        R.string.editor_alert_reset_effects_desc,
        R.attr.alert_editor_reset_effects,
        R.string.editor_alert_reset_effects_positive,
        R.string.editor_alert_reset_effects_negative
    ),
    RESET_SINGLE_VIDEO(
        R.string.editor_alert_reset_all_single_video,
        R.string.editor_alert_reset_all_single_video_desc,
        R.attr.alert_editor_reset_single_video,
        R.string.editor_alert_reset_all_single_video_positive,
        R.string.editor_alert_reset_all_single_video_negative
    ),
    ADJUST_CLIPS(
        R.string.editor_alert_adjust_clips,
        R.string.editor_alert_adjust_clips_desc,
        R.attr.alert_editor_adjust_clips,
        R.string.editor_alert_adjust_clips_positive,
        R.string.editor_alert_adjust_clips_negative
    ),
    IMPORT_FAILED(
        R.string.editor_alert_import_failed,
        R.string.editor_alert_import_failed_desc,
        R.attr.alert_editor_import_failed,
        R.string.editor_alert_import_failed_positive,
        R.string.editor_alert_import_failed_negative,
    ),
    EXPORT_INTERRUPTED(
        R.string.editor_alert_export_interrupted,
        R.string.editor_alert_export_interrupted_desc,
        R.attr.alert_editor_export_interrupted,
        R.string.editor_alert_export_interrupted_positive,
        R.string.editor_alert_export_interrupted_negative,
    ),
}
