// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/view_editor_search.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.view_editor_search.view

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.fenriro.sdk.core.ui.R

val View.editorSearchTextView: EditText
    get() = findViewById(R.id.editorSearchTextView)

val View.editorSearchCancelButton: TextView
    get() = findViewById(R.id.editorSearchCancelButton)
