package com.fenriro.sdk.cameraui.ui.widget

import androidx.recyclerview.widget.RecyclerView

import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.domain.CheckableSimpleGalleryResource

import java.util.NoSuchElementException

internal class CameraOverlayViewSetBackgroundMaskThumbs11(
    private val thumbs: List<CheckableSimpleGalleryResource>,
    private val view: CameraOverlayView
) : () -> Unit {

    /**
     * Scrolls to and applies the first checked thumb only. Throws NoSuchElementException when the
     * list is empty or nothing is checked.
     */
    override fun invoke() {
        for (selectedItem in thumbs.withIndex()) {
            if (selectedItem.value.checked) {
                val listView = view.findViewById<RecyclerView>(R.id.bgEffectGalleryListView)
                listView.scrollToPosition(selectedItem.index)
                view.actionCallback?.onApplySelectedBackground(selectedItem.value.data)
                return
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }
}
