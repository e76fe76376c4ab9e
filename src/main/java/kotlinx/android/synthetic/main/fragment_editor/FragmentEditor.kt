// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/fragment_editor.xml: just the views that the importing files use. The overlay's own
// views (view_editor_overlay) are found under the fragment's view as well.
package kotlinx.android.synthetic.main.fragment_editor

import android.view.View
import androidx.fragment.app.Fragment
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView

val Fragment.editorOverlayView: EditorOverlayView
    get() = requireView().findViewById(R.id.editorOverlayView)

val Fragment.editorSurfaceParentView: View
    get() = requireView().findViewById(R.id.editorSurfaceParentView)

val Fragment.editorBoardView: View
    get() = requireView().findViewById(R.id.editorBoardView)

// Null until the overlay first shows its config viewer (it adds the view then).
val Fragment.editorConfigViewerParentView: View?
    get() = requireView().findViewById(R.id.editorConfigViewerParentView)
