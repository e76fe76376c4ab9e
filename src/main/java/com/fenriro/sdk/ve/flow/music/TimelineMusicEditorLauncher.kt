/*
 * Opens the timeline music editor by placing a new MusicEditorFragment, built from the given video
 * ranges, into the given container of the referenced activity.
 */
package com.fenriro.sdk.ve.flow.music

import androidx.appcompat.app.AppCompatActivity
import com.fenriro.android.sdk.ve.timeline.music.MusicEditorFragment
import com.fenriro.sdk.core.ui.ext.replaceFragment
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.data.MusicEditorLauncher
import java.lang.ref.WeakReference

class TimelineMusicEditorLauncher : MusicEditorLauncher {
    override fun launchMusicEditor(
        containerId: Int,
        activityRef: WeakReference<AppCompatActivity>,
        videoRanges: VideoRangeList
    ) {
        // If the activity has already been collected, get() returns null and the launch silently
        // does nothing.
        activityRef.get()?.apply {
            supportFragmentManager.replaceFragment(
                MusicEditorFragment.newInstance(videoRanges),
                "MusicEditorFragment",
                containerId,
                true
            )
        }
    }
}
