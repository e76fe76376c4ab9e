/*
 * Each constant supplies the resource ids that an AlertType needs: message, description, icon and
 * the two button labels. The icon is a theme attribute id (R.attr), not a drawable id.
 */
package com.fenriro.sdk.cameraui.domain

import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.core.domain.AlertType

/**
 * The camera screen's confirmations.
 */
enum class CameraAlertType(
    override val messageResId: Int,
    override val descriptionResId: Int,
    override val iconResId: Int,
    override val positiveTextResId: Int,
    override val negativeTextResId: Int
) : AlertType {
    DELETE_LAST_VIDEO(
        R.string.camera_alert_delete_last_video,
        R.string.camera_alert_delete_last_video_desc,
        R.attr.alert_camera_delete_last_video,
        R.string.camera_alert_delete_last_video_positive,
        R.string.camera_alert_delete_last_video_negative
    )
}
