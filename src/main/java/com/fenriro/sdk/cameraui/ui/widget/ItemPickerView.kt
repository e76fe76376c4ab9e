package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A row of items of which one is selected: tapping an item selects it and tells the callback.
 */
class ItemPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface ActionCallback {
        fun onSelectionChanged(view: View)
    }

    private var callback: ActionCallback? = null

    fun setItems(items: List<View>) {
        removeAllViews()
        items.forEach { item ->
            item.setOnClickListener { select(item) }
            addView(item)
        }
    }

    fun setChangeCallback(callback: ActionCallback) {
        this.callback = callback
    }

    /**
     * Selects the item whose tag equals [tag]; nothing changes when none does. The callback hears
     * only the user's picks, so a caller that shows its own state here is not told it back.
     */
    fun setSelectedByTag(tag: Any) {
        (0 until childCount).map(::getChildAt).firstOrNull { it.tag == tag }?.let { select(it, notify = false) }
    }

    private fun select(item: View, notify: Boolean = true) {
        (0 until childCount).forEach { getChildAt(it).isSelected = getChildAt(it) == item }
        if (notify) callback?.onSelectionChanged(item)
    }
}
