/*
 * A ConstraintLayout that edits a two-answer poll: a question field plus positive and negative
 * answer fields, read and written through params as InteractionParams.Poll. Text watchers, shadow
 * backgrounds and gradient shaders are lazy values that look up child views with findViewById, so
 * they rely on those children being present when first read. Attaching to the window wires the
 * watchers, backgrounds and text shaders, and detaching unhooks the watchers. Setting params fills
 * only non-empty fields and sizes answer text by its length, while finishEdit swaps empty answers
 * for hint strings before leaving edit mode.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.EditText
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.InteractionRole
import com.fenriro.sdk.veui.ext.createInteractionShadowDrawable
import com.fenriro.sdk.veui.ext.finishEdit
import com.fenriro.sdk.veui.ext.setTextSizePx
import com.fenriro.sdk.veui.ext.startEdit
import com.fenriro.sdk.veui.ext.withRotation
import com.fenriro.sdk.veui.ui.LimitTextWatcher
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.interaction.OnInteractionReadyListener
import kotlin.LazyThreadSafetyMode

/**
 * Length limit for the larger answer text size: "Yes" (3 characters) gets
 * interaction_poll_max_text_size, while "Maybe" (5 characters) gets
 * interaction_poll_min_text_size.
 */
private const val ANSWER_LENGTH_BORDER = 4

internal class PollView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttrs), InteractionOnVideoCallback {

    /**
     * Caps the question field at the line count from interaction_question_lines_limit.
     * LazyThreadSafetyMode.NONE skips locking, so the first read must not race across threads, and
     * the same holds for every lazy value below.
     */
    private val questionWatcher by lazy(LazyThreadSafetyMode.NONE) {
        LimitTextWatcher(
            findViewById<AppCompatEditText>(R.id.pollQuestionView),
            resources.getInteger(R.integer.interaction_question_lines_limit)
        )
    }

    /**
     * Each answer field has its own watcher instance, so removing one in onDetachedFromWindow
     * leaves the other in place.
     */
    private val positiveWatcher
            by lazy(LazyThreadSafetyMode.NONE) {
                PollAnswerTextWatcher(
                    findViewById(R.id.pollPositiveEditView)
                )
            }
    private val negativeWatcher by lazy(LazyThreadSafetyMode.NONE) {
        PollAnswerTextWatcher(
            findViewById(R.id.pollNegativeEditView)
        )
    }

    /**
     * Shadowed white background built from the positive field, with corner radius and elevation
     * taken from dimension resources.
     */
    private val answerBg by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).createInteractionShadowDrawable(
            bgColorRes = R.color.white,
            cornerRadiusRes = R.dimen.interaction_poll_answer_corner_radius,
            shadowColorRes = R.color.shadow,
            elevationRes = R.dimen.interaction_poll_answer_elevation,
            shadowGravity = 17
        )
    }

    /**
     * Built from the negative field with the same resources as answerBg.
     */
    private val negativeAnswerBg by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<AppCompatEditText>(R.id.pollNegativeEditView).createInteractionShadowDrawable(
            bgColorRes = R.color.white,
            cornerRadiusRes = R.dimen.interaction_poll_answer_corner_radius,
            shadowColorRes = R.color.shadow,
            elevationRes = R.dimen.interaction_poll_answer_elevation,
            shadowGravity = 17
        )
    }

    /**
     * The field is measured at exactly the answer width and height before its size is read.
     * Without that step, a field that has not been laid out reports 0 by 0, and the gradient would
     * collapse to a single point.
     */
    private val positiveGradient by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).also {
            it.measure(
                MeasureSpec.makeMeasureSpec(
                    context.resources.getDimensionPixelSize(R.dimen.interaction_poll_answer_width),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    context.resources.getDimensionPixelSize(R.dimen.interaction_poll_answer_height),
                    MeasureSpec.EXACTLY
                )
            )
        }
        // The gradient runs diagonally from the top-left corner to the measured bottom-right
        // corner. With a 200 by 80 field it spans (0,0) to (200,80), moving from the start colour
        // to the end colour, and CLAMP holds the end colours past those points.
        LinearGradient(
            0f,
            0f,
            findViewById<AppCompatEditText>(R.id.pollPositiveEditView).measuredWidth.toFloat(),
            findViewById<AppCompatEditText>(R.id.pollPositiveEditView).measuredHeight.toFloat(),
            intArrayOf(
                ContextCompat.getColor(
                    context,
                    R.color.interaction_poll_positive_text_color_start
                ),
                ContextCompat.getColor(
                    context,
                    R.color.interaction_poll_positive_text_color_end
                )
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    /**
     * Same measuring step as positiveGradient, applied to the negative field with the negative
     * colour pair.
     */
    private val negativeGradient by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<AppCompatEditText>(R.id.pollNegativeEditView).also {
            it.measure(
                MeasureSpec.makeMeasureSpec(
                    context.resources.getDimensionPixelSize(R.dimen.interaction_poll_answer_width),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    context.resources.getDimensionPixelSize(R.dimen.interaction_poll_answer_height),
                    MeasureSpec.EXACTLY
                )
            )
        }
        LinearGradient(
            0f,
            0f,
            findViewById<AppCompatEditText>(R.id.pollNegativeEditView).measuredWidth.toFloat(),
            findViewById<AppCompatEditText>(R.id.pollNegativeEditView).measuredHeight.toFloat(),
            intArrayOf(
                ContextCompat.getColor(
                    context,
                    R.color.interaction_poll_negative_text_color_start
                ),
                ContextCompat.getColor(
                    context,
                    R.color.interactions_poll_negative_text_color_end
                )
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    /**
     * The getter builds a new Poll from the current text of all three fields, so it returns hint
     * text once finishEdit has filled empty answers.
     */
    override var params: InteractionParams
        get() {
            return InteractionParams.Poll(
                findViewById<AppCompatEditText>(R.id.pollQuestionView).text.toString(),
                findViewById<AppCompatEditText>(R.id.pollPositiveEditView).text.toString(),
                findViewById<AppCompatEditText>(R.id.pollNegativeEditView).text.toString()
            )
        }
        set(value) {
            // Any value that is not a Poll is ignored, and the fields keep their current text.
            if (value is InteractionParams.Poll) {
                setupViewWithParams(value)
            }
        }

    override var userRole: InteractionRole = InteractionRole.AUTHOR

    /**
     * Watchers are added on every attach. Because onDetachedFromWindow removes the same instances,
     * repeated attach and detach cycles do not stack duplicate listeners.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<AppCompatEditText>(R.id.pollQuestionView).addTextChangedListener(
            questionWatcher
        )
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).also {
            it.addTextChangedListener(positiveWatcher)
            it.background = answerBg
            // The shader is set on the text paint, so the gradient colours the answer glyphs,
            // turned by TEXT_GRADIENT_ROTATION_DEGREE. Each answer field gets its own background
            // drawable instance.
            it.paint.shader = positiveGradient.withRotation(TEXT_GRADIENT_ROTATION_DEGREE)
        }
        findViewById<AppCompatEditText>(R.id.pollNegativeEditView).also {
            it.addTextChangedListener(negativeWatcher)
            it.background = negativeAnswerBg
            it.paint.shader = negativeGradient.withRotation(TEXT_GRADIENT_ROTATION_DEGREE)
        }
    }

    /**
     * Removal works because the lazy properties give back the same watcher objects that were added
     * on attach.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<AppCompatEditText>(R.id.pollQuestionView).removeTextChangedListener(
            questionWatcher
        )
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).removeTextChangedListener(
            positiveWatcher
        )
        findViewById<AppCompatEditText>(R.id.pollNegativeEditView).removeTextChangedListener(
            negativeWatcher
        )
    }

    /**
     * Empty strings are skipped, so the field keeps whatever it already holds. Only the answer
     * fields get their text size adjusted, and the question keeps its size.
     */
    private fun setupViewWithParams(params: InteractionParams.Poll) {
        params.question.takeIf { it.isNotEmpty() }?.let {
            findViewById<AppCompatEditText>(R.id.pollQuestionView).setText(it)
        }
        params.positiveAnswer.takeIf { it.isNotEmpty() }?.let {
            findViewById<AppCompatEditText>(R.id.pollPositiveEditView).also { editView ->
                editView.setText(it)
                editView.applyTextSize(it)
            }
        }
        params.negativeAnswer.takeIf { it.isNotEmpty() }?.let {
            findViewById<AppCompatEditText>(R.id.pollNegativeEditView).also { editView ->
                editView.setText(it)
                editView.applyTextSize(it)
            }
        }
    }

    override fun startEdit() {
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).startEdit()
        findViewById<AppCompatEditText>(R.id.pollNegativeEditView).startEdit()
        findViewById<AppCompatEditText>(R.id.pollQuestionView).startEdit()
    }

    /**
     * Empty answers receive the hint strings before edit mode ends, so a poll never leaves editing
     * with a blank answer. An empty question is left as is.
     */
    override fun finishEdit() {
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).takeIf {
            it.text.isNullOrEmpty()
        }?.setText(context.getString(R.string.interaction_poll_positive_hint))

        findViewById<AppCompatEditText>(R.id.pollNegativeEditView).takeIf {
            it.text.isNullOrEmpty()
        }?.setText(context.getString(R.string.interaction_poll_negative_hint))

        findViewById<AppCompatEditText>(R.id.pollQuestionView).finishEdit()
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).finishEdit()
        findViewById<AppCompatEditText>(R.id.pollNegativeEditView).finishEdit()
    }

    /**
     * Always reports success and never calls doOnFailure.
     */
    override fun validate(doOnSuccess: () -> Unit, doOnFailure: (String) -> Unit) {
        doOnSuccess()
    }

    override fun setOnInteractionReadyListener(listener: OnInteractionReadyListener) { /* no-operation */
    }

    companion object {
        /**
         * Angle in degrees handed to withRotation for both answer text gradients.
         */
        private const val TEXT_GRADIENT_ROTATION_DEGREE = 45f
    }
}

/**
 * Picks the text size from the answer's length. A null text, or one longer than
 * ANSWER_LENGTH_BORDER, gets the minimum size, and if context or resources are null the size falls
 * back to 0f.
 */
private fun EditText.applyTextSize(text: CharSequence?) {
    setTextSizePx(
        context?.resources?.getDimensionPixelSize(
            with(text?.toString()) {
                if (this != null && length <= ANSWER_LENGTH_BORDER) {
                    R.dimen.interaction_poll_max_text_size
                } else {
                    R.dimen.interaction_poll_min_text_size
                }
            }
        )?.toFloat() ?: 0f
    )
}
