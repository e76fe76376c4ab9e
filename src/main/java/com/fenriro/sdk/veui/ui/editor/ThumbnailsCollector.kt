package com.fenriro.sdk.veui.ui.editor

import android.graphics.Bitmap
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects thumbnails data and updates overlay view
 */
internal class ThumbnailsCollector(private val fragment: EditorFragment) : FlowCollector<List<Bitmap>> {
    override suspend fun emit(value: List<Bitmap>) {
        // Throws if the fragment has no view. If the overlay view is missing, the list is skipped.
        fragment.view!!.findViewById<EditorOverlayView>(R.id.editorOverlayView)
            ?.setThumbs(value)
    }
}
