/*
 * One Robolectric test shows TextOnMaskFragment in TextHostActivity, with Koin supplying a
 * TextOnVideoColorProvider and a TextOnMaskHandler that records each applyText call. Typing "Mask"
 * and tapping Done is expected to hand over exactly that text with the white text colour, since no
 * colour is picked first.
 */
package com.fenriro.sdk.veui.ui.text

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.fenriro.sdk.core.data.TextOnMaskHandler
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TextOnMaskFragmentTest {

    /**
     * Each text and colour pair given to applyText, in call order.
     */
    private val applied = mutableListOf<Pair<String, Int>>()

    @Before
    fun setUp() {
        // The license JSON names a client and lists no features.
        LicenseTestHelper.grant("""{"client_id": "test", "features": []}""")
        startKoin {
            modules(module {
                single { TextOnVideoColorProvider() }
                single<TextOnMaskHandler> {
                    object : TextOnMaskHandler {
                        override fun applyText(text: String, color: Int) { applied += text to color }
                    }
                }
            })
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        LicenseTestHelper.reset()
    }

    @Test
    fun doneHandsTextAndForegroundColourToTheMaskHandler() {
        val host = Robolectric.buildActivity(TextHostActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, TextOnMaskFragment.newInstance(), TextOnMaskFragment.TAG)
            .commitNow()
        // Runs the work queued by adding the fragment before the input and Done views are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()

        host.findViewById<EditText>(R.id.editorTextInputText).setText("Mask")
        host.findViewById<View>(R.id.editorTextDoneBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // No colour was chosen, so the white colour resolved through ContextCompat is expected as
        // the default foreground.
        assertEquals(listOf("Mask" to ContextCompat.getColor(host, R.color.text_on_video_white)), applied)
    }
}
