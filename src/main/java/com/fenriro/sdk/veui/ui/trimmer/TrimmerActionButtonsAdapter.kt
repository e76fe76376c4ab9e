/*
 * Shows trimmer actions as icon-and-label buttons, activated when checked, and passes a tapped
 * action to onActionClicked. onBind stores the action as the button's tag, and the onClick lambda
 * shared by all holders reads it back. A handled click clears isClickable and posts a reset on the
 * view's handler, so one gate covers every button of the adapter. Unlike the other trimmer
 * adapters, this one does not use stable ids.
 */
package com.fenriro.sdk.veui.ui.trimmer

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.core.ui.ext.postAfter
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.TrimmerAction

internal class TrimmerActionButtonsAdapter(
    private val onActionClicked: (TrimmerAction) -> Unit
) : ListAdapter<CheckableData<TrimmerAction>, AbstractViewHolder<CheckableData<TrimmerAction>>>(DIFF_CALLBACK) {

    companion object {
        /**
         * The delay passed to postAfter before clicks are accepted again.
         */
        private const val CLICK_DELAY_MS = 300L
    }

    /**
     * One flag serves the whole adapter, so a tap on any button blocks taps on all of them.
     */
    private var isClickable = true

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AbstractViewHolder<CheckableData<TrimmerAction>> {
        val view = parent.context.getLayoutInflater()
            .inflate(R.layout.item_trimmer_action_button, parent, false)
        return ActionButtonViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: AbstractViewHolder<CheckableData<TrimmerAction>>,
        position: Int
    ) {
        val action = currentList[position]
        holder.onBind(action)
    }

    /**
     * The flag is cleared before the reset is posted, so any click during the wait sees false.
     */
    private fun delayClickEvents(handler: Handler) {
        isClickable = false
        handler.postAfter(CLICK_DELAY_MS) {
            isClickable = true
        }
    }

    private inner class ActionButtonViewHolder(
        itemView: View
    ) : AbstractViewHolder<CheckableData<TrimmerAction>>(itemView) {
        init {
            // onClick is declared below in the adapter, yet it is already set here because holders
            // are created only after the adapter is constructed.
            containerView.setOneFirePerIntervalClickListener(onClick = onClick)
        }

        override fun onBind(action: CheckableData<TrimmerAction>) {
            containerView.isActivated = action.checked
            containerView.findViewById<ImageView>(R.id.trimmerActionButtonIcon)
                .setImageResource(action.data.iconResId)
            containerView.findViewById<AppCompatTextView>(R.id.trimmerActionButtonLabel).text =
                containerView.context.getString(action.data.nameResId)
            // Read by onClick to find which action was tapped.
            containerView.tag = action.data
        }
    }

    // Clicks are ignored until CLICK_DELAY_MS has passed since the last handled one
    private val onClick: (View) -> Unit = {
        if (isClickable) {
            // The gate closes before onActionClicked runs: taps at 0 ms and 200 ms give one
            // action, and a tap at 350 ms gives a second.
            delayClickEvents(handler = it.handler)
            (it.tag as? TrimmerAction)?.let { action ->
                onActionClicked(action)
            }
        }
    }
}

/** Items are the same when equal: a changed checked flag makes a new item. */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CheckableData<TrimmerAction>>() {
    override fun areItemsTheSame(oldItem: CheckableData<TrimmerAction>, newItem: CheckableData<TrimmerAction>): Boolean =
        oldItem == newItem

    override fun areContentsTheSame(oldItem: CheckableData<TrimmerAction>, newItem: CheckableData<TrimmerAction>): Boolean =
        oldItem == newItem
}
