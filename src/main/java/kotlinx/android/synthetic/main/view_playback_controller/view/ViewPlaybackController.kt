// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/view_playback_controller.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.view_playback_controller.view

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView

import com.fenriro.sdk.veui.R

val View.playbackControllerCancelButton: AppCompatImageView
    get() = findViewById(R.id.playbackControllerCancelButton)

val View.playbackControllerDoneButton: TextView
    get() = findViewById(R.id.playbackControllerDoneButton)

val View.playbackControllerPlayButton: AppCompatImageView
    get() = findViewById(R.id.playbackControllerPlayButton)
