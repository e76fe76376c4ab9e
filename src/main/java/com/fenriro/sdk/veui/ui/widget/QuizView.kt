/*
 * Edits a quiz interaction: the question sits in an edit text and the answers in a list driven by
 * QuizAdapter. The adapter's callbacks call back into this view to add a blank row and to report
 * readiness. params reads the question and the valid answers into InteractionParams.Quiz, and
 * writes one back by rebuilding the rows. The list and the question watcher are wired only while
 * the view is attached, and detaching also drops the ready listener, so it must be set again after
 * a reattach.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.InteractionRole
import com.fenriro.sdk.veui.ext.finishEdit
import com.fenriro.sdk.veui.ext.startEdit
import com.fenriro.sdk.veui.ui.interaction.OnInteractionReadyListener
import com.fenriro.sdk.veui.ui.interaction.QuizAdapter
import com.fenriro.sdk.veui.ui.interaction.QuizParams

/**
 * A quiz: a question and from two to [MAX_ANSWERS] answers, one of them marked right. A blank
 * answer row is added as soon as the user types into the last one, while there is room.
 */
class QuizView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttrs), InteractionOnVideoCallback {

    private var interactionReadyListener: OnInteractionReadyListener? = null

    /**
     * Looked up on every access rather than kept.
     */
    private val questionView: AppCompatEditText
        get() = findViewById(R.id.quizQuestionEditView)

    private val answersView: RecyclerView
        get() = findViewById(R.id.answersRecyclerView)

    /**
     * Built on first use in onAttachedToWindow. The same instance is later removed on detach.
     */
    private val questionWatcher by lazy(LazyThreadSafetyMode.NONE) {
        QuizLimitedTextWatcher(this, questionView, resources.getInteger(R.integer.interaction_question_lines_limit))
    }

    private val answersAdapter = QuizAdapter(
        maxSize = MAX_ANSWERS,
        onInputStarted = ::addBlankAnswerIfRoom,
        onSelectItem = ::sendViewReadyCallback,
        onListChanged = ::sendViewReadyCallback
    ).apply {
        // Starts with two blank rows, the fewest a quiz needs.
        submitList(listOf(QuizParams(), QuizParams()))
    }

    override var userRole: InteractionRole = InteractionRole.AUTHOR

    override var params: InteractionParams
        get() {
            val answers = answersAdapter.getValidAnswers()
            return InteractionParams.Quiz(
                question = questionView.text.toString(),
                answers = answers.map { it.text },
                correctAnswerIndex = answers.indexOfFirst { it.isSelected }
            )
        }
        set(value) {
            // Params of any other kind are ignored.
            if (value is InteractionParams.Quiz) {
                questionView.setText(value.question)
                val answers = value.answers.mapIndexed { index, text ->
                    QuizParams(text, isPlaceholder = false, isSelected = index == value.correctAnswerIndex)
                }
                // Adds a blank row while there is room. Three answers become four rows; four
                // answers get no blank row.
                answersAdapter.submitList(if (answers.size < MAX_ANSWERS) answers + QuizParams() else answers)
            }
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new layout manager and the adapter are set on every attach.
        answersView.layoutManager = LinearLayoutManager(context)
        answersView.adapter = answersAdapter
        questionView.addTextChangedListener(questionWatcher)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        questionView.removeTextChangedListener(questionWatcher)
        interactionReadyListener = null
    }

    override fun setOnInteractionReadyListener(listener: OnInteractionReadyListener) {
        interactionReadyListener = listener
    }

    override fun startEdit() {
        questionView.startEdit()
    }

    override fun finishEdit() {
        answersAdapter.finishEdit(answersView)
        questionView.finishEdit()
    }

    override fun validate(doOnSuccess: () -> Unit, doOnFailure: (String) -> Unit) {
        // The checks run in order, and only the first failure is reported.
        when {
            questionView.text.isNullOrEmpty() -> doOnFailure(context.getString(R.string.interaction_err_no_question))
            answersAdapter.hasSmallCount() -> doOnFailure(context.getString(R.string.interaction_quiz_err_few_answers))
            answersAdapter.hasNoSelectedAnswers() -> doOnFailure(context.getString(R.string.interaction_quiz_err_no_right_answer))
            else -> doOnSuccess()
        }
    }

    /** Ready once the question is typed and at least two answers stand, one marked right. */
    internal fun sendViewReadyCallback() {
        interactionReadyListener?.onInteractionReady(
            !questionView.text.isNullOrEmpty() && !answersAdapter.hasSmallCount() && !answersAdapter.hasNoSelectedAnswers()
        )
    }

    private fun addBlankAnswerIfRoom() {
        // Adds a row only if no blank row exists yet and fewer than four rows are shown.
        if (!answersAdapter.hasEmptyAnswer() && answersAdapter.currentList.size < MAX_ANSWERS) {
            answersAdapter.addEmptyAnswer(QuizParams())
        }
    }

    companion object {
        const val MAX_ANSWERS = 4
    }
}
