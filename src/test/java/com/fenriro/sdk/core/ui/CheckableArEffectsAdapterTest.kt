/*
 * Checks CheckableArEffectsAdapter inside a real horizontal RecyclerView attached to a themed
 * activity. The callback set in init records events. On selection it resubmits the list with only
 * the tapped effect checked, standing in for the host. show submits a list, waits until the
 * adapter has taken it, then measures and lays out so the item views exist. Assertions read the
 * title text and border flag of each child view.
 */
package com.fenriro.sdk.core.ui

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckableArEffectsAdapterTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(R.style.Theme_CoreUi) }.setup().get()
    private val adapter = CheckableArEffectsAdapter(R.layout.item_camera_effect)
    private val recycler = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        adapter = this@CheckableArEffectsAdapterTest.adapter
        // Attaching the recycler to the activity gives its items a themed window to inflate into.
        activity.setContentView(this)
    }
    /**
     * Callback calls, in the order they happened.
     */
    private val events = mutableListOf<String>()

    /**
     * The default uri is a local path; a network uri instead leads to a download.
     */
    private fun effect(name: String, checked: Boolean = false, uri: String = "/effects/$name") =
        CheckableArEffect(ArEffect(name = name, uri = uri), checked = checked, uncheckable = false)

    private fun show(list: List<CheckableArEffect>) {
        adapter.submitList(list)
        // ListAdapter diffs on a background thread, then commits on the main looper.
        for (attempt in 0 until 4000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (adapter.currentList == list) break
            Thread.sleep(5)
        }
        // Layout has to run after the list commits, or the children still show the previous list.
        recycler.measure(1080, 300)
        recycler.layout(0, 0, 1080, 300)
    }

    private fun item(index: Int) = recycler.getChildAt(index)

    /**
     * The border marks the checked effect.
     */
    private fun bordered(index: Int) = item(index).findViewById<BorderedImageView>(R.id.effectImageView).drawBorder

    init {
        adapter.actionCallback = object : CheckableArEffectsAdapter.ActionCallback {
            override fun onStartDownloading(checkableEffect: CheckableArEffect, position: Int) {
                events += "download ${checkableEffect.arEffect.name}"
            }

            override fun onCancelDownloading(checkableEffect: CheckableArEffect) = Unit

            override fun onEffectSelected(checkableEffect: CheckableArEffect) {
                events += "select ${checkableEffect.arEffect.name}"
                // Runs inside the click handler, so the list swap and layout are done before
                // performClick returns.
                show(adapter.currentList.map { it.copy(checked = it.arEffect.name == checkableEffect.arEffect.name) })
            }
        }
    }

    @Test
    fun checkedStateMovesToTheTappedEffect() {
        show(listOf(effect("none", checked = true), effect("glasses"), effect("hat")))
        assertEquals(3, recycler.childCount)
        assertEquals("glasses", item(1).findViewById<TextView>(R.id.effectTitleView).text.toString())
        // Only the initially checked effect has a border.
        assertTrue(bordered(0))

        item(1).performClick()

        // A local effect is selected at once, with no download.
        assertEquals(listOf("select glasses"), events)
        assertEquals("glasses", adapter.getCheckedEffect()?.arEffect?.name)
        // The border moves off the first item and onto the tapped one.
        assertFalse(bordered(0))
        assertTrue(bordered(1))
    }

    @Test
    fun networkEffectStartsADownloadAndACheckedOneIgnoresTaps() {
        // The first effect is checked and uncheckable; the second has an https uri.
        show(listOf(effect("none", checked = true).copy(uncheckable = true), effect("cloud", uri = "https://127.0.0.1/cloud.zip")))

        item(1).performClick()
        item(0).performClick()

        // Tapping the network effect only asks for a download; tapping the already checked effect
        // sends nothing.
        assertEquals(listOf("download cloud"), events)
    }

    @Test
    fun effectWithoutUriDoesNotCountAsChecked() {
        show(listOf(effect("none", checked = true, uri = "")))

        // A checked effect with an empty uri does not count.
        assertFalse(adapter.isArEffectChecked())
    }
}
