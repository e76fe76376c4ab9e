// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/fragment_drafts.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.fragment_drafts

import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.veui.R

val Fragment.draftsBackView: AppCompatImageView
    get() = requireView().findViewById(R.id.draftsBackView)

val Fragment.draftsEmptyDescriptionView: TextView
    get() = requireView().findViewById(R.id.draftsEmptyDescriptionView)

val Fragment.draftsRecyclerView: RecyclerView
    get() = requireView().findViewById(R.id.draftsRecyclerView)

val Fragment.draftsTitleView: TextView
    get() = requireView().findViewById(R.id.draftsTitleView)
