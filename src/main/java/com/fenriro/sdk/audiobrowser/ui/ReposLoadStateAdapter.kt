/*
 * Shows at most one list item, whose look follows placeholderState: a progress bar while Loading,
 * a load-more control in LoadMore, and no item at all when Idle. Setting the property compares the
 * old and new states and sends the matching insert, remove or change notification for position 0
 * before it stores the new value, so getItemCount and the RecyclerView stay in step. Each view
 * holder wires its load-more click to the onLoadMore callback once, when it is created.
 */
package com.fenriro.sdk.audiobrowser.ui

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_load_more.view.*

class ReposLoadStateAdapter(
    private val onLoadMore: () -> Unit
) : RecyclerView.Adapter<ReposLoadStateAdapter.ReposLoadStateViewHolder>() {

    var placeholderState: PlaceholderState = PlaceholderState.Idle
        set(loadState) {
            // Only a real change is handled, and the old state is read before it is overwritten;
            // for example, Loading to LoadMore keeps the single item and gives
            // notifyItemChanged(0), while LoadMore to Idle gives notifyItemRemoved(0).
            if (field != loadState) {
                val wasDisplayed = displayLoadStateAsItem(field)
                val shouldDisplay = displayLoadStateAsItem(loadState)
                if (wasDisplayed && !shouldDisplay) {
                    notifyItemRemoved(0)
                } else if (shouldDisplay && !wasDisplayed) {
                    notifyItemInserted(0)
                } else if (wasDisplayed && shouldDisplay) {
                    notifyItemChanged(0)
                }
                field = loadState
            }
        }

    override fun onBindViewHolder(holder: ReposLoadStateViewHolder, position: Int) {
        holder.bind(placeholderState)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ReposLoadStateViewHolder = ReposLoadStateViewHolder(
        parent.context.getLayoutInflater()
            .inflate(R.layout.item_load_more, parent, false),
        onLoadMore
    )

    // A single fixed view type, using the layout id as its value.
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_load_more
    }

    override fun getItemCount(): Int {
        return if (displayLoadStateAsItem(placeholderState)) 1 else 0
    }

    private fun displayLoadStateAsItem(loadState: PlaceholderState): Boolean {
        return loadState is PlaceholderState.LoadMore ||
                loadState is PlaceholderState.Loading
    }

    class ReposLoadStateViewHolder(
        override val containerView: View,
        onLoadMore: () -> Unit
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        init {
            containerView.loadMore.setOneFirePerIntervalClickListener { onLoadMore() }
        }

        /**
         * The adapter never binds Idle, because it shows no item in that state.
         */
        fun bind(item: PlaceholderState) {
            when (item) {
                PlaceholderState.Loading -> {
                    containerView.loadMore.visibility = View.GONE
                    containerView.progressBar.visibility = View.VISIBLE
                }

                is PlaceholderState.LoadMore -> {
                    containerView.loadMore.visibility = View.VISIBLE
                    containerView.progressBar.visibility = View.GONE
                }

                PlaceholderState.Idle -> {
                    containerView.loadMore.visibility = View.GONE
                    containerView.progressBar.visibility = View.GONE
                }
            }
        }
    }
}
