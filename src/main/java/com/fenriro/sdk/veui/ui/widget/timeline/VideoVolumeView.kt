/*
 * Inflates a layout with a tinted volume icon and a text view, both styled by attributes. The text
 * size is tied to the timeline height: with a 96 px timeline, factor 0.5 and scaledDensity 2, the
 * text is 24 sp, or 48 px. The init block reads every attribute before initIconView and
 * initTextView use them, and setVolumeText only replaces the text.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.fenriro.sdk.veui.R

class VideoVolumeView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attr, defStyle) {

    private val volumeIconResId: Int
    private val volumeColor: Int
    private val textSizeFactor: Float

    private val timelineHeight: Int

    init {
        // The layout is inflated first so the findViewById calls below can find the icon and text
        // views.
        inflate(context, R.layout.view_video_volume, this)

        // The defaults are the ic_default icon, white tint, no background and a factor of 0.5.
        with(context.obtainStyledAttributes(attr, R.styleable.VideoVolumeView)) {
            volumeIconResId = getResourceId(
                R.styleable.VideoVolumeView_timeline_video_volume_icon,
                R.drawable.ic_default
            )
            volumeColor = getColor(
                R.styleable.VideoVolumeView_timeline_video_volume_color,
                ContextCompat.getColor(context, R.color.white)
            )
            setBackgroundResource(
                getResourceId(
                    R.styleable.VideoVolumeView_timeline_video_volume_background,
                    0
                )
            )
            textSizeFactor = getFloat(
                R.styleable.VideoVolumeView_timeline_video_volume_text_size_factor,
                DEFAULT_TEXT_SIZE_FACTOR
            )
            // Each typed array is recycled after its values are read.
            recycle()
        }

        // The timeline height comes from the TimelineContainerView attribute set and falls back to
        // the timeline_video_height dimension.
        with(context.obtainStyledAttributes(attr, R.styleable.TimelineContainerView)) {
            timelineHeight = getDimensionPixelSize(
                R.styleable.TimelineContainerView_timeline_video_timeline_height,
                context.resources.getDimensionPixelSize(R.dimen.timeline_video_height)
            )
            recycle()
        }

        initIconView()
        initTextView()
    }

    private fun initTextView() {
        // Dividing pixels by scaledDensity converts to sp, since the textSize setter takes sp.
        val sizeSp = timelineHeight * textSizeFactor / resources.displayMetrics.scaledDensity
        findViewById<TextView>(R.id.videoVolumeTextView).setTextColor(volumeColor)
        findViewById<TextView>(R.id.videoVolumeTextView).textSize = sizeSp
    }

    private fun initIconView() {
        @Suppress("DEPRECATION")
        val volumeIcon = context.resources.getDrawable(volumeIconResId, null)
        DrawableCompat.setTint(volumeIcon, volumeColor)
        findViewById<ImageView>(R.id.videoVolumeIconView).setImageDrawable(volumeIcon)
    }

    fun setVolumeText(text: String) {
        findViewById<TextView>(R.id.videoVolumeTextView).text = text
    }

    companion object {
        private const val DEFAULT_TEXT_SIZE_FACTOR = 0.5f
    }
}
