/*
 * Builds a preview image path, so that "effects/mask" becomes "effects/mask/preview.png".
 */
package com.fenriro.sdk.arcloud.manager

class ArEffectsPreviewManager {

    /**
     * Creates path to preview
     */
    fun createPreviewPath(
        parentDir: String,
    ): String = "$parentDir/$PREVIEW_FILE_NAME"


    companion object {
        const val PREVIEW_FILE_NAME = "preview.png"
    }
}
