/*
 * Drives FenriroCameraSdkManager under Robolectric against two shadowed cameras, a
 * SimpleEffectPlayer and a stub picture-in-picture video source. setUp registers a back and a
 * front camera, builds and configures the manager, plays the surface lifecycle by hand, and waits
 * until the camera reports open. The RecordingSession shadow appends every repeating
 * CaptureRequest to the shared requests list, and the callback appends plain strings to events.
 * Frames are driven by hand in drawFrame, and private fields are reached by reflection. await
 * pumps the main looper until a condition holds, so every assertion waits on events or requests
 * rather than on timing.
 */
package com.fenriro.android.sdk.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.SurfaceView
import com.fenriro.sdk.core.AREffectPlayerProvider
import com.fenriro.sdk.core.EditorEffectPlayer
import com.fenriro.sdk.core.HardwareClass
import com.fenriro.sdk.core.effects.SimpleEffectPlayer
import com.fenriro.sdk.core.encoding.AudioDataSender
import com.fenriro.sdk.core.gl.EglCore
import com.fenriro.sdk.core.params.CameraOrientation
import com.fenriro.sdk.core.params.FullImageDataParams
import com.fenriro.sdk.core.params.PixelFormatType
import com.fenriro.sdk.core.params.ProcessImageParams
import com.fenriro.sdk.core.pip.PictureInPictureDrawData
import com.fenriro.sdk.core.pip.PictureInPictureProvider
import com.fenriro.sdk.core.pip.PictureInPictureSource
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams
import com.fenriro.sdk.core.pip.params.PiPParamsComposition
import com.fenriro.sdk.core.pip.params.PiPParamsSource
import com.fenriro.sdk.core.pip.params.PiPParamsSourceDrawData
import com.fenriro.sdk.core.pip.params.PiPParamsSourceType
import com.fenriro.sdk.test.LicenseTestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The shadow applies to every session opened during these tests, so every repeating request is
 * recorded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FenriroCameraSdkManagerTest.RecordingSession::class])
class FenriroCameraSdkManagerTest {

    /** Keeps every request that the code hands to the stand-in camera's session. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    class RecordingSession : ShadowCameraCaptureSessionImpl() {
        @Implementation
        override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            requests += request
            return 1
        }
    }

    /** A played video beside the camera: a 64x48 frame whose layout calls are counted. */
    private class VideoSource : PictureInPictureSource {
        /**
         * A thread-safe list, because the test thread reads it while the manager calls input on
         * its own schedule.
         */
        val inputs = CopyOnWriteArrayList<PictureInPictureSourceParams>()
        override val type = PiPParamsSourceType.EXTRA
        override val audioEncodeParams = null
        override fun init() {}
        override fun input(files: List<PictureInPictureSourceParams>) { inputs += files }
        override fun prepareToPlay() {}
        override fun isReadyToPlay() = true
        override fun play(audioDataSender: AudioDataSender?, timeBaseNs: Long) {}
        override fun stop() {}
        override fun seekTo(positionMs: Long) {}
        /**
         * The last two arguments are the frame's width and height. They come back as Size(64, 48)
         * for the EXTRA source in the picture-in-picture test.
         */
        override fun update(timestampNs: Long) = PictureInPictureDrawData(5, false, false, FloatArray(16), 64, 48)
        override fun onUpdateFinished() {}
        override fun release() {}
    }

    /**
     * The strings must match the test assertions exactly, such as "status true" or "finished
     * <path>". await prints them when it times out.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val video = VideoSource()
    private lateinit var effectPlayer: EditorEffectPlayer
    private lateinit var manager: FenriroCameraSdkManager

    @Before
    fun setUp() {
        LicenseTestHelper.grant()
        // requests lives in the companion object and outlives each test. Without this clear,
        // requests.last() could return a request from an earlier test.
        requests.clear()
        val cameras = shadowOf(context().getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        cameras.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK))
        cameras.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT))
        // This same player is the one drawFrame pushes frames into, and its 720x1280 size matches
        // the screenshot size the tests expect.
        effectPlayer = SimpleEffectPlayer(Size(720, 1280))
        val effects = object : AREffectPlayerProvider {
            override fun provideCameraEffectPlayer() = effectPlayer
            override fun clearCameraEffectPlayer() {}
            override fun canApplyEffects() = false
        }
        val pip = object : PictureInPictureProvider {
            override fun providePictureInPictureVideoSource(context: Context, sharedEglCore: EglCore) = video
        }
        manager = FenriroCameraSdkManager.createInstance(context(), effects, pip)
        // The callback is registered before any surface exists, so the first "status true" cannot
        // be missed.
        manager.setCallback(callback)
        manager.setPreferredSize(Size(720, 1280))
        manager.setHardwareClass(HardwareClass.PERF_C3_MEDIUM)
        manager.setAllowCameraOpen(true)
        val view = SurfaceView(context())
        manager.onCreate(view)
        manager.onCreate(Surface(SurfaceTexture(1)))
        // The test plays the surface lifecycle itself. It calls surfaceCreated on each registered
        // callback, then reports a 1080x1920 surface, the same size that applyAEPoint is later
        // given.
        val holder = shadowOf(view).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(0, 1080, 1920)
        // Every test starts with the camera open.
        await { "status true" in events }
    }

    @After
    fun tearDown() {
        manager.releaseSurface()
        LicenseTestHelper.reset()
    }

    @Test
    fun cameraOpensOnTheSurfaceAndStopClosesIt() {
        // Exactly one open so far, and the session has already made at least one repeating
        // request.
        assertEquals(1, events.count { it == "status true" })
        assertTrue(requests.isNotEmpty())
        manager.onStop()
        // Opening again succeeds only once the stop closed the device.
        manager.onStart()
        // A second "status true" only appears after the camera has been opened again.
        await { events.count { it == "status true" } == 2 }
    }

    @Test
    fun settingsReachTheCaptureRequests() {
        manager.applyCameraZoom(1000)
        manager.onFlashChange(true)
        manager.setFpsMode(CameraFpsMode.ADAPTIVE)
        // (540, 960) is the centre of the 1080x1920 surface. CONTROL_MAX_REGIONS_AE is 1, so the
        // camera accepts an AE region. The wait ends on the first request carrying one, and that
        // request is then expected to carry all four settings.
        manager.applyAEPoint(540f, 960f, 1080, 1920, false)
        await { requests.any { it.get(CaptureRequest.CONTROL_AE_REGIONS) != null } }
        val last = requests.last()
        // Zoom 1000 is the camera's maximum of 4: a quarter of the 4000x3000 array, centred.
        assertEquals(Rect(1500, 1125, 2500, 1875), last.get(CaptureRequest.SCALER_CROP_REGION))
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, last.get(CaptureRequest.FLASH_MODE))
        // ADAPTIVE is expected to choose the higher of the two offered ranges, (15, 30) and (30,
        // 60).
        assertEquals(Range(30, 60), last.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))

        manager.setCameraFacing(Facing.FRONT)
        // A second "status true" shows the switch reopened the camera. After the switch, the fps
        // range is kept but the newest request has no crop region.
        await { events.count { it == "status true" } == 2 }
        assertEquals(Range(30, 60), requests.last().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))
        assertEquals(null, requests.last().get(CaptureRequest.SCALER_CROP_REGION))
    }

    @Test
    fun recordedSegmentIsReportedWithItsFile() {
        val dir = File(context().cacheDir, "clips").apply { mkdirs() }
        // Output goes to dir under the given name. The assertion below expects the file to be
        // clip.mp4.
        manager.startVideoRecording(dir, "clip", CaptureMicParams.NO_CAPTURE, 2f, false)
        await { "recording true" in events }
        // One drawn frame at the 1 s mark is enough for the recorder to report progress.
        drawFrame(1_000_000_000L)
        await { events.any { it.startsWith("progress") } }
        manager.stopVideoRecording()
        await { events.any { it.startsWith("finished") } }
        assertTrue("recording false" in events)
        assertTrue("finished ${File(dir, "clip.mp4").path}" in events)
    }

    @Test
    fun recordingStoppedBeforeItsFirstFrameEncodesNoFrame() {
        // The recording stops before any frame is drawn.
        manager.startVideoRecording(File(context().cacheDir, "clips").apply { mkdirs() }, "early", CaptureMicParams.NO_CAPTURE, 2f, false)
        await { "recording true" in events }
        manager.stopVideoRecording()
        await { "recording false" in events }

        manager.takeScreenshot()
        drawFrame(1_000_000_000L)
        // Waiting for the picture shows that a frame after the stop was drawn, so the missing
        // progress event is not just a frame that never came.
        await { events.any { it.startsWith("picture") } }
        assertTrue(events.none { it.startsWith("progress") })
    }

    @Test
    fun screenshotIsTakenFromTheNextFrame() {
        manager.takeScreenshot()
        drawFrame(1_000L)
        await { events.any { it.startsWith("picture") } }
        // The picture has the effect player's 720x1280 size, not that of the 8x8 pushed frame or
        // the 1080x1920 surface.
        assertTrue("picture 720x1280" in events)
    }

    @Test
    fun cameraPhotoIsProcessedThroughTheLut() {
        // Every LUT sample is red, so every pixel takes the LUT's colour and keeps its alpha.
        val lutImage = Bitmap.createBitmap(IntArray(64) { Color.RED }, 8, 8, Bitmap.Config.ARGB_8888)
        val lut = File(context().cacheDir, "red.png")
        // Writes the LUT bitmap as a lossless PNG, so applyLUT reads back exactly the red samples.
        lut.outputStream().use { lutImage.compress(Bitmap.CompressFormat.PNG, 100, it) }
        manager.applyLUT(lut.path)
        // The processing request is made before the photo arrives. The photo is 2x2 blue, so its
        // colour must be replaced entirely by the LUT's colour.
        manager.processCameraPhoto(PixelFormatType.RGBA, ProcessImageParams())
        val photo = Bitmap.createBitmap(IntArray(4) { Color.BLUE }, 2, 2, Bitmap.Config.ARGB_8888)
        // What the camera hands on when the JPEG arrives.
        field<CameraListenerHandler>(renderThread(), "mCameraListenerHandler")
            .sendHighResPhoto(FullImageDataParams(photo, CameraOrientation.DEG_0, false, 0))
        await { processed != null }
        // Expected pixel: the LUT pixel's first three bytes in ARGB_8888 memory order, plus the
        // photo's alpha byte. The next line repeats it for 4 pixels, giving 16 bytes.
        val pixel = pixelBytes(lutImage).copyOf(3).toList() + pixelBytes(photo)[3]
        assertEquals(List(4) { pixel }.flatten(), ByteArray(16).also { processed!!.get(it) }.toList())
    }

    /**
     * copyPixelsToBuffer writes the pixels in the bitmap's memory byte order, the same order the
     * processed buffer uses.
     */
    private fun pixelBytes(bitmap: Bitmap) = ByteBuffer.allocate(bitmap.byteCount).also { bitmap.copyPixelsToBuffer(it) }.array()

    @Test
    fun pipSourceAndCompositionReachTheComposer() {
        val sizes = CopyOnWriteArrayList<Pair<PiPParamsSourceType, Size>>()
        // Each source's layout records the frame size it is called with and returns its fixed
        // rectangle. The camera takes the top 640 rows of 720x1280 and the video takes the bottom
        // 640.
        fun layout(type: PiPParamsSourceType, rect: Rect) = PiPParamsSource(type) { _, frame ->
            sizes += type to frame
            PiPParamsSourceDrawData(rect, null)
        }
        val uri = Uri.parse("file:///video.mp4")
        manager.setPipVideoSource(PictureInPictureSourceParams(uri))
        manager.setPiPComposition(PiPParamsComposition(listOf(
            layout(PiPParamsSourceType.CAMERA, Rect(0, 0, 720, 640)),
            layout(PiPParamsSourceType.EXTRA, Rect(0, 640, 720, 1280))
        )))
        drawFrame(1_000L)
        // Waits for at least two calls, since layouts may run on every frame. Comparing as a set
        // below ignores repeats.
        await { sizes.size >= 2 }
        assertEquals(listOf(uri), video.inputs.map { it.uri })
        // The camera layout sees the 720x1280 effect player size, and the video layout sees the
        // 64x48 that VideoSource.update reports.
        assertEquals(setOf(PiPParamsSourceType.CAMERA to Size(720, 1280), PiPParamsSourceType.EXTRA to Size(64, 48)), sizes.toSet())
    }

    /** What the camera does per preview frame: the frame goes to the effect player, then the render thread draws. */
    private fun drawFrame(timeNs: Long) {
        val frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The same timestamp goes to the effect player and the render thread, so the drawn frame
        // corresponds to the pushed one.
        effectPlayer.pushFrameWithNumber(FullImageDataParams(frame, CameraOrientation.DEG_90, false, 0), timeNs)
        renderThread().handler.sendDoFrame(timeNs)
    }

    private fun renderThread(): RenderThread = field(manager, "mRenderThread")

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    /**
     * Both cameras share these values and differ only in lens facing. The 4000x3000 array and the
     * maximum zoom of 4 give the crop region checked in the settings test.
     */
    private fun characteristics(facing: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val shadow = shadowOf(it)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 60)))
        // The map keeps JPEG sizes under the HAL's BLOB format (0x21), which the builder does not convert.
        shadow.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1280, 720)).addOutputSize(0x21, Size(1920, 1080)).build()
        )
    }

    @Volatile
    private var processed: ByteBuffer? = null

    private val callback = object : CameraCallback {
        override fun onCameraStatus(cameraOpen: Boolean) { events += "status $cameraOpen" }
        override fun onCameraOpenError(errorMessage: String) { events += "open error $errorMessage" }
        override fun onCameraFPSChanged(fps: Int) {}
        override fun onDrawFPSChanged(fps: Int) {}
        override fun onCameraError(exception: Throwable) { events += "error $exception" }
        override fun onTextureFrameRendered(textureId: Int, size: Size, timestampNs: Long, texMatrix: FloatArray) {}
        override fun onPictureTaken(bitmap: Bitmap) { events += "picture ${bitmap.width}x${bitmap.height}" }
        // Keeps the buffer itself. Its contents are only read after await sees it set.
        override fun onProcessCameraPhoto(byteBuffer: ByteBuffer, imageWidth: Int, imageHeight: Int) { processed = byteBuffer }
        override fun onVideoRecordingChanged(recording: Boolean) { events += "recording $recording" }
        override fun onVideoRecordingInProgress(videoRecordingLength: Int) { events += "progress $videoRecordingLength" }
        override fun onVideoRecordingFinished(outputFile: File, trackLengthUs: Long) { events += "finished ${outputFile.path}" }
        override fun onDebugMessageInfoAvailable(debugInfo: String) {}
        override fun onCaptureInfo(iso: Int, exposureTime: Int) {}
        override fun onFirstFrameAcquired() {}
    }

    private fun context() = RuntimeEnvironment.getApplication()

    /** Runs the main looper, where the camera events arrive, until [done] or 20 s. */
    private fun await(done: () -> Boolean) {
        // A 20 s deadline. Each pass runs every queued main-looper task, then sleeps 10 ms so the
        // manager's own threads can progress.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out; events: $events", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        /**
         * Shared by the shadow and the tests, and cleared in setUp.
         */
        val requests = CopyOnWriteArrayList<CaptureRequest>()
    }
}
