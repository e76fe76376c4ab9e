/*
 * Drives AutoCutViewModel on Robolectric's paused main looper. Its progress advances over
 * simulated time until the theme list appears, and preparing with clips hands them to a stub
 * player. The second test runs the same flow through AutoCutFragment, with the view model supplied
 * by a global Koin module. Players and surface holders are reflection proxies built by proxy().
 */
package com.fenriro.sdk.veui.ui.autocut

import android.net.Uri
import android.os.Looper
import android.view.SurfaceHolder
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.core.domain.DefaultAspectRatioProvider
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerFactory
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.data.aspect.AspectsProvider
import com.fenriro.sdk.ve.domain.VideoEditorSizeResolver
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.R
import org.junit.After
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AutoCutViewModelTest {

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() {
        stopKoin()
        LicenseTestHelper.reset()
    }

    @Test
    fun progressRunsToTheThemesAndPrepareHandsTheClipsToThePlayer() {
        LicenseTestHelper.grant()
        val calls = mutableListOf<String>()
        // Records each call other than isPrepared by name, adding ":n" when the first argument is
        // a list of n items. A setVideoRanges call with one clip reads "setVideoRanges:1".
        val player = proxy<VideoPlayer> { name, args ->
            if (name == "isPrepared") true else { calls += name + (args?.firstOrNull()?.let { if (it is List<*>) ":" + it.size else "" } ?: ""); null }
        }
        val vm = newViewModel(player)
        // One three-second gallery clip at normal speed.
        val clip = VideoRecordRange(durationMs = 3000, speed = 1f, sourceUri = Uri.fromFile(File("/clips/a.mp4")),
            type = VideoSourceType.GALLERY, pipApplied = false)

        assertEquals(AutoCutState.LOADING, vm.screenState.value)
        assertEquals(0, vm.progressState.value)
        // Time moves only when the looper is idled: one second brings progress to 50, and the next
        // second reaches the themes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(50, vm.progressState.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // The presenting state carries the same list that getAutoCutThemes() returns.
        assertEquals(getAutoCutThemes(), (vm.screenState.value as AutoCutState.PRESENTING).autoCutThemes)

        vm.initVideos(listOf(clip))
        // The surface holder proxy answers null to every call.
        vm.prepare(proxy<SurfaceHolder> { _, _ -> null })
        vm.togglePlay()
        // containsAll ignores order and any other calls the player got.
        assertTrue(calls.containsAll(listOf("setVideoRanges:1", "play")))
    }

    private fun newViewModel(player: VideoPlayer): AutoCutViewModel {
        // The session file holds an empty JSON object.
        val sessionFile = folder.newFile("session.json").apply { writeText("{}") }
        // Offers 9:16 as the only aspect.
        val aspects = object : AspectsProvider {
            override var availableAspects: List<AspectSettings> = listOf(EditorAspectSettings._9_16)
            override fun provide() = AspectsProvider.AspectsData(availableAspects)
        }
        return AutoCutViewModel(
            VideoPlayerProvider(VideoPlayerFactory(koinApplication { modules(module { factory { player } }) }.koin)),
            VideoTrimmerSessionProvider(SessionParamsProvider { sessionFile }, aspects),
            MediaResolutionProvider(RuntimeEnvironment.getApplication()),
            VideoEditorSizeResolver(DefaultAspectRatioProvider())
        )
    }

    @Test
    fun fragmentShowsProgressThenTheThemes() {
        LicenseTestHelper.grant()
        val vm = newViewModel(proxy { name, _ -> if (name == "isPrepared") true else null })
        // A global Koin is started here so that the fragment's view model lookup returns this vm.
        startKoin { modules(module { viewModel { vm } }) }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.Theme_CoreUi) }.setup().get()
        val clip = VideoRecordRange(durationMs = 3000, speed = 1f, sourceUri = Uri.fromFile(File("/clips/a.mp4")),
            type = VideoSourceType.GALLERY, pipApplied = false)
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, AutoCutFragment.newInstance(VideoRangeList(listOf(clip))), AutoCutFragment.TAG)
            .commitNow()

        // Right after the commit the loading group is showing.
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.autocutLoadingGroup).visibility)
        // the loading animation's frames run the clock on to the end of both steps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // After both steps the label reads 50% while the loading group is hidden and the
        // presenting group shown.
        assertEquals("Processing 50%", host.findViewById<TextView>(R.id.processingTextView).text.toString())
        assertEquals(View.GONE, host.findViewById<View>(R.id.autocutLoadingGroup).visibility)
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.presentingGroup).visibility)
        // The themes list has one row per theme.
        assertEquals(getAutoCutThemes().size, host.findViewById<RecyclerView>(R.id.autocutThemesRecyclerView).adapter!!.itemCount)
    }

    /**
     * crossinline because answer is called inside the proxy's handler lambda. The arguments array
     * is null for methods without parameters, hence the nullable type.
     */
    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a) } as T
}
