/*
 * Reloads the current screen's content whenever a new query string arrives, picking the load call
 * and loader from the kind of content the view model shows now. Categories and Tracks reload
 * through the remote loader with their stored category, while Library reloads through the local
 * loader without a category.
 */
package com.fenriro.sdk.audiobrowser.ui

import android.util.Log
import com.fenriro.sdk.audiobrowser.data.AudioBrowserState
import com.fenriro.sdk.audiobrowser.data.ContentData
import kotlinx.coroutines.flow.FlowCollector

internal class AudioBrowserQueryCollector(
    private val viewModel: AudioBrowserViewModel,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        // When the current state or its content data is null, nothing is loaded and a warning is
        // logged instead. Other content kinds fall through and are ignored.
        viewModel.currentStateData.value?.contentData?.let { currentContentData ->
            when (currentContentData) {
                is ContentData.Categories -> {
                    viewModel.loadCategories(
                        category = currentContentData.category,
                        filter = value,
                        loader = viewModel.remoteTrackLoader,
                    )
                }

                is ContentData.Tracks -> {
                    viewModel.loadTracks(
                        filter = value,
                        category = currentContentData.category,
                        loader = viewModel.remoteTrackLoader,
                    )
                }

                is ContentData.Library -> {
                    viewModel.loadTracks(
                        filter = value,
                        loader = viewModel.localTrackLoader,
                    )
                }

                else -> Unit
            }
        } ?: Log.w("AudioBrowserViewModel", "Unhandled state - null")
    }
}
