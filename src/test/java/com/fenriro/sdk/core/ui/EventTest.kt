/*
 * Checks Event, which hands out its content once, and observeEvent, which passes a LiveData's
 * event on only while it is unhandled.
 */
package com.fenriro.sdk.core.ui

import androidx.lifecycle.MutableLiveData
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.core.ui.ext.observeEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventTest {

    @Test
    fun contentIsHandedOutOnceButCanAlwaysBePeeked() {
        val event = Event("saved")

        assertEquals("saved", event.getContentIfNotHandled())
        // The second read gets null because the first one marked the event handled.
        assertNull(event.getContentIfNotHandled())
        assertEquals("saved", event.peekContent())
    }

    @Test
    fun observeEventSkipsHandledEvents() {
        val data = MutableLiveData<Event<Unit>>()
        val received = mutableListOf<Unit>()
        val owner = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.Theme_CoreUi) }.setup().get()
        data.observeEvent(owner) { received += it }

        // Posting goes through the main looper, so the queue must be idled before the observer
        // sees it.
        data.postEmptyEvent()
        shadowOf(Looper.getMainLooper()).idle()
        // Setting the same event again notifies the observer again, but the event is already
        // handled, so nothing new is received.
        data.value = data.value

        assertEquals(1, received.size)
    }
}
