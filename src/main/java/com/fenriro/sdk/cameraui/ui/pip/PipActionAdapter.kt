/*
 * Shows a list of PipLayoutAction items in a RecyclerView and reports taps on them through the
 * constructor callback. Each item is one inflated TitledImageView. ListAdapter diffs each
 * submitted list with DIFF_CALLBACK. Binding writes the icon, the description and the action
 * itself into the view, and the click listener set once per holder reads that action back from the
 * tag, so a recycled holder reports the action it last bound.
 */
package com.fenriro.sdk.cameraui.ui.pip

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.domain.PipLayoutAction
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.widget.TitledImageView

/**
 * Identity and contents both use plain equality, so an action whose fields change counts as one
 * item removed and another inserted, not as an item updated in place.
 */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<PipLayoutAction>() {

    override fun areItemsTheSame(
        oldItem: PipLayoutAction,
        newItem: PipLayoutAction
    ): Boolean =
        oldItem == newItem

    override fun areContentsTheSame(
        oldItem: PipLayoutAction,
        newItem: PipLayoutAction
    ): Boolean =
        oldItem == newItem
}

internal class PipActionAdapter(
    private val onActionClicked: (PipLayoutAction) -> Unit,
) : ListAdapter<PipLayoutAction, AbstractViewHolder<out PipLayoutAction>>(DIFF_CALLBACK) {

    init {
        // Ids come from getItemId below, which is the action's hash code widened to Long, so two
        // equal actions in one list share an id.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AbstractViewHolder<PipLayoutAction> {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.item_pip_action, parent, false)
        return ActionViewHolder(view)
    }

    override fun onBindViewHolder(holder: AbstractViewHolder<out PipLayoutAction>, position: Int) {
        val action = getItem(position)
        // The holder parameter is declared with an out projection, so onBind can't take an
        // argument without this cast; onCreateViewHolder only returns ActionViewHolder, whose type
        // argument is PipLayoutAction.
        @Suppress("UNCHECKED_CAST")
        (holder as AbstractViewHolder<PipLayoutAction>).onBind(action)
    }

    override fun getItemId(position: Int): Long = getItem(position).hashCode().toLong()

    inner class ActionViewHolder(view: View) : AbstractViewHolder<PipLayoutAction>(view) {
        // The root of item_pip_action has to be a TitledImageView, or this cast throws when the
        // holder is created.
        private val actionView = view as TitledImageView

        init {
            // the bound action is kept in the view's tag
            actionView.setOneFirePerIntervalClickListener {
                // The listener is set once per holder and not on each bind, so it reads the action
                // at tap time rather than capturing one.
                onActionClicked(it.tag as PipLayoutAction)
            }
        }

        override fun onBind(data: PipLayoutAction) {
            actionView.setImageResource(
                data.iconRes
            )
            actionView.setDescription(
                actionView.context.getString(
                    data.stringRes
                )
            )

            // Writing the tag on every bind keeps a recycled holder from reporting the action it
            // showed before.
            actionView.tag = data
        }
    }
}
