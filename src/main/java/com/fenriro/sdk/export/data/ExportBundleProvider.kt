/*
 * Makes the Bundle carried by a successful export, asynchronously, from the editor's optional
 * extra data and each exported video's info.
 */
package com.fenriro.sdk.export.data

import android.os.Bundle
import android.os.Parcelable
import com.fenriro.sdk.ve.data.VideoInfo
import kotlinx.coroutines.Deferred

fun interface ExportBundleProvider {
    fun createBundleAsync(inputData: Parcelable?, videosInfo: List<VideoInfo>): Deferred<Bundle>
}
