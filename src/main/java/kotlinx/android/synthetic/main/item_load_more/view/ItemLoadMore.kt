// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/item_load_more.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.item_load_more.view

import android.view.View
import android.widget.TextView
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.core.ui.widget.ThrobberView

val View.loadMore: TextView
    get() = findViewById(R.id.loadMore)

val View.progressBar: ThrobberView
    get() = findViewById(R.id.progressBar)
