/*
 * Shows theme names in a RecyclerView, each row with the same preview image and the name as its
 * title. setThemes replaces the whole list and redraws every row.
 */
package com.fenriro.sdk.veui.ui.autocut

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.databinding.ItemAutocutThemeBinding

class AutoCutThemeAdapter() : RecyclerView.Adapter<AutoCutThemeAdapter.ViewHolder>() {

    private var themes: List<String> = emptyList()

    init {
        setHasStableIds(false)
    }

    inner class ViewHolder(private val binding: ItemAutocutThemeBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(item: String) {
            with(binding) {
                autocutThemeImage.setImageResource(R.drawable.preview1)
                themeTitle.setText(item)
            }
        }
    }

    /**
     * Inflated with attachToRoot false because RecyclerView attaches item views itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            ItemAutocutThemeBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // RecyclerView only asks for positions below getItemCount, so indexing the current list
        // stays in range.
        holder.bind(themes[position])
    }

    override fun getItemCount(): Int = themes.size

    fun setThemes(themes: List<String>) {
        this.themes = themes
        // Without this call the RecyclerView keeps showing the old rows.
        notifyDataSetChanged()
    }
}
