package com.fenriro.sdk.veui.ui.sharing

import android.net.Uri
import androidx.annotation.ColorInt

/**
 * What to share and where. [uri] is a FileProvider content uri of the exported video.
 */
sealed class SharingData {
    abstract val uri: Uri

    data class FbReelsSharing(val appId: String, override val uri: Uri) : SharingData()

    data class FbStoryVideoSharing(
        val appId: String,
        override val uri: Uri,
        @ColorInt val topColor: Int,
        @ColorInt val bottomColor: Int
    ) : SharingData()

    data class InstagramStorySharing(override val uri: Uri) : SharingData()

    data class OthersVideoSharing(val title: String, override val uri: Uri) : SharingData()
}
