package com.fenriro.sdk.veui.data

import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.ve.domain.VideoRangeList
import java.lang.ref.WeakReference

/**
 * Opens the music editor over [videoRanges] in the container [containerId] of the activity.
 */
interface MusicEditorLauncher {
    fun launchMusicEditor(
        containerId: Int,
        activityRef: WeakReference<AppCompatActivity>,
        videoRanges: VideoRangeList
    )
}
