/*
 * Turns a SharingData target into the intent that starts the share, and reads back whether it
 * worked. Each of the four targets gets its own action and extras, and every intent leaves with
 * read permission on the video uri so the receiving app can open it.
 */
package com.fenriro.sdk.veui.ui.sharing

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Builds the share intent for each [SharingData] target. The result is true when the target app
 * returned RESULT_OK.
 */
class SharingContract : ActivityResultContract<SharingData, Boolean>() {

    override fun createIntent(context: Context, input: SharingData): Intent {
        // The when is an expression over a sealed class, so a new SharingData subclass does not
        // compile until it gets an intent here.
        return when (input) {
            is SharingData.FbReelsSharing -> Intent(ACTION_FB_SHARE_TO_REEL).apply {
                setDataAndType(input.uri, VIDEO_MIME_TYPE)
                putExtra(EXTRA_FB_APP_ID, input.appId)
            }
            is SharingData.FbStoryVideoSharing -> Intent(ACTION_FB_ADD_TO_STORY).apply {
                setDataAndType(input.uri, VIDEO_MIME_TYPE)
                putExtra(EXTRA_FB_APP_ID, input.appId)
                putExtra(EXTRA_TOP_BACKGROUND_COLOR, input.topColor.toHexColor())
                putExtra(EXTRA_BOTTOM_BACKGROUND_COLOR, input.bottomColor.toHexColor())
            }
            is SharingData.InstagramStorySharing -> Intent(ACTION_INSTAGRAM_ADD_TO_STORY).apply {
                setDataAndType(input.uri, VIDEO_MIME_TYPE)
            }
            is SharingData.OthersVideoSharing -> Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = VIDEO_MIME_TYPE
                    putExtra(Intent.EXTRA_STREAM, input.uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
                input.title
            )
        }.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Only RESULT_OK gives true; a cancel or any other code gives false, and the returned intent
     * is ignored.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK

    /**
     * Drops the alpha byte and prints the RGB part as six hex digits: 0xFF336699 gives #336699,
     * and 0x0000FF gives #0000FF.
     */
    private fun Int.toHexColor() = String.format("#%06X", this and 0xFFFFFF)

    companion object {
        const val VIDEO_MIME_TYPE = "video/*"
        const val ACTION_FB_SHARE_TO_REEL = "com.facebook.reels.SHARE_TO_REEL"
        const val ACTION_FB_ADD_TO_STORY = "com.facebook.stories.ADD_TO_STORY"
        const val ACTION_INSTAGRAM_ADD_TO_STORY = "com.instagram.share.ADD_TO_STORY"
        const val EXTRA_FB_APP_ID = "com.facebook.platform.extra.APPLICATION_ID"
        const val EXTRA_TOP_BACKGROUND_COLOR = "top_background_color"
        const val EXTRA_BOTTOM_BACKGROUND_COLOR = "bottom_background_color"
    }
}
