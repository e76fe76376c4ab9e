/*
 * Adds spacing around linear RecyclerView items from an Offset. The leading edge is applied only
 * to the first item, so the trailing edge of each item alone forms the gap between items.
 */
package com.fenriro.sdk.veui.ui

import android.graphics.Rect
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerViewLinearOffsetDecoration(
    private val offset: Offset,
    private val orientation: Int = RecyclerView.HORIZONTAL
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Views without an adapter position, such as removed items, get NO_POSITION (-1) and so
        // never receive the leading offset.
        val position = parent.getChildAdapterPosition(view)

        when (orientation) {
            RecyclerView.HORIZONTAL -> {
                // With left=8 and right=8, the first item gets 8 on both sides and later items get
                // only the right 8, so each gap stays 8.
                if (position == 0) {
                    outRect.left = offset.left
                }
                outRect.top = offset.top
                outRect.right = offset.right
                outRect.bottom = offset.bottom
            }

            RecyclerView.VERTICAL -> {
                if (position == 0) {
                    outRect.top = offset.top
                }
                outRect.left = offset.left
                outRect.right = offset.right
                outRect.bottom = offset.bottom
            }

            else -> Log.w("OffsetDecoration", "Unknown orientation = $orientation")
        }
    }
}
