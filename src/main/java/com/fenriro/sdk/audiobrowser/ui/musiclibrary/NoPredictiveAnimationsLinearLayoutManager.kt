package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A vertical list without predictive item animations, so the load-more row can change in place.
 */
class NoPredictiveAnimationsLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
