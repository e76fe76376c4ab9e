package com.fenriro.sdk.veui.ui.trimmer

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for the horizontal list of clip thumbs. A long press starts the drag when
 * [ActionCallback.isDraggingAllowed]; each step reports the move, and the dragged item is
 * reported as selected when the drag starts.
 */
internal class DraggableVideoThumbCallback(
    private val actionCallback: ActionCallback
) : ItemTouchHelper.Callback() {

    interface ActionCallback {
        fun onItemMoved(fromPosition: Int, toPosition: Int)
        fun isDraggingAllowed(): Boolean
        fun changeSelection(position: Int, isSelected: Boolean)
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.START or ItemTouchHelper.END, 0)

    override fun isLongPressDragEnabled(): Boolean = actionCallback.isDraggingAllowed()

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        actionCallback.onItemMoved(viewHolder.absoluteAdapterPosition, target.absoluteAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            actionCallback.changeSelection(viewHolder.absoluteAdapterPosition, true)
        }
    }
}
