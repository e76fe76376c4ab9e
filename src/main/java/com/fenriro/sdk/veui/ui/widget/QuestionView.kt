/*
 * Shows a question card whose editable field depends on userRole: an author edits the question, a
 * watcher edits the answer. Setting params fills the question field, reports readiness to the
 * listener and applies any appearance. Reading params returns the question text together with the
 * last applied appearance. A lazily built text watcher is hooked to the role's field while the
 * view is attached, and detaching also drops the listener.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.fenriro.sdk.core.ui.ext.animate
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.InteractionRole
import com.fenriro.sdk.veui.ext.finishEdit
import com.fenriro.sdk.veui.ext.scaleAnimator
import com.fenriro.sdk.veui.ext.startEdit
import com.fenriro.sdk.veui.ui.interaction.Background
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.interaction.OnInteractionReadyListener

internal class QuestionView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttrs), InteractionOnVideoCallback {

    private var interactionReadyListener: OnInteractionReadyListener? = null
    private var appearanceParams: InteractionOnVideoAppearanceParams? = null

    /**
     * Built on first access in onAttachedToWindow, so it captures whichever field editableView
     * returns at that moment. userRole should be settled before the first attach, because detach
     * removes the watcher from the field editableView returns at that later time.
     */
    private val limitedTextWatcher: QuestionLimitedTextWatcher by lazy {
        QuestionLimitedTextWatcher(
            this,
            editableView,
            context.resources.getInteger(R.integer.interaction_question_lines_limit)
        )
    }

    /**
     * The getter always reads the question field, whatever the role, so a watcher's answer text
     * never appears in the returned params.
     */
    override var params: InteractionParams
        get() = InteractionParams.Question(
            findViewById<EditText>(R.id.questionEditView).text.toString(),
            appearanceParams
        )
        set(value) {
            if (value is InteractionParams.Question) {
                setupViewWithParams(value)
            }
        }

    /**
     * Defaults to the author role and picks the field that editing, validation and the text
     * watcher all act on.
     */
    override var userRole: InteractionRole = InteractionRole.AUTHOR

    override fun setOnInteractionReadyListener(listener: OnInteractionReadyListener) {
        interactionReadyListener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        editableView.addTextChangedListener(limitedTextWatcher)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        editableView.removeTextChangedListener(limitedTextWatcher)
        clearAnimation()
        interactionReadyListener = null
    }

    internal fun sendViewReadyCallback(isViewReady: Boolean) {
        interactionReadyListener?.onInteractionReady(isViewReady)
    }

    private fun setupViewWithParams(params: InteractionParams.Question) {
        findViewById<EditText>(R.id.questionEditView).setText(params.question)
        // An empty question reports not ready, so a Question params carrying an empty string
        // leaves the interaction unready.
        sendViewReadyCallback(params.question.isNotEmpty())

        // A null appearance leaves the current colours and the stored appearanceParams untouched.
        params.appearanceParams?.let { changeParams(it) }
    }

    override fun startEdit() {
        editableView.startEdit()
    }

    override fun finishEdit() {
        editableView.finishEdit()
    }

    override fun validate(
        doOnSuccess: () -> Unit,
        doOnFailure: (errMessage: String) -> Unit
    ) {
        // Checks only the role's field: an author fails on an empty question, a watcher on an
        // empty answer.
        if (editableView.text.isNullOrEmpty()) {
            doOnFailure(context.getString(R.string.interaction_err_no_question))
        } else {
            doOnSuccess()
        }
    }

    override fun setAppearanceParams(params: InteractionOnVideoAppearanceParams) {

        clearAnimation()

        // Shrink, apply the new appearance, then scale back up
        animate(
            animators = arrayOf(scaleAnimator(this, 0.9F)),
            duration = 150,
            onEnd = {
                changeParams(params)
                animate(
                    animators = arrayOf(scaleAnimator(view = this, toValue = 1F)),
                    duration = 150
                )
            }
        )
    }

    private fun changeParams(params: InteractionOnVideoAppearanceParams) {
        // Both cases yield two colours for a two-stop gradient; a solid background repeats its
        // colour, which makes the gradient flat.
        val (startColor, center) = when (val bgType = params.bgType) {
            is Background.Gradient -> Pair(bgType.startColorResId, bgType.endColorResId)
            is Background.Solid -> Pair(bgType.colorResId, bgType.colorResId)
        }

        // The view's background must be a GradientDrawable or the cast throws. mutate gives this
        // view its own drawable state, so recolouring does not spread to other views sharing the
        // resource.
        with(background.mutate() as GradientDrawable) {
            colors = intArrayOf(
                ContextCompat.getColor(context, startColor),
                ContextCompat.getColor(context, center)
            )
        }

        // Display colors
        findViewById<EditText>(R.id.questionEditView).setTextColor(
            ContextCompat.getColor(
                context,
                params.textColor
            )
        )

        findViewById<EditText>(R.id.questionEditView).setHintTextColor(
            ContextCompat.getColor(
                context,
                params.hintTextColor
            )
        )

        // Answer colors
        with(findViewById<EditText>(R.id.answerEditView).background.mutate() as GradientDrawable) {
            setColor(ContextCompat.getColor(context, params.answerBgColor))
        }

        findViewById<EditText>(R.id.answerEditView).setHintTextColor(
            ContextCompat.getColor(
                context,
                params.hintTextColor
            )
        )

        // Stored last, so the params getter reports this appearance only after every colour has
        // been applied.
        appearanceParams = params
    }

    /**
     * Resolved on every access, so it follows userRole changes; each role maps to exactly one
     * field.
     */
    private val editableView
        get() = when (userRole) {
            InteractionRole.AUTHOR -> findViewById<EditText>(R.id.questionEditView)
            InteractionRole.WATCHER -> findViewById<EditText>(R.id.answerEditView)
        }
}
