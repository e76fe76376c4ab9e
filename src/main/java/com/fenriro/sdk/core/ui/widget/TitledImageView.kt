/*
 * Builds a compound widget from an inflated layout: an image (a PermanentImageView) and a text
 * container, with a description and a subtitle TextView, all in this LinearLayout. The constructor
 * reads the TitledImageView styled attributes once. It uses them to size and fill the image, set
 * its permanent state and style both texts, then releases the attribute array. The
 * descriptionPosition field ties the parts together: setDescriptionPosition sets orientation,
 * padding and child order and records the position, and setDescription and setSubtitle read it to
 * decide visibility. The position must therefore be set before the texts.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.updateLayoutParams
import com.fenriro.sdk.core.ui.R

class TitledImageView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attr, defStyle) {

    companion object {
        private const val TAG = "TitledImageView"
        const val DEFAULT_SHADOW_RADIUS = 2f
        const val DEFAULT_SHADOW_DX = 1f
        const val DEFAULT_SHADOW_DY = 1f
        /**
         * Passed to TextView.marqueeRepeatLimit, where -1 makes the marquee repeat indefinitely.
         */
        const val DEFAULT_TICKER_REPEAT_LIMIT = -1
        /**
         * Length in pixels of the horizontal fading edge used with the marquee, for both
         * description and subtitle.
         */
        const val DEFAULT_TICKER_FADE_PX = 16
        /**
         * Parsed with Color.parseColor each time a shadow is applied, and shared by the
         * description and subtitle shadows.
         */
        const val DEFAULT_SHADOW_COLOR = "#4c000000"
    }

    enum class DescriptionPosition(val id: Int) {
        START(0),
        BOTTOM(1),
        END(2),
        NONE(3);

        companion object {
            /**
             * Maps the integer from the descriptionPosition attribute back to an entry; first
             * throws NoSuchElementException when no entry has that id, for example 4.
             */
            fun getFromId(id: Int) = values().first { it.id == id }
        }
    }

    /**
     * Read by setDescription and setSubtitle: while it is NONE, both texts stay GONE whatever
     * their content.
     */
    private var descriptionPosition = DescriptionPosition.NONE
    private var usePermanentIcon: Boolean = false
    /**
     * Only set from the subtitleAvailable attribute in init; nothing in this class reads it to
     * change subtitle visibility.
     */
    var subtitleAvailable: Boolean = false

    init {
        orientation = VERTICAL
        inflate(context, R.layout.view_control, this)

        // The TypedArray is recycled at the end of init, so every attribute read must come before
        // that call.
        val a = context.obtainStyledAttributes(attr, R.styleable.TitledImageView)
        usePermanentIcon = a.getBoolean(R.styleable.TitledImageView_alwaysPermanentIcon, false)
        val permanentIcon = a.getDrawable(R.styleable.TitledImageView_permanentIcon)
        // A missing iconWidth or iconHeight yields 0, and that value is applied as-is to the
        // image's layout width and height below.
        val imageWidth: Int = a.getDimensionPixelOffset(R.styleable.TitledImageView_iconWidth, 0)
        val imageHeight: Int = a.getDimensionPixelOffset(R.styleable.TitledImageView_iconHeight, 0)

        findViewById<PermanentImageView>(R.id.titledImageImage).updateLayoutParams {
            height = imageHeight
            width = imageWidth
        }

        permanentIcon?.let {
            findViewById<PermanentImageView>(R.id.titledImageImage).setImageDrawable(it)
        }
        // Applied whether or not a permanentIcon drawable was given.
        findViewById<PermanentImageView>(R.id.titledImageImage).permanentState = usePermanentIcon

        // Fixes the content description here; setContentDescription later ignores changes while
        // usePermanentIcon is true.
        if (usePermanentIcon) {
            contentDescription =
                context.getString(R.string.titled_image_icon_cd_permanent)
        }

        val marginEnd = a.getDimensionPixelSize(R.styleable.TitledImageView_descriptionMarginEnd, 0)
        val marginStart = a.getDimensionPixelSize(R.styleable.TitledImageView_descriptionMarginStart, 0)
        // A missing attribute falls back to NONE, which leaves both texts hidden.
        val descriptionPosition = DescriptionPosition.getFromId(
            a.getInt(
                R.styleable.TitledImageView_descriptionPosition,
                DescriptionPosition.NONE.id
            )
        )
        // Must run before setDescription and setSubtitle, because they read the stored position to
        // choose VISIBLE or GONE.
        setDescriptionPosition(descriptionPosition, marginStart, marginEnd)

        // A missing attribute becomes an empty string, which makes setDescription hide the text.
        val description = a.getString(R.styleable.TitledImageView_description) ?: ""
        setDescription(description)

        // A missing size yields 0, which is set as a 0 px text size.
        val descriptionSize = a.getDimensionPixelSize(R.styleable.TitledImageView_descriptionSize, 0)
        findViewById<TextView>(R.id.titledImageText).setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionSize.toFloat())

        val descriptionColors = a.getColorStateList(R.styleable.TitledImageView_descriptionColor) ?: ColorStateList.valueOf(Color.WHITE)
        findViewById<TextView>(R.id.titledImageText).setTextColor(descriptionColors)

        // A resource id of 0 means no typeface was given, so the layout's typeface stays.
        val typefaceId = a.getResourceId(R.styleable.TitledImageView_descriptionTypeface, 0)
        if (typefaceId != 0) {
            findViewById<TextView>(R.id.titledImageText).typeface = ResourcesCompat.getFont(context, typefaceId)
        }

        val applyShadow = a.getBoolean(R.styleable.TitledImageView_descriptionApplyShadow, false)
        if (applyShadow) {
            findViewById<TextView>(R.id.titledImageText).setShadowLayer(
                DEFAULT_SHADOW_RADIUS,
                DEFAULT_SHADOW_DX,
                DEFAULT_SHADOW_DY,
                Color.parseColor(DEFAULT_SHADOW_COLOR)
            )
        }

        val applyMarquee = a.getBoolean(R.styleable.TitledImageView_descriptionApplyMarquee, false)
        // The marquee only scrolls on a single line with ellipsize MARQUEE and when the view is
        // selected, hence setSingleLine and isSelected = true.
        if (applyMarquee) {
            findViewById<TextView>(R.id.titledImageText).apply {
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.MARQUEE
                marqueeRepeatLimit = DEFAULT_TICKER_REPEAT_LIMIT
                isHorizontalFadingEdgeEnabled = true
                setFadingEdgeLength(DEFAULT_TICKER_FADE_PX)
                isSelected = true
            }
        }

        // Defaults to inheriting alignment from the parent when the attribute is absent.
        val alignment = a.getInteger(R.styleable.TitledImageView_descriptionAlignment, TEXT_ALIGNMENT_INHERIT)
        findViewById<TextView>(R.id.titledImageText).textAlignment = alignment

        val subtitle = a.getString(R.styleable.TitledImageView_subtitle) ?: ""
        setSubtitle(subtitle)

        // Read after setSubtitle, so it has no effect on the visibility chosen there.
        subtitleAvailable = a.getBoolean(R.styleable.TitledImageView_subtitleAvailable, false)

        val subtitleSize = a.getDimensionPixelSize(R.styleable.TitledImageView_subtitleSize, 0)
        findViewById<TextView>(R.id.titledImageTextSubtitle).setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize.toFloat())

        val subtitleColors = a.getColorStateList(R.styleable.TitledImageView_subtitleColor) ?: ColorStateList.valueOf(Color.WHITE)
        findViewById<TextView>(R.id.titledImageTextSubtitle).setTextColor(subtitleColors)

        val subtitleId = a.getResourceId(R.styleable.TitledImageView_subtitleTypeface, 0)
        if (subtitleId != 0) {
            findViewById<TextView>(R.id.titledImageTextSubtitle).typeface = ResourcesCompat.getFont(context, subtitleId)
        }

        val applySubtitleShadow = a.getBoolean(R.styleable.TitledImageView_subtitleApplyShadow, false)
        if (applySubtitleShadow) {
            findViewById<TextView>(R.id.titledImageTextSubtitle).setShadowLayer(
                DEFAULT_SHADOW_RADIUS,
                DEFAULT_SHADOW_DX,
                DEFAULT_SHADOW_DY,
                Color.parseColor(DEFAULT_SHADOW_COLOR)
            )
        }

        val applyMarqueeSubtitle = a.getBoolean(R.styleable.TitledImageView_subtitleApplyMarquee, false)
        if (applyMarqueeSubtitle) {
            findViewById<TextView>(R.id.titledImageTextSubtitle).apply {
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.MARQUEE
                marqueeRepeatLimit = DEFAULT_TICKER_REPEAT_LIMIT
                isHorizontalFadingEdgeEnabled = true
                setFadingEdgeLength(DEFAULT_TICKER_FADE_PX)
                isSelected = true
            }
        }

        // Releases the TypedArray; reading from it after this point is not allowed.
        a.recycle()
    }

    /**
     * Looks the view up on each access rather than caching it.
     */
    val imageView: ImageView
        get() = findViewById<PermanentImageView>(R.id.titledImageImage)

    fun setImageResource(@DrawableRes resId: Int) {
        findViewById<PermanentImageView>(R.id.titledImageImage).setImageResource(resId)
    }

    fun setImageBackgroundResource(@DrawableRes resId: Int) {
        findViewById<PermanentImageView>(R.id.titledImageImage).setBackgroundResource(resId)
    }

    /**
     * Visibility depends on both the stored position and the text. With BOTTOM and "Wi-Fi" the
     * view is VISIBLE; with NONE, or with an empty string, it is GONE.
     */
    fun setDescription(descriptionText: String) {
        findViewById<TextView>(R.id.titledImageText).apply {
            visibility = if (
                descriptionPosition != DescriptionPosition.NONE &&
                descriptionText.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        findViewById<TextView>(R.id.titledImageText).text = descriptionText
    }

    val description: CharSequence
        get() = findViewById<TextView>(R.id.titledImageText).text

    fun setDescriptionGravity(gravity: Int) {
        findViewById<LinearLayout>(R.id.titledImageTextContainer).gravity = gravity
    }

    /**
     * The margins become relative padding on the text container. For START and END they are start
     * and end padding. For BOTTOM they are reused as top and bottom padding. NONE only logs and
     * leaves orientation, order and padding unchanged, but is still stored, so later texts are
     * hidden.
     */
    fun setDescriptionPosition(descriptionPosition: DescriptionPosition, descriptionMarginStart: Int, descriptionMarginEnd: Int) {
        this.descriptionPosition = descriptionPosition
        when (descriptionPosition) {
            DescriptionPosition.NONE -> Log.w(TAG, "Unhandled state - $descriptionPosition")

            DescriptionPosition.START -> {
                orientation = HORIZONTAL
                // START needs the text container as the first child, so the children are reversed
                // when it is not.
                reverseChildren(true)
                findViewById<LinearLayout>(R.id.titledImageTextContainer).setPaddingRelative(descriptionMarginStart, 0, descriptionMarginEnd, 0)
                findViewById<PermanentImageView>(R.id.titledImageImage).updateLayoutParams<LinearLayout.LayoutParams> {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }

            DescriptionPosition.BOTTOM -> {
                orientation = VERTICAL
                reverseChildren(false)
                findViewById<LinearLayout>(R.id.titledImageTextContainer).setPaddingRelative(0, descriptionMarginStart, 0, descriptionMarginEnd)
            }

            DescriptionPosition.END -> {
                orientation = HORIZONTAL
                reverseChildren(false)
                findViewById<LinearLayout>(R.id.titledImageTextContainer).setPaddingRelative(descriptionMarginStart, 0, descriptionMarginEnd, 0)
                findViewById<PermanentImageView>(R.id.titledImageImage).updateLayoutParams<LinearLayout.LayoutParams> {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
        }
    }

    /**
     * This is an overload taking a string resource, not an override of View.setContentDescription;
     * it is ignored while usePermanentIcon is true, which keeps the description set in init.
     */
    fun setContentDescription(@StringRes descResId: Int) {
        if (!usePermanentIcon) {
            contentDescription = context.getString(descResId)
        }
    }

    /**
     * Uses the same rule as setDescription: GONE when the position is NONE or the text is empty.
     */
    fun setSubtitle(subtitleText: String) {
        findViewById<TextView>(R.id.titledImageTextSubtitle).apply {
            visibility = if (
                descriptionPosition != DescriptionPosition.NONE &&
                subtitleText.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        findViewById<TextView>(R.id.titledImageTextSubtitle).text = subtitleText
    }

    // Reverses the children when the text container's position doesn't match the required order
    private fun reverseChildren(requireReversedOrder: Boolean) {
        // Walking from the last index down, each child is removed and appended. For [A, B, C] this
        // gives [A, B, C], then [A, C, B], then [C, B, A], a full reversal.
        if ((requireReversedOrder && (getChildAt(0) != findViewById<LinearLayout>(R.id.titledImageTextContainer)))
            ||
            (!requireReversedOrder && (getChildAt(0) == findViewById<LinearLayout>(R.id.titledImageTextContainer)))) {
            for (i in childCount - 1 downTo 0) {
                val view = getChildAt(i)
                removeViewAt(i)
                addView(view)
            }
        }
    }
}
