package com.fenriro.sdk.core.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer

/**
 * Base view holder: the item view is exposed as containerView and each item is bound by onBind.
 */
abstract class AbstractViewHolder<T>(
    override val containerView: View
) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    abstract fun onBind(data: T)
}
