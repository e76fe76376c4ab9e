/*
 * Binds each draft confirmation to its message, description, icon, positive and negative texts,
 * passed in that constructor order, so an alert can be shown from the constant alone through the
 * AlertType properties.
 */
package com.fenriro.sdk.core.domain

import com.fenriro.sdk.core.ui.R

/**
 * The confirmations around drafts: update or save the draft being edited, restore the last
 * unfinished one, remove one.
 */
enum class DraftAlertType(
    override val messageResId: Int,
    override val descriptionResId: Int,
    override val iconResId: Int,
    override val positiveTextResId: Int,
    override val negativeTextResId: Int
) : AlertType {
    /**
     * The third argument of each constant is an attribute id, not a drawable id; the other four
     * are string ids.
     */
    UPDATE(
        R.string.draft_alert_update,
        R.string.draft_alert_update_desc,
        R.attr.alert_draft_update,
        R.string.draft_alert_update_positive,
        R.string.draft_alert_update_negative
    ),
    SAVE(
        R.string.draft_alert_save,
        R.string.draft_alert_save_desc,
        R.attr.alert_draft_save,
        R.string.draft_alert_save_positive,
        R.string.draft_alert_save_negative
    ),
    RESTORE(
        R.string.draft_alert_restore,
        R.string.draft_alert_restore_desc,
        R.attr.alert_draft_restore,
        R.string.draft_alert_restore_positive,
        R.string.draft_alert_restore_negative
    ),
    REMOVE(
        R.string.draft_alert_remove,
        R.string.draft_alert_remove_desc,
        R.attr.alert_draft_remove,
        R.string.draft_alert_remove_positive,
        R.string.draft_alert_remove_negative
    )
}
