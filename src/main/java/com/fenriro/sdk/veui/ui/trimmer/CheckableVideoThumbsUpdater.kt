/*
 * Maps each timeline VideoData to a checkable list of its ranges and posts it to the mediator;
 * only the range whose index equals the model's currentWindow is checked.
 */
package com.fenriro.sdk.veui.ui.trimmer

import androidx.lifecycle.MediatorLiveData

import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.ve.domain.VideoRecordRange

private class CheckableVideoThumbsUpdater(
    private val liveData: MediatorLiveData<List<CheckableData<VideoRecordRange>>>,
    private val model: VideoTrimmerViewModel
) : (VideoTrimmerViewModel.VideoData) -> Unit {

    override fun invoke(videoData: VideoTrimmerViewModel.VideoData) {
        // If currentWindow matches no index, every item comes out unchecked.
        liveData.value =
            videoData.ranges.mapIndexed { index, item ->
                CheckableData(
                    item,
                    index == model.currentWindow
                )
            }
    }
}
