package com.fenriro.sdk.core.data

import android.content.Context
import java.io.File

/**
 * The storage of the SDK without drafts: a session's folders go under the app's files folder
 * unless another root is asked for.
 */
class VeSdkStorageProviderFactory(
    private val context: Context,
    private val uriHelper: UriHelper
) : StorageProviderFactory {
    override fun getStorageProvider(rootDir: File?): MediaSessionStorageProvider =
        VideoStorageProvider(uriHelper, rootDir ?: context.filesDir)
}
