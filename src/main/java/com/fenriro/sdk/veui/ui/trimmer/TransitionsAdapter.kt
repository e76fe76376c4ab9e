/*
 * Lists transition effect providers as thumbnails with optional titles, marks the checked one as
 * activated, and hands a tapped provider to onTransitionSelected. onBind stores the provider as
 * the row's tag, and the listener set once in the holder's init reads it back, so a click follows
 * the row's current binding. Ids are hashes of the whole wrapper, and DIFF_CALLBACK matches items
 * only when they are equal.
 */
package com.fenriro.sdk.veui.ui.trimmer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import com.fenriro.sdk.veui.R

internal class TransitionsAdapter(
    val onTransitionSelected: (TransitionEffectProvider<EffectDrawable>) -> Unit
) : ListAdapter<CheckableData<TransitionEffectProvider<EffectDrawable>>, AbstractViewHolder<CheckableData<TransitionEffectProvider<EffectDrawable>>>>(DIFF_CALLBACK) {

    init {
        // This must run before any observer registers, as RecyclerView rejects it afterwards;
        // getItemId then supplies the ids.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // Hashes the wrapper, provider and checked flag together, widened from Int to Long.
        return getItem(position).hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder<CheckableData<TransitionEffectProvider<EffectDrawable>>> {
        val context = parent.context
        // attachToRoot is false because RecyclerView adds the view itself; the parent is still
        // passed so the root's layout params are resolved.
        val view = LayoutInflater.from(context).inflate(R.layout.item_transition, parent, false)
        return TransitionViewHolder(view)
    }

    override fun onBindViewHolder(holder: AbstractViewHolder<CheckableData<TransitionEffectProvider<EffectDrawable>>>, position: Int) {
        val item = getItem(position)
        holder.onBind(item)
    }

    inner class TransitionViewHolder(view: View) : AbstractViewHolder<CheckableData<TransitionEffectProvider<EffectDrawable>>>(view) {
        init {
            // The selected transition is taken from the tag set in onBind
            containerView.findViewById<LinearLayout>(R.id.transitionParent)
                .setOneFirePerIntervalClickListener { clicked ->
                    @Suppress("UNCHECKED_CAST")
                    (clicked.tag as? TransitionEffectProvider<EffectDrawable>)?.let { provider ->
                        onTransitionSelected(provider)
                    }
                }
        }

        override fun onBind(data: CheckableData<TransitionEffectProvider<EffectDrawable>>) {
            val item = data.data

            // The thumbnail frame and the title below both take their activated state from the
            // checked flag.
            containerView.findViewById<FrameLayout>(R.id.transitionItemThumb).isActivated = data.checked

            containerView.findViewById<AppCompatImageView>(R.id.transitionItemImage).setImageResource(item.thumbRes)
            // A titleRes of 0 is not a valid resource id and means no title, so the title view is
            // hidden for it.
            containerView.findViewById<TextView>(R.id.transitionItemTitle).visibility =
                if (item.titleRes != 0) View.VISIBLE else View.GONE
            containerView.findViewById<TextView>(R.id.transitionItemTitle).isActivated = data.checked

            // This is skipped for 0, since setText with resource id 0 throws a
            // Resources.NotFoundException.
            if (item.titleRes != 0) {
                containerView.findViewById<TextView>(R.id.transitionItemTitle).setText(item.titleRes)
            }

            // Read back by the click listener set in init.
            containerView.findViewById<LinearLayout>(R.id.transitionParent).tag = item
        }
    }
}

/** Items are the same when equal: a changed checked flag makes a new item. */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CheckableData<TransitionEffectProvider<EffectDrawable>>>() {
    override fun areItemsTheSame(oldItem: CheckableData<TransitionEffectProvider<EffectDrawable>>, newItem: CheckableData<TransitionEffectProvider<EffectDrawable>>): Boolean =
        oldItem == newItem

    // Called only for pairs that areItemsTheSame found equal, so each call here returns true.
    override fun areContentsTheSame(oldItem: CheckableData<TransitionEffectProvider<EffectDrawable>>, newItem: CheckableData<TransitionEffectProvider<EffectDrawable>>): Boolean =
        oldItem == newItem
}
