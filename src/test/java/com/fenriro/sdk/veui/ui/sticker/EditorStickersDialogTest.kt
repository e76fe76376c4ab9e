/*
 * Robolectric tests open EditorStickersDialog against a local GiphyServer that serves generated
 * GIF files. Each test goes through open(): it writes gifCount copies of the 4x2 GIF, starts the
 * server, and points GiphyApiService.BASE_URL_SETTING at it. It then starts Koin with a
 * GiphyStickerLoader whose OkHttp interceptor the test controls, and shows the dialog in
 * StickerHostActivity. Network work runs off the main thread, so awaitItems and the
 * connection-error loop poll the adapter while stepping the main looper. Picks are read from the
 * host's list, and tearDown stops Koin, closes the server and clears the property.
 */
package com.fenriro.sdk.veui.ui.sticker

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.resource.UnitTransformation
import com.bumptech.glide.load.resource.gif.GifBitmapProvider
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.widget.EditorSearchView
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.StickerLoader
import com.fenriro.sdk.veui.data.stickers.GiphyApiService
import com.fenriro.sdk.veui.data.stickers.GiphyStickerLoader
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.di.EditorStickersViewModelDefinition
import com.fenriro.sdk.veui.domain.StickerEffectCreationParams
import com.fenriro.sdk.veui.ui.OnStickerEffectChangeHandler
import com.fenriro.stubs.giphy.GiphyServer
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.URL
import java.time.Duration

/** Hosts the stickers dialog as the editor does and records the sticker it hands back. */
class StickerHostActivity : AppCompatActivity(), OnStickerEffectChangeHandler {
    /**
     * Every sticker passed to onStickerEffectAdded, in arrival order; the pick test expects
     * exactly one.
     */
    val added = mutableListOf<StickerEffectCreationParams>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate, so that AppCompat sees Theme_CoreUi when it
        // sets up the window.
        setTheme(R.style.Theme_CoreUi)
        super.onCreate(savedInstanceState)
    }

    override fun onStickerEffectAdded(params: StickerEffectCreationParams) {
        added += params
    }
}

/** Loads a preview GIF from the server at once and decodes its header, as Glide would hand it over. */
private class DecodingGifLoader : ImageLoader {
    /**
     * Reads the whole GIF over its URL on the calling thread and hands the callback a GifDrawable.
     * The drawable has the decoded header size and one blank ARGB_8888 frame of that size. The
     * other loader methods do nothing, and getImageBitmap always throws.
     */
    override fun loadGif(view: ImageView, uri: Uri, onResourceReady: (Drawable) -> Unit) {
        // The bitmap pool holds 1 shl 20 bytes, that is 1 MiB.
        val decoder = StandardGifDecoder(GifBitmapProvider(LruBitmapPool(1L shl 20)))
        decoder.read(URL(uri.toString()).readBytes())
        val frame = Bitmap.createBitmap(decoder.width, decoder.height, Bitmap.Config.ARGB_8888)
        onResourceReady(GifDrawable(view.context, decoder, UnitTransformation.get(), decoder.width, decoder.height, frame))
    }
    override fun loadImage(view: ImageView, uri: Uri, placeholderRes: Int?, errorPlaceholderRes: Int?, isCircle: Boolean, cornerRadiusPx: Int, skipCache: Boolean, centerCrop: Boolean) = Unit
    override fun loadThumbnail(view: ImageView, uri: Uri, placeholderRes: Int?, errorPlaceholderRes: Int?, isCircle: Boolean, onResourceReady: (Drawable) -> Unit, onFailed: () -> Unit) = Unit
    override fun loadSticker(view: ImageView, uri: Uri, isHiRes: Boolean, width: Int, height: Int) = Unit
    override fun getImageBitmap(uri: Uri, skipCache: Boolean): Bitmap = throw UnsupportedOperationException()
}

@RunWith(RobolectricTestRunner::class)
class EditorStickersDialogTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Nullable so tearDown can run safely when a test fails before open() starts a server.
     */
    private var server: GiphyServer? = null

    @After
    fun tearDown() {
        stopKoin()
        server?.close()
        // Clearing the property keeps one test's server URL from carrying into the next test's
        // GiphyApiService.
        System.clearProperty(GiphyApiService.BASE_URL_SETTING)
    }

    @Test
    fun searchPagesAndPickHandsTheStickerBack() {
        // The interceptor passes every request on unchanged, so all calls reach the local server.
        val (host, dialog) = open(55) { it.proceed(it.request()) }
        val root = dialog.requireView()
        val list = root.findViewById<RecyclerView>(R.id.editorStickersRv)

        // Setting the search view's text starts the "cat" query; nothing else triggers it.
        root.findViewById<EditorSearchView>(R.id.editorStickersSearch).text = "cat"
        // 55 GIFs are served but the first result page is expected to stop at 50, so reaching 55
        // later proves a second page was fetched.
        awaitItems(list, 50)
        // The list has no parent layout pass in this test, so it is measured and laid out by hand
        // at 1080x1800; without children, scrollBy could not move it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1800)
        // Scrolling far past the end reaches the last rows, which is expected to request the next
        // page.
        list.scrollBy(0, 100_000)
        awaitItems(list, 55)

        // After scrolling back, a second layout pass binds the row at position 0, so
        // findViewHolderForAdapterPosition does not return null.
        list.scrollToPosition(0)
        list.layout(0, 0, 1080, 1800)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()

        val picked = host.added.single()
        assertEquals("cat01", picked.id)
        // The served GIF is 4 wide and 2 high, so the sticker's height is expected to be half its
        // width.
        assertEquals(picked.width / 2, picked.height)
        assertEquals(server!!.baseUrl() + "gifs/cat01.gif", picked.hiResUrl)
        // The pick is also expected to dismiss the dialog, so its tag no longer resolves.
        assertNull(host.supportFragmentManager.findFragmentByTag(EditorStickersDialog.TAG))
    }

    @Test
    fun theSheetOpensOnTheTrendingStickers() {
        val (_, dialog) = open(3) { it.proceed(it.request()) }
        awaitItems(dialog.requireView().findViewById(R.id.editorStickersRv), 3)
    }

    @Test
    fun aConnectionErrorShowsItsViewAndRetryLoads() {
        var online = false
        // Until online flips, every request fails with an IOException before reaching the server;
        // the lambda reads the captured var on each call.
        val (_, dialog) = open(3) { if (online) it.proceed(it.request()) else throw IOException("offline") }
        val root = dialog.requireView()
        val noConnection = root.findViewById<View>(R.id.editorStickersNoConnection)

        root.findViewById<EditorSearchView>(R.id.editorStickersSearch).text = "cat"
        // Polls for up to 10 seconds of wall time: each pass steps the main looper 100 ms and
        // sleeps 20 ms so background network threads can post their results.
        val end = System.currentTimeMillis() + 10_000
        while (!noConnection.isVisible && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(noConnection.isVisible)

        online = true
        // With online now true, retry is expected to load the three trending stickers and hide the
        // error view.
        root.findViewById<View>(R.id.noConnectionRetryButton).performClick()
        awaitItems(root.findViewById(R.id.editorStickersRv), 3)
        assertFalse(noConnection.isVisible)
    }

    private fun open(gifCount: Int, network: Interceptor): Pair<StickerHostActivity, EditorStickersDialog> {
        // a 4x2 GIF: header, no colour table, one empty image
        val gif = byteArrayOf(71, 73, 70, 56, 57, 97, 4, 0, 2, 0, 0, 0, 0, 59)
        val gifs = folder.newFolder("gifs")
        (1..gifCount).forEach { File(gifs, "cat%02d.gif".format(it)).writeBytes(gif) }
        // The server and EditorConfig get the same key, "k1", so requests signed through
        // StickerKeyProvider match what the server was started with.
        server = GiphyServer.start(gifs, "k1")
        System.setProperty(GiphyApiService.BASE_URL_SETTING, server!!.baseUrl())
        val config = EditorConfig(stickersApiKey = "k1")
        startKoin {
            modules(module {
                single { config }
                single<StickerLoader> {
                    // The interceptor passed to open() goes into GiphyApiService, which lets each
                    // test decide whether calls succeed.
                    GiphyStickerLoader(GiphyApiService(network, StickerKeyProvider(config)).giphyStickerApi, "g")
                }
                // Registered under the name "taskDelayMs" as 300; the polling helpers step the
                // looper clock in 100 ms slices, so any delay set by this value passes within a
                // few steps.
                single(named("taskDelayMs")) { 300L }
                factory<ImageLoader> { DecodingGifLoader() }
                viewModel { EditorStickersViewModelDefinition(this, it) }
            })
        }
        val host = Robolectric.buildActivity(StickerHostActivity::class.java).setup().get()
        val dialog = EditorStickersDialog.newInstance()
        // The dialog is shown through the activity's fragment manager under its TAG, which the
        // pick test later looks up to confirm dismissal.
        dialog.show(host.supportFragmentManager, EditorStickersDialog.TAG)
        idle()
        return host to dialog
    }

    /**
     * Waits up to 10 seconds for the adapter count to equal count, then asserts it, so a timeout
     * reports the count actually reached.
     */
    private fun awaitItems(list: RecyclerView, count: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (list.adapter?.itemCount != count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertEquals(count, list.adapter?.itemCount)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
