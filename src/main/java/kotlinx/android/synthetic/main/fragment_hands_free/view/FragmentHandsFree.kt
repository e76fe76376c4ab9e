// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/fragment_hands_free.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.fragment_hands_free.view

import android.view.View
import android.widget.TextView

import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.ui.widget.ItemPickerView
import com.fenriro.sdk.cameraui.ui.widget.VideoDurationTimeline

val View.handsFreeRecordButton: View
    get() = findViewById(R.id.handsFreeRecordButton)

val View.handsFreeTimeline: VideoDurationTimeline
    get() = findViewById(R.id.handsFreeTimeline)

val View.handsFreeTimelineCurrentDuration: TextView
    get() = findViewById(R.id.handsFreeTimelineCurrentDuration)

val View.handsFreeTimelineGroup: View
    get() = findViewById(R.id.handsFreeTimelineGroup)

val View.handsFreeTimelineMaxDuration: TextView
    get() = findViewById(R.id.handsFreeTimelineMaxDuration)

val View.handsFreeTimelineMinDuration: TextView
    get() = findViewById(R.id.handsFreeTimelineMinDuration)

val View.handsFreeTimerItemsParent: ItemPickerView
    get() = findViewById(R.id.handsFreeTimerItemsParent)
