/*
 * Shows aspect-ratio choices, each wrapped with a checked flag, and hands a tapped choice to
 * onSettingsClicked. onBind marks the checked row on its image, picks an icon for
 * EditorAspectSettings and stores the settings as the row's tag. The click listener is attached
 * once per holder in init and reads that tag, so a recycled row reports whatever it was last bound
 * to. getItemId supplies stable ids and DIFF_CALLBACK diffs each submitted list.
 */
package com.fenriro.sdk.veui.ui.trimmer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.veui.R

internal class AspectSettingsAdapter(
    val onSettingsClicked: (AspectSettings) -> Unit
) : ListAdapter<CheckableData<AspectSettings>, AbstractViewHolder<CheckableData<AspectSettings>>>(DIFF_CALLBACK) {

    init {
        // This is set in init because RecyclerView refuses this change once the adapter has
        // observers; from then on getItemId must give each row its id.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AbstractViewHolder<CheckableData<AspectSettings>> {
        val context = parent.context
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_aspect_settings, parent, false)
        return AspectViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: AbstractViewHolder<CheckableData<AspectSettings>>,
        position: Int
    ) {
        val item = getItem(position)
        holder.onBind(item)
    }

    override fun getItemId(position: Int): Long {
        val item: CheckableData<AspectSettings> = getItem(position)
        // The id hashes the whole wrapper, settings and checked flag together, widened from Int to
        // Long, so equal wrappers share an id.
        return item.hashCode().toLong()
    }

    inner class AspectViewHolder(view: View) : AbstractViewHolder<CheckableData<AspectSettings>>(view) {
        init {
            // The clicked settings are taken from the tag set in onBind
            containerView.findViewById<LinearLayout>(R.id.aspectSettingsParent)
                .setOneFirePerIntervalClickListener { clicked ->
                    (clicked.tag as? AspectSettings)?.let { settings ->
                        onSettingsClicked(settings)
                    }
                }
        }

        override fun onBind(data: CheckableData<AspectSettings>) {
            val item = data.data
            // Border and activated state both follow the flag, so only the checked row shows them.
            containerView.findViewById<BorderedImageView>(R.id.aspectSettingsImage).drawBorder = data.checked
            containerView.findViewById<BorderedImageView>(R.id.aspectSettingsImage).isActivated = data.checked
            // Only EditorAspectSettings set an icon; for any other AspectSettings the image view
            // keeps what it already shows.
            if (item is EditorAspectSettings) {
                containerView.findViewById<BorderedImageView>(R.id.aspectSettingsImage).setImageResource(getIconRes(item))
            }
            // The description is hidden for every row.
            containerView.findViewById<TextView>(R.id.aspectSettingsDescription).visibility = View.GONE

            // This is set last and read by the click listener from init.
            containerView.findViewById<LinearLayout>(R.id.aspectSettingsParent).tag = item
        }

        /**
         * The when has no else branch, so it compiles only while these six cases cover every
         * EditorAspectSettings subtype; a new subtype needs an icon here.
         */
        private fun getIconRes(item: EditorAspectSettings): Int {
            return when (item) {
                is EditorAspectSettings.Original -> R.drawable.ic_aspect_original
                is EditorAspectSettings.Free -> R.drawable.ic_aspects_free
                is EditorAspectSettings._16_9 -> R.drawable.ic_aspect_16_9
                is EditorAspectSettings._4_3 -> R.drawable.ic_aspect_4_3
                is EditorAspectSettings._4_5 -> R.drawable.ic_aspect_4_5
                is EditorAspectSettings._9_16 -> R.drawable.ic_aspect_9_16
            }
        }
    }
}

/** Items are the same when equal: a changed checked flag makes a new item. */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CheckableData<AspectSettings>>() {
    override fun areItemsTheSame(oldItem: CheckableData<AspectSettings>, newItem: CheckableData<AspectSettings>): Boolean =
        oldItem == newItem

    // DiffUtil asks this only for pairs that areItemsTheSame matched, which are already equal, so
    // each such call returns true.
    override fun areContentsTheSame(oldItem: CheckableData<AspectSettings>, newItem: CheckableData<AspectSettings>): Boolean =
        oldItem == newItem
}
