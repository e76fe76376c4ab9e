// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/view_media_timeline_container.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.view_media_timeline_container.view

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineEffectsContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineSingleView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.VideoVolumeView
import com.google.android.material.textview.MaterialTextView

/**
 * Ids resolve through veui's R, and each read searches the receiver's subtree again, with nothing
 * cached.
 */
val View.timelineAddVideo: AppCompatImageView
    get() = findViewById(R.id.timelineAddVideo)

/**
 * Several of these views are declared as plain View, so callers get only base View members.
 */
val View.timelineContainerBottomTouchLine: View
    get() = findViewById(R.id.timelineContainerBottomTouchLine)

/**
 * MaterialTextView comes from the Material components library, and the total-duration accessor
 * below uses it too.
 */
val View.timelineContainerCurrentDuration: MaterialTextView
    get() = findViewById(R.id.timelineContainerCurrentDuration)

val View.timelineContainerTotalDuration: MaterialTextView
    get() = findViewById(R.id.timelineContainerTotalDuration)

val View.timelineEffectContainerBottomIncrementIndicatorView: View
    get() = findViewById(R.id.timelineEffectContainerBottomIncrementIndicatorView)

val View.timelineEffectContainerBottomShadowView: View
    get() = findViewById(R.id.timelineEffectContainerBottomShadowView)

val View.timelineEffectContainerTopIncrementIndicatorView: View
    get() = findViewById(R.id.timelineEffectContainerTopIncrementIndicatorView)

val View.timelineEffectContainerTopShadowView: View
    get() = findViewById(R.id.timelineEffectContainerTopShadowView)

/**
 * The timeline container classes come from veui's timeline widget package and are returned as
 * those classes, so their own members are reachable without a cast.
 */
val View.timelineEffectContainerView: TimelineEffectsContainerView
    get() = findViewById(R.id.timelineEffectContainerView)

/**
 * Internal, so only code in this module can use it, unlike every other accessor in this file.
 */
internal val View.timelineSingleTimelineView: TimelineSingleView
    get() = findViewById(R.id.timelineSingleTimelineView)

val View.timelineVideoTimelineView: TimelineVideoContainerView
    get() = findViewById(R.id.timelineVideoTimelineView)

/**
 * VideoVolumeView is also in the timeline widget package. A view of another class under this id
 * fails the cast where the getter returns.
 */
val View.videoVolumeView: VideoVolumeView
    get() = findViewById(R.id.videoVolumeView)
