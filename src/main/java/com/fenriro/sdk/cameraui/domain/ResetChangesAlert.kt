/*
 * Supplies the string ids of the camera's reset-changes question for a ResetDialogProvider, with
 * no icon.
 */
package com.fenriro.sdk.cameraui.domain

import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.ui.alert.ResetAlertType

/**
 * Leaving the camera with recorded clips: start over, discard all or stay.
 */
object ResetChangesAlert : ResetAlertType {
    override val titleResId = R.string.camera_alert_reset_changes
    override val descriptionResId = R.string.camera_alert_reset_changes_desc
    override val iconResId = 0
    override val startOverTextResId = R.string.camera_alert_reset_changes_start_over
    override val resetTextResId = R.string.camera_alert_reset_changes_reset
    /**
     * Typed Int? to match the interface. Because the value is non-null, this question always has a
     * cancel button.
     */
    override val cancelTextResId: Int? = R.string.camera_alert_reset_changes_cancel
}
