/*
 * Runs the Giphy sticker loader against a local stub server that serves GIF files from a temporary
 * folder, and checks paging, download and the not-found cases. Each test builds its loader through
 * loader(), which writes the files, starts the server with its accepted key and points the API
 * service at it through a system property. tearDown closes the server and clears that property.
 */
package com.fenriro.sdk.veui.data.stickers

import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.StickerLoadingException
import com.fenriro.sdk.veui.domain.StickerPaginationResult
import com.fenriro.stubs.giphy.GiphyServer
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GiphyStickerLoaderTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Nullable so tearDown can close it whether or not a test got as far as starting one.
     */
    private var server: GiphyServer? = null

    @After
    fun tearDown() {
        server?.close()
        System.clearProperty(GiphyApiService.BASE_URL_SETTING)
    }

    private fun loader(key: String): GiphyStickerLoader {
        val gifs = folder.newFolder("gifs")
        (1..55).forEach { File(gifs, "cat%02d.gif".format(it)).writeBytes(byteArrayOf(71, 73, 70, it.toByte())) }
        File(gifs, "dog.gif").writeBytes(byteArrayOf(71, 73, 70))
        server = GiphyServer.start(gifs, "k1")
        // Set before GiphyApiService is built, which reads the base URL from this property.
        System.setProperty(GiphyApiService.BASE_URL_SETTING, server!!.baseUrl())
        val config = EditorConfig(stickersApiKey = key)
        val api = GiphyApiService(Interceptor { it.proceed(it.request()) }, StickerKeyProvider(config)).giphyStickerApi
        return GiphyStickerLoader(api, "g")
    }

    @Test
    fun searchPagesThroughResultsAndDownloadsTheOriginal() = runBlocking {
        val loader = loader("k1")

        val first = loader.loadStickers("cat", 0)
        // Passing the first page's size, 50, as the offset asks for what follows it: the last five
        // of 55.
        val second = loader.loadStickers("cat", first.stickers.size)

        assertEquals(50, first.stickers.size)
        assertEquals(StickerPaginationResult(55, 50, 0), first.pagination)
        assertEquals(listOf("cat51", "cat52", "cat53", "cat54", "cat55"), second.stickers.map { it.id })
        val dest = folder.newFile("hd.gif")
        loader.loadStickerFile(dest, second.stickers.last().originalUrl)
        assertArrayEquals(byteArrayOf(71, 73, 70, 55), dest.readBytes())
    }

    @Test
    fun nothingFoundAndARefusedKeyAreNotFound() = runBlocking {
        assertSame(StickerLoadingException.NotFound, runCatching { loader("k1").loadStickers("bird", 0) }.exceptionOrNull())
        // The first server is closed and the folder emptied so that the second loader() call can
        // start a new server and create "gifs" again, since TemporaryFolder.newFolder throws for a
        // name that already exists.
        server!!.close()
        folder.root.listFiles()!!.forEach { it.deleteRecursively() }
        // The loader uses the key "wrong" while the server was started with "k1", so a refused key
        // also surfaces as NotFound.
        assertSame(StickerLoadingException.NotFound, runCatching { loader("wrong").loadStickers("cat", 0) }.exceptionOrNull())
    }
}
