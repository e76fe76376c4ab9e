package com.fenriro.sdk.core.ext

import android.graphics.Rect
import android.view.View
import com.google.android.material.tabs.TabLayout

/** Where this view is on the screen. */
fun View.getLocationRect(): Rect {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
}

/** Calls [action] with the position of each tab that becomes selected. */
fun TabLayout.doOnTabSelected(action: (position: Int) -> Unit) {
    addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) = action(tab.position)

        override fun onTabUnselected(tab: TabLayout.Tab) = Unit

        override fun onTabReselected(tab: TabLayout.Tab) = Unit
    })
}
