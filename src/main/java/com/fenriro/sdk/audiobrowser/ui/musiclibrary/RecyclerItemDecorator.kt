/*
 * Offsets each grid cell so the grid's outer edges get the full margin and inner edges half each,
 * which two neighbours add up to one margin.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces a grid of columnsNumber columns by margin around every cell.
 */
class RecyclerItemDecorator(
    private val margin: Int,
    private val columnsNumber: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // With 3 columns and margin 16, position 3 starts a row: left 16, right 8.
        outRect.left = if (position % columnsNumber == 0) margin else margin / 2
        outRect.right = if (position % columnsNumber == columnsNumber - 1) margin else margin / 2
        outRect.bottom = margin
    }
}
