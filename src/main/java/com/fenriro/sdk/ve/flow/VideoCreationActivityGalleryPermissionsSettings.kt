/*
 * Callable that opens the app's system settings from the video creation activity for gallery
 * permission.
 */
package com.fenriro.sdk.ve.flow

import com.fenriro.sdk.veui.ext.startApplicationSettings

internal class VideoCreationActivityGalleryPermissionsSettings(
    private val activity: VideoCreationActivity
) : () -> Unit {
    override fun invoke() {
        activity.startApplicationSettings()
    }
}
