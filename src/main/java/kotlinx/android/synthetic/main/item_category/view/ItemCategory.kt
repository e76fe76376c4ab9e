// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/item_category.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.item_category.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenriro.sdk.audiobrowser.R

val View.categoryImageView: ImageView
    get() = findViewById(R.id.categoryImageView)

val View.categoryName: TextView
    get() = findViewById(R.id.categoryName)
