/*
 * Runs the AR cloud repositories from the real Koin modules against a local stub server whose
 * folder holds one effect, Bunny. The licence points the cloud URL at that server, the network has
 * Wi-Fi and the disk stats leave ample room. The tests check that listing merges cloud and asset
 * effects, that a download unpacks into the effects folder and that an effect gone from the cloud
 * loses its folder. They also check that 404, 503, low disk space and no network each end in their
 * own error.
 */
package com.fenriro.sdk.arcloud.data.source

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.fenriro.sdk.arcloud.data.source.local.EffectsDatabase
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.arcloud.data.source.model.EffectsLoadingResult
import com.fenriro.sdk.arcloud.di.ArCloudKoinModule
import com.fenriro.sdk.arcloud.ext.ArCloudNetworkUnavailableException
import com.fenriro.sdk.arcloud.manager.ArEffectsResourceManager
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.token.storage.di.TokenStorageKoinModule
import com.fenriro.stubs.arcloud.ArCloudServer
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class ArCloudEffectsTest {

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var server: ArCloudServer
    private lateinit var app: Application

    @Before
    fun setUp() {
        val cloud = temp.newFolder("cloud")
        // The server serves this folder, so Bunny is the only cloud effect, and its config and
        // 10-byte preview are what a download is checked for.
        File(cloud, "Bunny").mkdirs()
        File(cloud, "Bunny/config.json").writeText("{}")
        File(cloud, "Bunny/preview.png").writeBytes(ByteArray(10))
        server = ArCloudServer.start(cloud)
        LicenseTestHelper.grant("""{"client_id": "t", "veSdk": "*", "ar_cloud_url": "${server.effectsUrl()}"}""")
        // The application answers getAssets with the test's own assets, which hold one file under
        // the luts folder.
        app = AssetsApp(RuntimeEnvironment.getApplication(), assetsOf("bnb-resources/luts/Warm.png"))
        startKoin {
            androidContext(app)
            modules(ArCloudKoinModule.module, TokenStorageKoinModule().module)
        }
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the active network a Wi-Fi transport; the no-network test later marks the default
        // network inactive.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        // Registers 100 000 blocks in total, free and available for the effects directory; the
        // low-space test registers it again with none free.
        ShadowStatFs.registerStats(effectsDir(), 100_000, 100_000, 100_000)
    }

    @After
    fun tearDown() {
        // The database is closed before Koin stops, while Koin can still hand it out.
        getKoin().get<EffectsDatabase>().close()
        stopKoin()
        server.close()
        LicenseTestHelper.reset()
    }

    /**
     * A getter, so each use resolves the repository from the current test's Koin.
     */
    private val backend: ArEffectsRepository get() = getKoin().get(named("backendArEffectsRepository"))

    private fun effectsDir() = getKoin().get<ArEffectsResourceManager>().storageEffectsDir

    /** The host ships the effect assets; here the test gives its own, as an assets-only apk. */
    private fun assetsOf(vararg paths: String): AssetManager {
        val apk = temp.newFile("assets.apk")
        // Each entry lives under assets/ and holds 4 zero bytes, which is the length the LUT copy
        // is later checked for.
        ZipOutputStream(apk.outputStream()).use { zip ->
            paths.forEach { zip.putNextEntry(ZipEntry("assets/$it")); zip.write(ByteArray(4)); zip.closeEntry() }
        }
        // AssetManager's no-argument constructor and addAssetPath are reached by reflection and
        // pointed at the apk.
        return AssetManager::class.java.getConstructor().newInstance().apply {
            AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(this, apk.path)
        }
    }

    private class AssetsApp(base: Context, private val testAssets: AssetManager) : Application() {
        /**
         * attachBaseContext runs in init, so every other Context call goes to the Robolectric
         * application.
         */
        init { attachBaseContext(base) }
        override fun getAssets(): AssetManager = testAssets
    }

    @Test
    fun listsCloudEffectsMergedWithAssetOnes() = runBlocking {
        // The internal repository prepares its initial effects first; the assertions below expect
        // Warm among the effects and its 4-byte copy in the LUTs folder.
        getKoin().get<ArEffectsRepository>(named("internalArEffectsRepository")).prepareInitialEffects()
        val effects = (backend.getEffects() as EffectsLoadingResult.Success).data
        assertEquals(setOf("Bunny", "Warm"), effects.map { it.name }.toSet())
        assertTrue(effects.first { it.name == "Bunny" }.uri.startsWith(server.effectsUrl()))
        assertEquals(4L, File(getKoin().get<ArEffectsResourceManager>().storageLutsDir, "Warm.png").length())
    }

    @Test
    fun downloadUnpacksIntoTheEffectsFolderAndTheStoredEffectPointsAtIt() = runBlocking {
        val bunny = (backend.getEffects() as EffectsLoadingResult.Success).data.single { it.name == "Bunny" }
        val stored = (backend.getEffectData(bunny) as EffectsLoadingResult.Success).data
        // The effect is unpacked to effectsDir/Bunny/Bunny, the zip is gone afterwards, and a new
        // listing returns a value equal to the stored one.
        assertEquals(File(effectsDir(), "Bunny/Bunny"), stored.effectResource)
        assertEquals("{}", File(stored.effectResource, "config.json").readText())
        assertEquals("${stored.effectResource}/preview.png", stored.previewPath)
        assertFalse(File(effectsDir(), "Bunny.zip").exists())
        assertEquals(stored, (backend.getEffects() as EffectsLoadingResult.Success).data.single { it.name == "Bunny" })
    }

    @Test
    fun effectGoneFromTheCloudLosesOnlyItsFolder() = runBlocking {
        val bunny = (backend.getEffects() as EffectsLoadingResult.Success).data.single()
        // effectResource is effectsDir/Bunny/Bunny, so its parent is the effect's own folder.
        val folder = (backend.getEffectData(bunny) as EffectsLoadingResult.Success).data.effectResource!!.parentFile!!
        File(temp.root, "cloud/Bunny").deleteRecursively()
        // Once Bunny is gone from the server, listing returns nothing, removes that folder and
        // keeps the effects directory.
        assertEquals(emptyList<ArEffect>(), (backend.getEffects() as EffectsLoadingResult.Success).data)
        assertFalse(folder.exists())
        assertTrue(effectsDir().exists())
    }

    /**
     * Builds an effect that points at name.zip on the server and expects an Error; a Success would
     * fail the cast.
     */
    private fun downloadError(name: String) = runBlocking {
        (backend.getEffectData(ArEffect(name = name, uri = "${server.effectsUrl()}/$name.zip")) as EffectsLoadingResult.Error).exception
    }

    @Test
    fun missingMaskEndsInMaskNotFound() {
        // Nope has no folder on the server, so the request gets 404.
        assertEquals(404, (downloadError("Nope") as MaskNotFoundException).code)
    }

    @Test
    fun serverErrorEndsInEffectsServerException() {
        server.answerAllWith(503)
        assertEquals(503, (downloadError("Bunny") as EffectsServerException).code)
    }

    @Test
    fun tooLittleDiskSpaceEndsInNotEnoughDiskSpace() {
        // Zero free and zero available blocks out of 100.
        ShadowStatFs.registerStats(effectsDir(), 100, 0, 0)
        assertTrue(downloadError("Bunny") is NotEnoughDiskSpaceException)
    }

    @Test
    fun noNetworkEndsInNetworkUnavailable() = runBlocking {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
        // assertSame works because the network error is a single object rather than a new instance
        // each time.
        assertSame(ArCloudNetworkUnavailableException, (backend.getEffects() as EffectsLoadingResult.Error).exception)
    }
}
