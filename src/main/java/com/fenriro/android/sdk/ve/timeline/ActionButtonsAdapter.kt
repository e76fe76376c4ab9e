/*
 * Shows timeline editor action buttons in a RecyclerView. Bound rows are read from a filtered
 * list, not from the public buttons list. Every assignment to buttons, including those made by the
 * enable and disable methods, rebuilds that filtered list and redraws all rows. A tap finds its
 * button through the view tag set in onBind. The tap then blocks further clicks for 300 ms on the
 * view's handler before passing the action to onActionClick.
 */
package com.fenriro.android.sdk.ve.timeline

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.domain.ACTION_EDIT_CONTENT
import com.fenriro.android.sdk.ve.timeline.domain.ACTION_PROVIDE_CONTENT
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorActionButton
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEffectTimelineEditorAction
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.core.ui.ext.postAfter
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener

class ActionButtonsAdapter(
    buttons: List<TimelineEffectEditorActionButton>,
    private val onActionClick: (TimelineEffectEditorAction) -> Unit
) : RecyclerView.Adapter<ActionButtonsAdapter.ActionButtonViewHolder>() {

    /**
     * When false, buttons in the ACTION_EDIT_CONTENT category are left out of the displayed list.
     */
    private var editButtonsVisible = false
    /**
     * The list actually displayed; getItemCount and onBindViewHolder index into this, not into
     * buttons.
     */
    private var buttonsInternal: List<TimelineEffectEditorActionButton> = listOf()
    var buttons: List<TimelineEffectEditorActionButton> = listOf()
        /**
         * Recomputes the visible list with the current edit visibility and refreshes every row, so
         * each change to buttons goes through here.
         */
        private set(value) {
            field = value
            buttonsInternal = getResultButtons(editButtonsVisible)
            notifyDataSetChanged()
        }
    /**
     * A pending delayed reset from delayClickEvents sets this back to true even if a caller has
     * set it to false.
     */
    var isClickable = true

    /**
     * Views without a button tag are ignored. The lock is taken before onActionClick runs, so a
     * second tap within CLICK_DELAY_MS does nothing.
     */
    private val onClick = fun(view: View) {
        (view.tag as? TimelineEffectEditorActionButton)?.let {
            if (isClickable) {
                delayClickEvents(view.handler, CLICK_DELAY_MS)
                onActionClick(it.action)
            }
        }
    }

    init {
        // Assigning through the property runs its setter, so the first visible list is built here,
        // with edit buttons hidden because editButtonsVisible starts false.
        this.buttons = buttons
    }

    override fun getItemCount(): Int = buttonsInternal.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionButtonViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.view_holder_action_button, parent, false
        )
        return ActionButtonViewHolder(view)
    }

    override fun onBindViewHolder(holder: ActionButtonViewHolder, position: Int) {
        holder.onBind(buttonsInternal[position])
    }

    fun switchEditButtonsVisible(isVisible: Boolean) {
        this.editButtonsVisible = isVisible
        buttonsInternal = getResultButtons(isVisible)
        notifyDataSetChanged()
    }

    /**
     * NewCaptions buttons are always set enabled, whatever their category; other provide-content
     * buttons take isEnabled, and the rest keep their state. Example: with false, a NewCaptions
     * button stays enabled while the other provide-content buttons turn off.
     */
    fun switchSourceButtonsEnabled(isEnabled: Boolean) {
        buttons = buttons.map { button ->
            button.copy(
                isEnabled = when {
                    button.action is ObjectEffectTimelineEditorAction.NewCaptions -> true
                    button.action.category == ACTION_PROVIDE_CONTENT -> isEnabled
                    else -> button.isEnabled
                }
            )
        }
    }

    fun switchEditButtonsEnabled(isEnabled: Boolean) {
        buttons = buttons.map { button ->
            button.copy(
                isEnabled = when {
                    button.action.category == ACTION_EDIT_CONTENT -> isEnabled
                    else -> button.isEnabled
                }
            )
        }
    }

    /**
     * Edit-content buttons are enabled only if their action is found by contains in the given
     * list; an empty list disables all of them.
     */
    fun setEnabledEditButtons(enabledButtonActions: List<TimelineEffectEditorAction>) {
        buttons = buttons.map { button ->
            button.copy(
                isEnabled = when {
                    button.action.category == ACTION_EDIT_CONTENT -> enabledButtonActions.contains(button.action)
                    else -> button.isEnabled
                }
            )
        }
    }

    /**
     * Keeps the original order; filtered edit buttons keep their enabled state and reappear
     * unchanged when shown again.
     */
    private fun getResultButtons(editActionVisible: Boolean): List<TimelineEffectEditorActionButton> {
        return if (editActionVisible)
            buttons
        else buttons.filter { button ->
            button.action.category != ACTION_EDIT_CONTENT
        }
    }

    // Blocks further clicks until the delay has passed
    private fun delayClickEvents(handler: Handler, delayMs: Long) {
        isClickable = false
        handler.postAfter(delayMs) { isClickable = true }
    }

    inner class ActionButtonViewHolder(itemView: View) :
        AbstractViewHolder<TimelineEffectEditorActionButton>(itemView) {

        init {
            // Every holder shares the adapter's onClick, so the isClickable lock applies across
            // all rows on top of the per-view click interval.
            itemView.setOneFirePerIntervalClickListener(onClick = onClick)
        }

        override fun onBind(data: TimelineEffectEditorActionButton) {
            with(containerView) {
                findViewById<ImageView>(R.id.actionBtnIconView).apply {
                    setImageResource(
                        containerView.context.getResIdFromAttr(data.action.iconAttrResId)
                    )
                }
                findViewById<AppCompatTextView>(R.id.actionBtnTextView).apply {
                    text = itemView.context.getString(data.action.nameResId)
                }
                // Category 1 keeps the view enabled and shows isEnabled through activation, so its
                // taps still reach onActionClick; category 2 disables the view instead; category 3
                // is always enabled and activated; any other value leaves both flags as they were.
                when (data.action.category) {
                    1 -> {
                        itemView.isEnabled = true
                        itemView.isActivated = data.isEnabled
                    }
                    2 -> {
                        itemView.isEnabled = data.isEnabled
                        itemView.isActivated = true
                    }
                    3 -> {
                        itemView.isEnabled = true
                        itemView.isActivated = true
                    }
                }
                // The tag lets the shared onClick tell which button was tapped.
                itemView.tag = data
            }
        }
    }

    companion object {
        private const val CLICK_DELAY_MS = 300L
    }
}
