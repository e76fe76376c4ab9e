package com.fenriro.sdk.core.domain

import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import com.fenriro.sdk.core.ui.R

/**
 * The texts and icon of a confirmation dialog.
 */
interface AlertType {
    @get:StringRes
    val messageResId: Int

    @get:StringRes
    val descriptionResId: Int

    /** A theme attribute that names the icon. */
    @get:AttrRes
    val iconResId: Int

    @get:StringRes
    val positiveTextResId: Int

    @get:StringRes
    val negativeTextResId: Int
}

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
