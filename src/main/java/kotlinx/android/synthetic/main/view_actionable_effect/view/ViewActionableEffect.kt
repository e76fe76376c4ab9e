// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/view_actionable_effect.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.view_actionable_effect.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.veui.R

val View.effectDownloadBtn: ImageView
    get() = findViewById(R.id.effectDownloadBtn)

val View.effectImageView: BorderedImageView
    get() = findViewById(R.id.effectImageView)

val View.effectTitleView: TextView
    get() = findViewById(R.id.effectTitleView)
