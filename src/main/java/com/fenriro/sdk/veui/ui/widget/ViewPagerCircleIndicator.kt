/*
 * Shows one dot per ViewPager page in a centred horizontal row and animates which dot is selected.
 * setViewPager sizes the row to the adapter's count and sets every dot's initial state with
 * zero-duration animators. It then registers a listener whose page selections drive
 * animateSelection. The selected dot runs the animator resource as loaded, while deselected dots
 * run a copy with ReverseInterpolator applied. lastSelectedPosition is the state both paths share
 * to know which dot to switch back.
 */
package com.fenriro.sdk.veui.ui.widget

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.AnimatorRes
import androidx.annotation.DrawableRes
import androidx.viewpager.widget.ViewPager
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.core.ui.ext.stopIfRunning
import com.fenriro.sdk.veui.ui.widget.animator.ReverseInterpolator

/**
 * Custom view pager indicator.
 */
class ViewPagerCircleIndicator @JvmOverloads constructor(
    context: Context,
    set: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, set, defStyle) {

    private val indicatorSize =
        context.resources.getDimensionPixelSize(R.dimen.viewpager_circle_indicator_size)
    private val indicatorMargin = indicatorSize

    @DrawableRes
    private val indicatorBackgroundResId = R.drawable.ic_indicator_circle

    @AnimatorRes
    private val animatorRes = context.getResIdFromAttr(R.attr.editorCircleIndicatorAnimator)
    /**
     * Four animators are loaded from the same theme-resolved resource because each animator has
     * one target at a time. The instant pair has duration zero, so it sets states without visible
     * motion.
     */
    private val animatorOut: Animator =
        AnimatorInflater.loadAnimator(context, animatorRes)
    private val animatorIn = AnimatorInflater.loadAnimator(context, animatorRes).apply {
        interpolator = ReverseInterpolator()
    }
    private val instantAnimatorOut =
        AnimatorInflater.loadAnimator(context, animatorRes).apply {
            duration = 0
        }
    private val instantAnimatorIn =
        AnimatorInflater.loadAnimator(context, animatorRes).apply {
            interpolator = ReverseInterpolator()
            duration = 0
        }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {

        override fun onPageScrollStateChanged(state: Int) {
            // Ignore.
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Ignore.
        }

        override fun onPageSelected(position: Int) {
            animateSelection(position)
        }
    }
    /**
     * Stays -1 until createIndicators runs, meaning no dot is selected yet.
     */
    private var lastSelectedPosition: Int = -1

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }


    fun setViewPager(viewPager: ViewPager) {
        // Without an adapter the call returns with no dots and no listener.
        val adapter = viewPager.adapter ?: return
        createIndicators(adapter.count, viewPager.currentItem)

        viewPager.addOnPageChangeListener(pageChangeListener)
        // Right after createIndicators this call changes nothing, because lastSelectedPosition
        // already equals the current item.
        pageChangeListener.onPageSelected(viewPager.currentItem)
    }

    private fun createIndicators(count: Int, currentPosition: Int = 0) {
        instantAnimatorOut.stopIfRunning()
        instantAnimatorIn.stopIfRunning()
        // Existing dots are reused: surplus ones are trimmed from the end and only the shortfall
        // is added, so a count of 3 over 5 children removes children 3 and 4.
        if (count < childCount) {
            removeViews(count, childCount - count)
        } else if (count > childCount) {
            val addCount = count - childCount
            for (i in 0 until addCount) {
                addIndicator()
            }
        }
        for (i in 0 until count) {
            val indicatorView = getChildAt(i)
            indicatorView.setBackgroundResource(indicatorBackgroundResId)
            if (currentPosition == i) {
                instantAnimatorOut.setTarget(indicatorView)
                instantAnimatorOut.start()
            } else {
                instantAnimatorIn.setTarget(indicatorView)
                instantAnimatorIn.start()
            }
        }
        lastSelectedPosition = currentPosition
    }

    private fun animateSelection(position: Int) {
        // For example, going from page 0 to page 2 runs animatorIn on child 0 and animatorOut on
        // child 2, then records 2. Reselecting the current page is ignored.
        if (lastSelectedPosition != position && position >= 0 && position <= childCount) {
            animatorIn.stopIfRunning()
            animatorOut.stopIfRunning()
            animatorIn.setTarget(getChildAt(lastSelectedPosition))
            animatorIn.start()
            animatorOut.setTarget(getChildAt(position))
            animatorOut.start()
            lastSelectedPosition = position
        }
    }

    private fun addIndicator() {
        val indicatorView = View(context)
        val layoutParams = generateDefaultLayoutParams()
        layoutParams.width = indicatorSize
        layoutParams.height = indicatorSize
        // Each side gets half the dot size, so neighbouring dots sit one dot width apart; for
        // example, 8px dots with 4px margins leave 8px gaps.
        layoutParams.leftMargin = indicatorMargin / 2
        layoutParams.rightMargin = indicatorMargin / 2
        addView(indicatorView, layoutParams)
    }

}
