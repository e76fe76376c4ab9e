// Stands for the accessors that the kotlinx.android.synthetic plugin generated for
// layout/view_editor_actions.xml: just the views that the importing files use.
package kotlinx.android.synthetic.main.view_editor_actions.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import com.fenriro.sdk.core.ui.widget.TitledImageView
import com.fenriro.sdk.veui.R

/**
 * Ids here come from the veui module's R, while TitledImageView comes from core.ui.
 */
val View.editorBlurEffectsBtn: TitledImageView
    get() = findViewById(R.id.editorBlurEffectsBtn)

val View.editorCaptionsBtn: TitledImageView
    get() = findViewById(R.id.editorCaptionsBtn)

val View.editorInteractionsBtn: TitledImageView
    get() = findViewById(R.id.editorInteractionsBtn)

val View.editorLutsEffectsBtn: TitledImageView
    get() = findViewById(R.id.editorLutsEffectsBtn)

val View.editorMaskEffectsBtn: TitledImageView
    get() = findViewById(R.id.editorMaskEffectsBtn)

val View.editorMusicBtn: TitledImageView
    get() = findViewById(R.id.editorMusicBtn)

val View.editorStickersBtn: TitledImageView
    get() = findViewById(R.id.editorStickersBtn)

val View.editorTextBtn: TitledImageView
    get() = findViewById(R.id.editorTextBtn)

val View.editorTimeEffectsBtn: TitledImageView
    get() = findViewById(R.id.editorTimeEffectsBtn)

/**
 * The only entry in the button group typed as TextView, so its text can be set directly.
 */
val View.editorViewConfigBtn: TextView
    get() = findViewById(R.id.editorViewConfigBtn)

val View.editorVisualEffectsBtn: TitledImageView
    get() = findViewById(R.id.editorVisualEffectsBtn)

/**
 * Shares its name with the camera overlay's guidelineLeft but resolves R.id.guidelineLeft through
 * veui's R. Import only the package whose layout is inflated.
 */
val View.guidelineLeft: Guideline
    get() = findViewById(R.id.guidelineLeft)

/**
 * Like every accessor here, each read repeats the findViewById search over the receiver's subtree.
 */
val View.iconsContainer: LinearLayout
    get() = findViewById(R.id.iconsContainer)
