/*
 * Observer that starts playback of new timeline data with transitions, then republishes that data
 * through the mediator.
 */
package com.fenriro.sdk.veui.ui.trimmer

import androidx.lifecycle.MediatorLiveData

private class TimelineVideoDataObserver(
    private val videoDataLiveData: MediatorLiveData<VideoTrimmerViewModel.VideoData>,
    private val model: VideoTrimmerViewModel
) : (VideoTrimmerViewModel.VideoData) -> Unit {
    override fun invoke(videoData: VideoTrimmerViewModel.VideoData) {
        // Playback is requested before the value is set, so downstream observers run after it
        // starts.
        model.playVideoWithTransitions(videoData)
        videoDataLiveData.value = videoData
    }
}
