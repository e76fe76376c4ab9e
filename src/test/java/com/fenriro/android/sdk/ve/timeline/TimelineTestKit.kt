package com.fenriro.android.sdk.ve.timeline

import android.net.Uri
import android.os.Looper
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerFactory
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.VideoEditorEffectsRepository
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy

/**
 * What the timeline editor tests share: the licence, the session file in a temporary folder, the
 * dispatchers run in place, a recording-free player and a 10 s video that the player reports.
 */
abstract class TimelineTestKit {

    @get:Rule
    val folder = TemporaryFolder()

    protected val context = RuntimeEnvironment.getApplication()
    protected val repository = VideoEditorEffectsRepository()
    protected lateinit var sessionFile: File
    private var playerCallback: VideoPlayer.Callback? = null

    @Before
    fun setUpKit() {
        LicenseTestHelper.grant()
        sessionFile = folder.newFile("session.json").apply { writeText("{}") }
        context.applicationInfo.nativeLibraryDir = folder.root.path
        CoroutineDispatcherProvider.set(object : CoroutineDispatcherProvider.DispatcherProvider {
            override val immediate = Dispatchers.Unconfined
            override val main = Dispatchers.Unconfined
            override val default = Dispatchers.Unconfined
            override val io = Dispatchers.Unconfined
            override val unconfined = Dispatchers.Unconfined
        })
    }

    @After
    fun tearDownKit() = LicenseTestHelper.reset()

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun playerProvider(): VideoPlayerProvider {
        val player = stub<VideoPlayer> { name, args ->
            when (name) {
                "isPrepared" -> true
                "setCallback" -> { playerCallback = args!![0] as VideoPlayer.Callback?; null }
                else -> null
            }
        }
        return VideoPlayerProvider(VideoPlayerFactory(koinApplication { modules(module { factory { player } }) }.koin))
    }

    protected fun sessionHelper(): EditorSessionHelper =
        stub { name, args ->
            when (name) {
                "getSessionParamsFile" -> sessionFile
                "saveBlurMaskBitmap" -> Uri.fromFile(File(folder.root, "mask_${args!![0]}.png"))
                "saveTextBitmap" -> Uri.fromFile(File(folder.root, "text_${args!![0]}.png"))
                else -> null
            }
        }

    /** Prepares [vm] on a 10 s video, which the player reports as its range. */
    protected fun prepareOn10sVideo(vm: TimelineBaseViewModel<*>) {
        vm.prepare(stub(), listOf(VideoRecordRange(durationMs = 10_000, speed = 1f, sourceUri = Uri.EMPTY, type = VideoSourceType.GALLERY, pipApplied = false)))
        playerCallback!!.onRangeDurationsMsUpdated(listOf(0L..10_000L))
        vm.totalDurationMs = 10_000
    }

    // An interface whose calls the test answers; anything unanswered gives the type's zero.
    protected inline fun <reified T> stub(noinline answer: (String, Array<Any?>?) -> Any? = { _, _ -> null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                java.lang.Float.TYPE -> 0f
                else -> null
            }
        } as T
}
