/*
 * Backs an editable list of quiz answers in a RecyclerView, where each row has a text field, a
 * selection toggle and a delete button. As the user types, rows change their QuizParams objects in
 * place, switching isPlaceholder and sometimes auto-selecting the row. Adding and removing answers
 * goes through submitList, and each committed list triggers onListChanged for the host.
 * changeSelection marks at most one item as selected and rebinds every row. finishEdit drops
 * placeholder items and freezes the visible rows by hiding their controls and detaching the text
 * watcher.
 */
package com.fenriro.sdk.veui.ui.interaction

import android.graphics.PorterDuff
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ext.finishEdit
import com.fenriro.sdk.veui.ui.LimitTextWatcher

internal class QuizAdapter(
    private val maxSize: Int,
    private val onInputStarted: () -> Unit,
    private val onSelectItem: () -> Unit,
    private val onListChanged: () -> Unit
) : ListAdapter<QuizParams, AbstractViewHolder<QuizParams>>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder<QuizParams> {
        val view = parent.context.getLayoutInflater().inflate(R.layout.item_quiz, parent, false)
        return QuizViewHolder(view)
    }

    override fun onBindViewHolder(holder: AbstractViewHolder<QuizParams>, position: Int) {
        holder.onBind(getItem(position))
    }

    /**
     * With maxSize 4, four filled rows give 4 < 4 = false, so a delete click clears the field
     * instead of removing the row; at least three rows must exist for any deletion.
     */
    private val allowedToDelete: Boolean
        get() = currentList.size > 2 && getValidAnswers().size < maxSize

    fun hasNoEmptyAnswers() = currentList.none { it.isPlaceholder }

    fun hasNoSelectedAnswers() = getValidAnswers().none { it.isSelected }

    fun getValidAnswers(): List<QuizParams> = currentList.filter { !it.isPlaceholder }

    fun hasEmptyAnswer() = currentList.any { it.isPlaceholder }

    /** There are fewer than two filled answers in the list */
    fun hasSmallCount(): Boolean = getValidAnswers().size < 2

    /**
     * Add empty blank item to the end of the list
     */
    fun addEmptyAnswer(emptyAnswer: QuizParams) {
        // Builds a new list instead of mutating currentList, because ListAdapter only diffs when
        // it receives a different list instance.
        submitList(currentList + emptyAnswer)
    }

    fun deleteAnswer(position: Int) {
        if (allowedToDelete) {
            // List minus removes the first element equal to the item at that position.
            submitList(currentList - getItem(position))
        }
    }

    /**
     * Runs after every committed submitList, including those from additions, deletions and
     * finishEdit.
     */
    override fun onCurrentListChanged(previousList: MutableList<QuizParams>, currentList: MutableList<QuizParams>) {
        onListChanged()
    }

    fun changeSelection(position: Int) {
        // Items are changed in place, so the identity-based diff would see no change;
        // notifyDataSetChanged makes every row rebind to show its new state. A position of -1
        // leaves no item selected.
        currentList.forEachIndexed { index, item -> item.isSelected = index == position }
        notifyDataSetChanged()
        onSelectItem.invoke()
    }

    fun finishEdit(recyclerView: RecyclerView) {
        /**
         * Empty items are removed
         */
        submitList(getValidAnswers())

        // Only rows that are laid out have a view holder; other positions return null and the safe
        // cast skips them.
        for (i in 0 until currentList.size) {
            (recyclerView.findViewHolderForAdapterPosition(i) as? QuizViewHolder)?.finishEdit()
        }
    }

    inner class QuizViewHolder(itemView: View) : AbstractViewHolder<QuizParams>(itemView) {
        /**
         * There is one watcher instance per holder, so onBind can remove it before adding it and
         * keep it attached only once across rebinds.
         */
        private val limitTextWatcher = object :
            LimitTextWatcher(
                itemView.findViewById<AppCompatEditText>(R.id.answerEditView),
                itemView.context.resources.getInteger(R.integer.interaction_quiz_answer_lines_limit)
            ) {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                // Placeholder state follows the field content: empty text turns the row back into
                // a placeholder, and any text makes it a real answer.
                if (s.isNullOrEmpty() == true) {
                    deactivateHolder()
                } else {
                    activateHolder()

                    autoSelectIfNeeded()

                    onInputStarted.invoke()
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Writes the typed text directly into the bound item at the current adapter
                // position, using "" when s is null.
                val params = getItem(adapterPosition)
                params.text = s?.toString() ?: ""
            }
        }

        /**
         * Marks this answer as selected when there are exactly two filled answers, no empty ones and no selection yet
         */
        private fun autoSelectIfNeeded() {
            // For example, typing into the second of two rows when neither is selected gives two
            // valid answers with none empty, so this row becomes selected.
            if (getValidAnswers().size == 2 && hasNoEmptyAnswers() && hasNoSelectedAnswers()) {
                getItem(adapterPosition).isSelected = true
                containerView.findViewById<AppCompatImageView>(R.id.answerSelectionView).isActivated = true
            }
        }

        override fun onBind(data: QuizParams) {
            val editView = containerView.findViewById<AppCompatEditText>(R.id.answerEditView)
            // Because the watcher is attached before setAnswerText, setting the text of a filled
            // answer runs onTextChanged, which also calls onInputStarted.
            editView.removeTextChangedListener(limitTextWatcher)
            editView.addTextChangedListener(limitTextWatcher)

            val selectionView = containerView.findViewById<AppCompatImageView>(R.id.answerSelectionView)
            // The click handler checks the data captured at bind time but reads adapterPosition
            // when the click happens.
            selectionView.setOneFirePerIntervalClickListener {
                if (!data.isPlaceholder) {
                    changeSelection(adapterPosition)
                }
            }
            containerView.findViewById<AppCompatImageView>(R.id.answerSelectionView).isActivated = data.isSelected

            setAnswerText(data.isPlaceholder, data.text)

            setupDeleteBtnAppearance(data.isPlaceholder)

            val deleteView = containerView.findViewById<ImageView>(R.id.deleteImageView)
            deleteView.setOneFirePerIntervalClickListener {
                // Placeholder rows ignore delete clicks.
                if (data.isPlaceholder) {
                    return@setOneFirePerIntervalClickListener
                }

                if (allowedToDelete) {
                    deleteAnswer(adapterPosition)
                } else {
                    // Clearing the field instead of deleting it
                    containerView.findViewById<AppCompatEditText>(R.id.answerEditView).setText("")
                    deactivateHolder()
                }

                // If the removed or cleared answer was the selected one, selection moves to the
                // first filled, unselected row; if there is none, indexOfFirst returns -1 and the
                // selection is cleared.
                if (data.isSelected) {
                    val position = currentList.indexOfFirst { !it.isPlaceholder && !it.isSelected }
                    changeSelection(position)
                }
            }
        }

        /**
         * Called from the adapter's finishEdit; detaching the watcher stops further edits from
         * being written into the items.
         */
        fun finishEdit() {
            containerView.findViewById<ImageView>(R.id.deleteImageView).visibility = View.GONE
            containerView.findViewById<AppCompatImageView>(R.id.answerSelectionView).visibility = View.GONE

            val editText = containerView.findViewById<AppCompatEditText>(R.id.answerEditView).apply {
                removeTextChangedListener(limitTextWatcher)
            }
            editText.finishEdit()
        }

        /**
         * Changes the flag on the shared item itself, so the adapter's filters see the change
         * immediately.
         */
        private fun activateHolder() {
            val holder = getItem(adapterPosition)
            holder.isPlaceholder = false
            setupDeleteBtnAppearance(holder.isPlaceholder)
        }

        private fun deactivateHolder() {
            val holder = getItem(adapterPosition)
            holder.isPlaceholder = true
            setupDeleteBtnAppearance(holder.isPlaceholder)
        }

        private fun setAnswerText(isPlaceHolder: Boolean, text: String) {
            if (isPlaceHolder) {
                val editView = containerView.findViewById<AppCompatEditText>(R.id.answerEditView)
                // For a placeholder, any stored text is shown as the hint, and the default string
                // resource is used when the stored text is empty.
                editView.hint =
                    text.ifEmpty { null } ?: editView.context.getString(R.string.interaction_quiz_empty_answer)
            } else {
                containerView.findViewById<AppCompatEditText>(R.id.answerEditView).setText(text)
            }
        }

        private fun setupDeleteBtnAppearance(isPlaceHolder: Boolean) {
            // SRC_IN replaces the icon's colour but keeps its shape, giving a gradient tint for
            // placeholders and black for filled answers.
            val colorRes = if (isPlaceHolder) R.color.editor_gradient_color else R.color.black
            val deleteView = containerView.findViewById<ImageView>(R.id.deleteImageView)
            deleteView.setColorFilter(
                ContextCompat.getColor(deleteView.context, colorRes),
                PorterDuff.Mode.SRC_IN
            )
        }
    }
}

/**
 * Both checks compare by reference, so an item changed in place is never treated as changed; only
 * added or removed instances produce row updates.
 */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<QuizParams>() {
    override fun areItemsTheSame(oldItem: QuizParams, newItem: QuizParams) = oldItem === newItem
    override fun areContentsTheSame(oldItem: QuizParams, newItem: QuizParams) = oldItem === newItem
}
