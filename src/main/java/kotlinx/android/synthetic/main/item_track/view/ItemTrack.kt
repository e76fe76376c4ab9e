// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/item_track.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.item_track.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.fenriro.sdk.audiobrowser.R

val View.trackSeekBar: AppCompatSeekBar
    get() = findViewById(R.id.trackSeekBar)

val View.trackUseBtn: TextView
    get() = findViewById(R.id.trackUseBtn)

val View.trackName: TextView
    get() = findViewById(R.id.trackName)

val View.trackDuration: TextView
    get() = findViewById(R.id.trackDuration)

val View.trackDownloadingCancelButton: ImageView
    get() = findViewById(R.id.trackDownloadingCancelButton)

val View.trackDownloadingAnimationView: LottieAnimationView
    get() = findViewById(R.id.trackDownloadingAnimationView)

val View.trackErrorImage: ImageView
    get() = findViewById(R.id.trackErrorImage)

val View.trackItemParentView: ConstraintLayout
    get() = findViewById(R.id.trackItemParentView)
