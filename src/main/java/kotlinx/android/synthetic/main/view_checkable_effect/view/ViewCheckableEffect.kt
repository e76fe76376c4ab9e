// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/view_checkable_effect.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.view_checkable_effect.view

import android.view.View
import android.widget.TextView

import com.fenriro.sdk.core.ui.R
import com.fenriro.sdk.core.ui.widget.BorderedImageView

val View.effectImageView: BorderedImageView
    get() = findViewById(R.id.effectImageView)

val View.effectTitleView: TextView
    get() = findViewById(R.id.effectTitleView)
