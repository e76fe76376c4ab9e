/*
 * Checks VideoTextureProvider's lifecycle for texture id 7: after creation it is not ready and
 * checkValidAll is false, it is ready once a frame arrives and stays ready after update, and after
 * removal it is not ready while checkValidAll holds. A second test only checks that
 * ReactNativeFlipper.initializeFlipper with a null argument does not throw.
 */
package com.fenriro.renderer

import android.graphics.SurfaceTexture
import com.meldafen.ReactNativeFlipper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class VideoTextureProviderTest {

    @Test
    fun surfaceIsCreatedUpdatedOnFrameAndRemoved() {
        VideoTextureProvider.createSurfaceTexture(7)
        assertFalse(VideoTextureProvider.isReadyOnGPU(7))
        assertFalse(VideoTextureProvider.checkValidAll())

        deliverFrame(textureOf(7))
        assertTrue(VideoTextureProvider.isReadyOnGPU(7))
        VideoTextureProvider.update(7)
        assertTrue(VideoTextureProvider.checkValidAll())
        // Once a frame was consumed the texture stays ready.
        assertTrue(VideoTextureProvider.isReadyOnGPU(7))

        VideoTextureProvider.removeSurfaceTexture(7)
        assertFalse(VideoTextureProvider.isReadyOnGPU(7))
        assertTrue(VideoTextureProvider.checkValidAll())
    }

    @Test
    fun flipperInitializationDoesNothing() {
        ReactNativeFlipper.initializeFlipper(RuntimeEnvironment.getApplication(), null)
    }

    private fun textureOf(id: Int): SurfaceTexture {
        // Reads the private static currentTextures array, then its holder's surfaceTexture field;
        // get(id)!! fails if the id was never created.
        val textures = VideoTextureProvider::class.java.getDeclaredField("currentTextures")
            .apply { isAccessible = true }.get(null) as android.util.SparseArray<*>
        val holder = textures.get(id)!!
        return holder.javaClass.getDeclaredField("surfaceTexture").apply { isAccessible = true }
            .get(holder) as SurfaceTexture
    }

    /** What the platform does when the producer queues a frame. */
    private fun deliverFrame(texture: SurfaceTexture) {
        // Calls SurfaceTexture's static native-event hook by reflection, then idles the main
        // looper so the frame-available callback it posts runs.
        SurfaceTexture::class.java.getDeclaredMethod("postEventFromNative", WeakReference::class.java)
            .apply { isAccessible = true }.invoke(null, WeakReference(texture))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
