/*
 * Opens DraftsFragment in a test activity over a fake DraftManager and the SDK's own Koin
 * definitions. It checks the list, opening a draft, deleting after confirmation, the content
 * provider's route to the fragment, and draft naming. The fake manager holds a current draft and a
 * saved one in state flows, and its delete rewrites the allDrafts flow that the fragment's list is
 * checked against. Koin is started before each test and stopped after it, inside a granted
 * license.
 */
package com.fenriro.sdk.veui.ui.drafts

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.MediaSessionStorageProvider
import com.fenriro.sdk.core.data.OnDraftResultHandler
import com.fenriro.sdk.core.ui.alert.EditorAlertDialogFragment
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.di.DraftNameGeneratorDefinition
import com.fenriro.sdk.veui.di.DraftOptionsDialogDefinition
import com.fenriro.sdk.veui.di.DraftsViewModelDefinition
import com.fenriro.sdk.veui.di.DurationFormatterFactory
import com.fenriro.sdk.veui.di.EditorConfirmationDialogProviderFactory
import com.fenriro.sdk.veui.di.GlideImageLoaderFactory
import com.fenriro.sdk.veui.domain.DraftNameGenerator
import android.widget.FrameLayout
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf


/**
 * Receives the drafts the fragment opens; opened keeps them in order.
 */
class DraftsHost : AppCompatActivity(), OnDraftResultHandler {
    val opened = mutableListOf<Draft>()
    override fun handleCurrentDraftChanged(selectedDraft: Draft) { opened += selectedDraft }
}

@RunWith(RobolectricTestRunner::class)
class DraftsFragmentTest {

    /**
     * Each draft's folder is named by its time; the preview is empty and the last field null.
     */
    private fun draft(index: Int, time: Long, duration: Long) =
        Draft(index, time, Draft.Preview.EMPTY, File("/drafts/$time"), duration, null)

    /**
     * The current draft, at time 3000 with no length; saved is at time 1000 and lasts 65 s.
     */
    private val current = draft(0, 3_000L, 0)
    private val saved = draft(1, 1_000L, 65_000L)
    private val manager = object : DraftManager {
        override val current = MutableStateFlow(this@DraftsFragmentTest.current)
        // Both drafts are listed here, but the fragment's list shows one row, the saved draft.
        override val allDrafts = MutableStateFlow(listOf(saved, this@DraftsFragmentTest.current))
        override fun setCurrentDraft(draft: Draft, overwriteCover: Boolean, cleanPreviousIfEmpty: Boolean) = Unit
        // Throws if reached.
        override fun addNewDraft(): Draft = error("not used")
        override fun copy(draft: Draft, overwriteCover: Boolean): Draft = error("not used")
        // Deletion drops every draft that sameAs matches and publishes the new list through the
        // flow.
        override fun delete(draft: Draft) { allDrafts.value = allDrafts.value.filterNot { it.sameAs(draft) } }
        override fun update(draft: Draft) = Unit
        override fun resetPreviousDraft() = Unit
        override fun getStorageProvider(rootDir: File?): MediaSessionStorageProvider = error("not used")
    }

    @Before
    fun setUp() {
        LicenseTestHelper.grant()
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            // Each definition receives the scope and the call's parameters. The named ones match
            // the qualifiers the fragment looks up, and single<DraftManager> hands out the fake.
            modules(module {
                factory { GlideImageLoaderFactory(this, it) }
                single { EditorConfirmationDialogProviderFactory(this, it) }
                single(named("draftDurationFormatter")) { DurationFormatterFactory(this, it) }
                factory { DraftNameGeneratorDefinition(this, it) }
                single(named("draftOptionsDialog")) { DraftOptionsDialogDefinition(this, it) }
                single<DraftManager> { manager }
                factory { DraftsViewModelDefinition(this, it) }
            })
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        LicenseTestHelper.reset()
    }

    @Test
    fun savedDraftsListOpenAndDeleteAfterConfirmation() {
        val host = Robolectric.buildActivity(DraftsHost::class.java)
            .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()
        val fragment = DraftsFragment.newInstance()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, DraftsFragment.TAG).commitNow()
        shadowOf(Looper.getMainLooper()).idle()

        val list = fragment.requireView().findViewById<RecyclerView>(R.id.draftsRecyclerView)
        // Without a measure and layout pass the RecyclerView has no children to read.
        list.measure(1080, 1920); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)
        val item = list.getChildAt(0)
        // The row's name is what DraftNameGenerator gives for index 1 and time 1000.
        assertEquals(DraftNameGenerator().provide(1, 1_000L), item.findViewById<TextView>(R.id.draftNameText).text.toString())
        // 65000 ms shows as 1:05.
        assertEquals("1:05", item.findViewById<TextView>(R.id.draftDurationText).text.toString())

        // Tapping the thumbnail hands the saved draft to the host.
        item.findViewById<View>(R.id.draftItemThumbnailImage).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(saved), host.opened)

        item.findViewById<View>(R.id.draftOptionsButton).performClick()
        // The options button opens a popup window, which is read from the application's shadow.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        popup.contentView.findViewById<View>(R.id.draftOptionsDeleteButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The delete option asks for confirmation in an alert added to the fragment's child
        // fragment manager.
        val alert = fragment.childFragmentManager.findFragmentByTag(EditorAlertDialogFragment.TAG) as EditorAlertDialogFragment
        alert.requireView().findViewById<View>(com.fenriro.sdk.core.ui.R.id.alertPositiveButton).performClick()
        // Deletion may finish off the main thread. This polls up to 1000 times, 20 ms apart (about
        // 20 s in all), idling the looper each time until only the current draft is left.
        repeat(1000) { if (manager.allDrafts.value != listOf(current)) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        // One more idle lets the fragment show the emptied list.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(current), manager.allDrafts.value)
        // With no saved drafts left, the empty description shows.
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.draftsEmptyDescriptionView).visibility)
    }

    @Test
    fun theDraftsProviderOpensTheListInTheFlowContainer() {
        val host = Robolectric.buildActivity(DraftsHost::class.java)
            .also { it.get().setTheme(com.fenriro.sdk.core.ui.R.style.Theme_CoreUi) }.setup().get()
        // The provider places its fragment in the container with this id.
        host.setContentView(FrameLayout(host).apply { id = R.id.videoCreationFragmentContainer })
        val provider = DraftsContentProvider()
        // requestContent must return RequestUi, or the cast fails the test. Its intent is then
        // passed to handleResult, after which DraftsFragment is expected in the container.
        val request = provider.requestContent(host, null) as ContentFeatureProvider.Result.RequestUi
        provider.handleResult(WeakReference(host), request.intent) {}
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.supportFragmentManager.findFragmentByTag(DraftsFragment.TAG) is DraftsFragment)
    }

    @Test
    fun draftsOfOneDayAfterTheFirstGetTheirNumber() {
        // Index 0 gives the medium date alone and index 2 appends "(2)"; both use time 1000.
        val day = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(1_000L))
        assertEquals(day, DraftNameGenerator().provide(0, 1_000L))
        assertEquals("$day (2)", DraftNameGenerator().provide(2, 1_000L))
    }
}
