package com.fenriro.sdk.cameraui.ui.alert

/**
 * A three-way question (start over, reset, cancel) for [ResetDialogProvider]; a null cancel text
 * hides the cancel button, an icon of 0 shows none.
 */
interface ResetAlertType {
    val titleResId: Int
    val descriptionResId: Int
    val iconResId: Int
    val startOverTextResId: Int
    val resetTextResId: Int
    val cancelTextResId: Int?
}
