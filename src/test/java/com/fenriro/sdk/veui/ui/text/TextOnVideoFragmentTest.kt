/*
 * Robolectric tests put TextOnVideoFragment in TextHostActivity, which records added and removed
 * text effects and Done calls. Koin is given the test's own view model, so setting textFontsData
 * from the test feeds the fragment's font list. The first test types text and picks colour, font
 * and alignment, then reopens with empty text to check that nothing is added. The second edits an
 * existing effect, clears its text, and expects the effect to be removed. pick() lays out a
 * RecyclerView by hand so a row can be tapped.
 */
package com.fenriro.sdk.veui.ui.text

import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.os.Looper
import android.os.ParcelUuid
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.domain.DraftConfig
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoTypeface
import com.fenriro.sdk.veui.ui.OnTextEffectChangeHandler
import com.fenriro.sdk.veui.ui.TextOnVideoAlignment
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import com.fenriro.sdk.veui.ui.editor.EditorTestKit
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Hosts the text editor as the editor screen does and records what it hands back. */
class TextHostActivity : AppCompatActivity(), OnTextEffectChangeHandler {
    /**
     * Appearance params of each added effect; the bitmap and scale passed with them are dropped.
     */
    val added = mutableListOf<TextOnVideoAppearanceParams>()
    val removed = mutableListOf<ObjectEffect.TextEffect>()
    /**
     * Counts onTextEditorDone calls on this host only, so each host opened in a test starts at
     * zero.
     */
    var done = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_CoreUi)
        super.onCreate(savedInstanceState)
    }

    /**
     * Edits to an effect are ignored; neither test goes through this callback.
     */
    override fun onTextEditorEffectChanged(effect: ObjectEffect.TextEffect) {}
    override fun onTextEditorEffectAdded(bitmap: Bitmap, appearanceParams: TextOnVideoAppearanceParams, defaultScale: Float) {
        added += appearanceParams
    }
    override fun onTextEditorEffectRemoved(effect: ObjectEffect.TextEffect) { removed += effect }
    override fun onTextEditorDone() { done++ }
}

@RunWith(RobolectricTestRunner::class)
class TextOnVideoFragmentTest : EditorTestKit() {

    @After
    fun stop() = stopKoin()

    @Test
    fun typedTextWithColourFontAndAlignmentIsHandedBackAndEmptyTextAddsNothing() {
        val vm = viewModel(DraftConfig.DISABLED)
        // The same vm instance is returned for every request, so the fragment and the test share
        // one view model.
        startKoin { modules(module { viewModel { vm }; single { TextOnVideoColorProvider() } }) }
        val host = open()
        // Fonts are set after the fragment opens and the looper is idled, so the list holds Sans
        // at position 0 and Serif at position 1.
        vm.textFontsData.value = listOf(TextOnVideoTypeface("Sans", Typeface.SANS_SERIF), TextOnVideoTypeface("Serif", Typeface.SERIF))
        idle()

        host.findViewById<EditText>(R.id.editorTextInputText).setText("Hi")
        host.findViewById<View>(R.id.editorTextColorBtn).performClick()
        // Colour row 2 is expected to be the red entry asserted below.
        pick(host, R.id.editorTextColorRecyclerView, 2)
        host.findViewById<View>(R.id.editorTextTypefaceBtn).performClick()
        // Row 1 is Serif, from the list set above.
        pick(host, R.id.editorTextTypefaceRecyclerView, 1)
        // One tap moves alignment one step from DEFAULT, which is why the expected index is
        // DEFAULT.next().index.
        host.findViewById<View>(R.id.editorTextAlignBtn).performClick()
        host.findViewById<View>(R.id.editorTextDoneBtn).performClick()
        idle()

        val params = host.added.single()
        assertEquals("Hi", params.text)
        assertEquals(R.color.text_on_video_red, params.foregroundColorRes)
        assertEquals(R.color.text_on_video_transparent, params.backgroundColorRes)
        assertEquals("Serif", params.textFontName)
        assertEquals(TextOnVideoAlignment.DEFAULT.next().index, params.alignmentType)
        assertEquals(1, host.done)

        // A second host with a new fragment and no text: Done is expected to add nothing but still
        // report done once.
        val again = open()
        again.findViewById<View>(R.id.editorTextDoneBtn).performClick()
        idle()
        assertTrue(again.added.isEmpty())
        assertEquals(1, again.done)
    }

    @Test
    fun clearingTheTextOfAnEditedEffectRemovesIt() {
        val vm = viewModel(DraftConfig.DISABLED)
        startKoin { modules(module { viewModel { vm }; single { TextOnVideoColorProvider() } }) }
        val appearance = TextOnVideoAppearanceParams("Old", 0, R.color.text_on_video_white, R.color.text_on_video_transparent, 0, false, "", false)
        // The edited effect spans 0 to 1000 and carries a 10x10 bitmap; its appearance text "Old"
        // should appear in the input when the fragment opens.
        val effect = ObjectEffect.TextEffect(
            ParcelUuid(UUID.randomUUID()), 0, 1000, 0, ObjectEffectCoordinatesParams(0f, 0f, 10f, 10f, 1f, 0f),
            appearanceParams = appearance, bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        )
        // previousEffect is set inside apply, before the commit, so it is in place when the
        // fragment's view is created.
        val host = open(effect)
        assertEquals("Old", host.findViewById<EditText>(R.id.editorTextInputText).text.toString())

        host.findViewById<EditText>(R.id.editorTextInputText).setText("")
        host.findViewById<View>(R.id.editorTextDoneBtn).performClick()
        idle()

        // The removal is expected to pass back the same effect object that was handed in, and no
        // new effect is added.
        assertEquals(listOf(effect), host.removed)
        assertTrue(host.added.isEmpty())
    }

    private fun open(previous: ObjectEffect.TextEffect? = null): TextHostActivity {
        val host = Robolectric.buildActivity(TextHostActivity::class.java).setup().get()
        // commitNow adds the fragment at once, and idle runs its posted work before the host is
        // returned.
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, TextOnVideoFragment.newInstance().apply { previousEffect = previous }, TextOnVideoFragment.TAG)
            .commitNow()
        idle()
        return host
    }

    /**
     * The list is measured and laid out at 1080x150 so rows get view holders. A position that is
     * not laid out yields null, and the !! then throws.
     */
    private fun pick(host: AppCompatActivity, listId: Int, position: Int) {
        val list = host.findViewById<RecyclerView>(listId)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 150)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
