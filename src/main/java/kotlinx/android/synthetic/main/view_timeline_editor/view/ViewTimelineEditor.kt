// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/view_timeline_editor.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.view_timeline_editor.view

import android.view.View
import androidx.appcompat.widget.AppCompatSeekBar
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ui.widget.ThumbnailsView
import com.fenriro.sdk.veui.ui.widget.TimelineEffectsView

val View.timelineEffectsView: TimelineEffectsView
    get() = findViewById(R.id.timelineEffectsView)

val View.timelineSeekBar: AppCompatSeekBar
    get() = findViewById(R.id.timelineSeekBar)

val View.timelineThumbNailsView: ThumbnailsView
    get() = findViewById(R.id.timelineThumbNailsView)
