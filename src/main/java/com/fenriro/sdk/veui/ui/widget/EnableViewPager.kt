/*
 * ViewPager that ignores all touch input while disabled: returning true marks each event as
 * handled without passing it on, so neither swipes nor child taps happen; when enabled, it behaves
 * as a plain ViewPager.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class EnableViewPager @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewPager(context, attrs) {
    // While disabled, touch events are consumed without being dispatched
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return if (!isEnabled) {
            true
        } else {
            super.dispatchTouchEvent(ev)
        }
    }
}
