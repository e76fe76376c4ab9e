/*
 * Unit-tests the selection bookkeeping in GalleryPagerViewModel without any UI. The view model is
 * built from a loader with a zero minimum duration, a PreviewHandler and an always-valid wrapper.
 * One test covers numbering, the cap with its error event, and renumbering after an item is
 * deselected. The other shows that each OpenGalleryMode saves and restores its own selection. The
 * licence is granted before each test and reset afterwards.
 */
package com.fenriro.sdk.gallery.ui

import android.net.Uri
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.gallery.data.ImageGalleryResource
import com.fenriro.sdk.gallery.domain.GalleryMediaContentLoader
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.gallery.ui.preview.PreviewHandler
import com.fenriro.sdk.core.data.MediaDataGalleryValidationWrapper
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GalleryPagerViewModelTest {

    private val context = RuntimeEnvironment.getApplication()
    private val valid = object : MediaDataGalleryValidator {
        override fun getValidationResult(uri: Uri) = MediaValidationResultType.VALID_FILE
    }
    private val wrapper = MediaDataGalleryValidationWrapper(context, valid, valid)
    private val viewModel = GalleryPagerViewModel(GalleryMediaContentLoader(context, 0L, wrapper), PreviewHandler(), wrapper)

    /**
     * The assertions compare resources freshly built with the same arguments against the stored
     * ones.
     */
    private fun image(n: Int) = ImageGalleryResource(Uri.parse("content://media/external/images/media/$n"), "Camera", 1, 1, "image/jpeg")

    @Before
    fun setUp() = LicenseTestHelper.grant()

    @After
    fun tearDown() = LicenseTestHelper.reset()

    @Test
    fun selectionIsNumberedInOrderRenumberedOnRemovalAndCappedAtTheMaximum() {
        viewModel.initArgs(OpenGalleryMode.NORMAL, 2)
        viewModel.updateSelection(image(1))
        viewModel.updateSelection(image(2))
        // The third selection exceeds the maximum of 2. The error event carries 2, and the first
        // two selections stay numbered 1 and 2.
        viewModel.updateSelection(image(3))

        assertEquals(2, viewModel.selectionErrorData.value!!.getContentIfNotHandled())
        assertEquals(listOf(1, 2), viewModel.selectionsData.value!!.map { it.selectedIndex })

        // Selecting an already selected resource removes it, and image(2) is renumbered from 2 to
        // 1.
        viewModel.updateSelection(image(1))
        assertEquals(listOf(image(2) to 1), viewModel.selectionsData.value!!.map { it.resource to it.selectedIndex })
        assertFalse(viewModel.isSelected(image(1)))
    }

    @Test
    fun eachModeKeepsItsOwnSavedSelection() {
        viewModel.initArgs(OpenGalleryMode.NORMAL, 5)
        viewModel.updateSelection(image(1))
        // The selection is saved under the current mode, NORMAL.
        viewModel.saveSelectedItems()

        viewModel.initArgs(OpenGalleryMode.FEATURE_BACKGROUND, 5)
        viewModel.restoreSelectedItems()
        // FEATURE_BACKGROUND has nothing saved, so restoring it gives an empty selection.
        assertEquals(emptyList<Any>(), viewModel.selectedItems)

        viewModel.initArgs(OpenGalleryMode.NORMAL, 5)
        viewModel.restoreSelectedItems()
        // Switching back to NORMAL restores the selection saved under that mode.
        assertEquals(listOf(image(1)), viewModel.selectedItems)
    }
}
