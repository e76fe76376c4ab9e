/*
 * Builds CoverImageViewModel with a gallery validator that returns a fixed result, a session
 * helper proxy and a player provider over an empty Koin. It then checks what takeCover emits after
 * a photo is picked or refused. The helper's copy is always the fixed saved URI, so a success must
 * carry exactly that value.
 */
package com.fenriro.sdk.veui.ui.cover

import android.net.Uri
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.domain.ActionPerIntervalHandler
import com.fenriro.sdk.playback.VideoPlayerFactory
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.ExportParamsHolder
import com.fenriro.sdk.veui.domain.CoverDataState
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoverImageViewModelTest {

    @Before fun grant() = LicenseTestHelper.grant()

    @After fun reset() = LicenseTestHelper.reset()

    /**
     * What the session helper returns for any saved external file.
     */
    private val saved = Uri.parse("file:///cache/cover.jpg")
    /**
     * The gallery URI handed to the view model; the helper proxy ignores it.
     */
    private val picked = Uri.parse("content://media/external/images/1")

    /** The session helper's copy of a picked photo: the one call the gallery path makes. */
    private val sessionHelper = Proxy.newProxyInstance(
        EditorSessionHelper::class.java.classLoader, arrayOf(EditorSessionHelper::class.java)
    ) { _, method, _ -> if (method.name == "saveExternalFile") saved else error("not used: ${method.name}") } as EditorSessionHelper

    /**
     * The validator answers result for every URI, which chooses the path the test takes.
     */
    private fun viewModel(result: MediaValidationResultType): CoverImageViewModel {
        val context = RuntimeEnvironment.getApplication()
        return CoverImageViewModel(
            context, EditorConfig(), sessionHelper, ExportParamsHolder(),
            object : MediaDataGalleryValidator {
                override fun getValidationResult(uri: Uri) = result
            },
            VideoPlayerProvider(VideoPlayerFactory(Koin())), ActionPerIntervalHandler(), ThumbCollectorsCache(context)
        )
    }

    @Test
    fun aPickedPhotoBecomesTheCoverUri() {
        val vm = viewModel(MediaValidationResultType.VALID_FILE)
        // A valid photo is copied through saveExternalFile before takeCover runs.
        vm.onExternalPhotoChosen(picked, RuntimeEnvironment.getApplication().contentResolver)
        vm.takeCover()
        // The emitted event is read through getContentIfNotHandled.
        assertEquals(CoverDataState.Success(saved), vm.videoCoverData.value!!.getContentIfNotHandled())
    }

    @Test
    fun anUnsupportedPhotoIsRefusedAndNoPlayerGivesFailed() {
        val vm = viewModel(MediaValidationResultType.UNSUPPORTED_FORMAT)
        // An unsupported photo makes onExternalPhotoChosen return false and leaves the photo data
        // at Uri.EMPTY.
        assertFalse(vm.onExternalPhotoChosen(picked, RuntimeEnvironment.getApplication().contentResolver))
        assertEquals(Uri.EMPTY, vm.externalPhotoData.value)
        // With no photo chosen and no player definition, takeCover emits Failed.
        vm.takeCover()
        assertEquals(CoverDataState.Failed, vm.videoCoverData.value!!.getContentIfNotHandled())
    }
}
