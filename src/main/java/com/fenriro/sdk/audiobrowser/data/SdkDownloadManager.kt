package com.fenriro.sdk.audiobrowser.data

import android.net.Uri

/**
 * Downloads a remote track into the audio folder under the given file name.
 */
interface SdkDownloadManager {
    suspend fun download(remoteUri: Uri, fileName: String): Result<Uri>
}
