/*
 * Lists PIP layout settings, each wrapped in CheckableData, and reports a tapped item as its
 * unwrapped PipLayoutSettings. Each row shows an icon and a label, and the image has a border when
 * the item is checked. Submitted lists are diffed by equality of the whole wrapper. Holders look
 * up their views by id inside containerView. Binding stores the settings in the tag of the parent
 * LinearLayout, and the click listener set in init reads that tag back.
 */
package com.fenriro.sdk.cameraui.ui.pip

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.domain.PipLayoutSettings
import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.widget.BorderedImageView

/**
 * Because the whole wrapper is compared, changing only checked on a layout makes the old and new
 * entries count as different items, not as one item updated in place.
 */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CheckableData<PipLayoutSettings>>() {

    override fun areItemsTheSame(
        oldItem: CheckableData<PipLayoutSettings>,
        newItem: CheckableData<PipLayoutSettings>
    ): Boolean =
        oldItem == newItem

    override fun areContentsTheSame(
        oldItem: CheckableData<PipLayoutSettings>,
        newItem: CheckableData<PipLayoutSettings>
    ): Boolean =
        oldItem == newItem
}

internal class PipLayoutAdapter(
    private val onLayoutClicked: (PipLayoutSettings) -> Unit,
) : ListAdapter<CheckableData<PipLayoutSettings>, AbstractViewHolder<CheckableData<PipLayoutSettings>>>(DIFF_CALLBACK) {

    init {
        // Ids are the wrapper's hash code widened to Long in getItemId, so they follow whatever
        // CheckableData counts as equal.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AbstractViewHolder<CheckableData<PipLayoutSettings>> {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.item_pip_layout, parent, false)
        return ActionViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: AbstractViewHolder<CheckableData<PipLayoutSettings>>,
        position: Int
    ) {
        val action = getItem(position)
        holder.onBind(action)
    }

    override fun getItemId(position: Int): Long = getItem(position).hashCode().toLong()

    inner class ActionViewHolder(view: View) : AbstractViewHolder<CheckableData<PipLayoutSettings>>(view) {

        init {
            // the bound settings are kept in the parent view's tag
            containerView
                .findViewById<LinearLayout>(R.id.pipLayoutSettingParent)
                .setOneFirePerIntervalClickListener {
                    // The cast holds once onBind has run, because onBind stores a
                    // PipLayoutSettings, not the CheckableData wrapper, in this tag.
                    onLayoutClicked(it.tag as PipLayoutSettings)
                }
        }

        override fun onBind(data: CheckableData<PipLayoutSettings>) {
            val action = data.data
            // The border is set on every bind, both on and off, so a recycled holder doesn't keep
            // the border from an item it showed before.
            containerView
                .findViewById<BorderedImageView>(R.id.pipLayoutSettingImage)
                .drawBorder = data.checked

            containerView
                .findViewById<BorderedImageView>(R.id.pipLayoutSettingImage)
                .setImageResource(action.iconRes)
            containerView
                .findViewById<TextView>(R.id.pipLayoutSettingDescription)
                .setText(action.stringRes)

            // Written last so a tap reports the settings bound most recently; this is the same
            // LinearLayout the listener in init is attached to.
            containerView
                .findViewById<LinearLayout>(R.id.pipLayoutSettingParent)
                .tag = action
        }
    }
}
