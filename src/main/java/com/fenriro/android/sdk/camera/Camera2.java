/*
 * Drives one device camera through the platform camera2 API and feeds its preview frames to an
 * effect player. openCameraAndStartPreview picks a camera id by lens facing and reads its
 * characteristics to fix preview size, zoom limits and metering support. The device state callback
 * then builds a single-surface preview session whose ImageReader hands each frame to a
 * PreviewReader, which timestamps it, counts fps and pushes it to the player. Zoom, flash, fps
 * mode and tap-to-meter all rebuild the repeating preview request from shared fields. A still
 * photo briefly replaces the preview session with a JPEG session, and the preview is rebuilt when
 * that capture completes. The preview format starts as RGBA where allowed and is switched to YUV,
 * and persisted, after several kinds of RGBA failure.
 */
package com.fenriro.android.sdk.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Trace;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenriro.sdk.core.EditorEffectPlayer;
import com.fenriro.sdk.core.HardwareClass;
import com.fenriro.sdk.core.params.CameraOrientation;
import com.fenriro.sdk.core.params.FullImageDataParams;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Public methods only update fields and rebuild requests; opening finishes asynchronously in
 * mStateCallback, which creates the preview session once the device is available.
 */
class Camera2 implements ICamera2 {

    static final String TAG = "CameraFenriro";

    /**
     * Messages passed to sendCameraOpenError: the first for failures before the device opens, then
     * device errors, preview session failures and still capture failures.
     */
    private static final String ERROR_OPEN_CAMERA = "Cannot open camera.";
    private static final String ERROR_OPEN_CAMERA_WITH_REASON = "Cannot open camera due to some reason";
    private static final String ERROR_CONFIGURE_PREVIEW_SESSION = "Cannot configure session for preview.";
    private static final String ERROR_CONFIGURE_TAKE_PHOTO = "Cannot create session to take photo";

    private static final int HI_RES_IMAGE_FORMAT = ImageFormat.JPEG;
    /**
     * Pixel-count cap for still photos: 4096 * 2048 = 8,388,608, and only JPEG sizes strictly
     * below it are considered, so 3264x2448 (7,990,272) qualifies and 4032x3024 (12,192,768) does
     * not.
     */
    private static final int MAX_HI_RES_IMAGE_SIZE = 4096 * 2048;
    /**
     * Used for both ends of the AE target range in FIXED fps mode, giving the range [30, 30].
     */
    private static final int FIXED_FRAME_RATE = 30;

    /**
     * Shared by all instances: the ImageReader format for the preview, either RGBA_8888 or
     * YUV_420_888. It is loaded from preferences in the constructor and overwritten whenever a
     * fallback to YUV happens.
     */
    private static int sPreviewFormat;

    static {
        // Loads the JNI library behind the native methods at the end of the class; it runs once,
        // when the class is initialised, before any instance can push frames.
        System.loadLibrary("native-camera-sdk");
    }

    /**
     * Tap-to-meter timeouts used by MeteringRegionsCaptureCallback: regions are dropped 3 s after
     * AE and AF first settle, or 6 s after the first completed capture.
     */
    private static final long METERING_REQUEST_WAIT_AFTER_READY_NS = TimeUnit.SECONDS.toNanos(3);
    private static final long METERING_REQUEST_WAIT_AFTER_START_NS = TimeUnit.SECONDS.toNanos(6);
    /**
     * Candidate preview and photo sizes; FHD is also the still photo size until characteristics
     * provide a better one.
     */
    private static final Size SIZE_CAMERA_FHD = new Size(1920, 1080);
    private static final Size SIZE_CAMERA_HD = new Size(1280, 720);
    private static final Size SIZE_CAMERA_VGA_4_3 = new Size(640, 480);
    private static final Size SIZE_CAMERA_VGA_16_9 = new Size(640, 360);
    /**
     * Orders sizes by pixel area; used to pick the largest allowed still photo size.
     */
    static final PreviewSizeComparator comparator = new PreviewSizeComparator();
    private Size mHDPhotoSize = SIZE_CAMERA_FHD;
    /**
     * True from the moment an open is requested until the device closes or fails, so it can be
     * true while mCameraDevice is still null. onOpened uses it to discard a device whose open was
     * cancelled by closeCamera.
     */
    private boolean mIsCameraOpened;
    /**
     * RGBA to YUV fallback: acts only while the format is RGBA, stores YUV so later instances
     * start with it, then reopens the same facing so the session is rebuilt in the new format. A
     * second call after the switch does nothing.
     */
    private final ISwitchToYUVByCameraClose mSwitcher = new ISwitchToYUVByCameraClose() {
        @Override
        public void closeAndSwitch() {
            if (sPreviewFormat == PixelFormat.RGBA_8888) {
                sPreviewFormat = ImageFormat.YUV_420_888;
                savePreferablePreviewFormat(sPreviewFormat);
                closeCamera();
                openCamera(mCameraFacing);
            }
        }
    };
    /**
     * Last requested facing; NONE after stopPreviewAndCloseCamera, which makes openCamera refuse
     * to reopen.
     */
    private Facing mCameraFacing = Facing.BACK;

    private final CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private ImageReader mImageReader;
    private ImageReader mHiResImageReader;
    private PreviewReader mPreviewReader;
    private boolean mFlashEnable;
    private Size mPreviewSize;
    /**
     * Metering box in sensor coordinates set by setAEPoint; null means preview requests carry no
     * AE or AF regions.
     */
    private Rect mMeteringRect;
    /**
     * Active sensor array, the reference frame for crop and metering rectangles.
     */
    private Rect mSensorArraySize;
    /**
     * Maximum digital zoom from characteristics; null until a camera is read, in which case zoom
     * stays at 1.
     */
    private Float mMaxZoom;
    private boolean mSupportsAutoFocus;
    private boolean mSupportsAutoExposure;
    /**
     * Centered crop for the current zoom, or null when zoom is 1 or unknown.
     */
    private Rect mCropRegion;
    private Range<Integer>[] mAvailableFpsRange;
    private CameraFpsMode mFpsMode;
    /**
     * Receives every preview frame through each PreviewReader.
     */
    private final EditorEffectPlayer mCameraEffectPlayer;
    /**
     * While true, tap metering never times out.
     */
    private boolean mIsVideoRecordRunning;
    private Float mCurrentZoom;
    /**
     * Zoom slider position, kept so zoom can be recomputed once a newly opened camera reports its
     * maximum zoom.
     */
    private int mZoomProgress;

    private final Context mContext;
    private final Handler mHandler;
    private final CameraListenerSender mCameraListenerSender;
    private final RenderMsgSender mRendererMsgSender;
    private final FrameSenderListener mFrameSenderListener;
    private final CameraDebugUtils.DebugInfo mDebugInfo = new CameraDebugUtils.DebugInfo();
    /**
     * Orientation data captured when a session is built and handed to PreviewReader and to photo
     * results; mirroring is set for front-facing lenses.
     */
    private boolean mRequireMirroring;
    private CameraOrientation mCameraOrientation;
    private int mDeviceOrientation;
    /**
     * Preferred preview size, stored with width and height swapped relative to the constructor
     * argument.
     */
    private final Size mPreferredSize;
    private final HardwareClass mHardwareClass;
    /**
     * Set from a device check in the constructor; when true, each preview frame's YUV planes pass
     * through processBufferBug before reaching the effect player.
     */
    private final boolean mIsPossibleYUVBug;

    /**
     * Device lifecycle callbacks, delivered on mHandler because openCamera passes it to
     * openCamera.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            logd("Camera opened successfully with id = " + camera.getId());
            // closeCamera may have run while the open was pending; the late device is closed
            // instead of being kept.
            if (!mIsCameraOpened) {
                camera.close();
                return;
            }
            mCameraDevice = camera;
            mCameraListenerSender.sendCameraStatus(true);

            try {
                // Characteristics are reread for the opened id and applied again before the
                // session is built, so preview size, zoom and orientation match this device.
                final CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(camera.getId());
                setupCameraCharacteristics(cameraCharacteristics);
                createCameraPreviewSession();
            } catch (CameraAccessException e) {
                Log.w(TAG, "Cannot read camera characteristics", e);
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            logd("Camera disconnected with id = " + camera.getId());
            // A disconnect before onOpened leaves mCameraDevice null; the flag is cleared here
            // because onCameraClosedState only resets state for the current device.
            if (mCameraDevice == null) {
                mIsCameraOpened = false;
            }
            onCameraClosedState(camera);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // The error is logged in decoded form and reported to the listener after the device
            // has been closed.
            loge("Cannot open camera, reason = " + error + ", error = " + CameraDebugUtils.decodeError(error));
            if (mCameraDevice == null) {
                mIsCameraOpened = false;
            }
            onCameraClosedState(camera);
            mCameraListenerSender.sendCameraOpenError(ERROR_OPEN_CAMERA_WITH_REASON);
        }

        @Override
        public void onClosed(CameraDevice camera) {
            logd("Camera closed with id = " + camera.getId());
            onCameraClosedState(camera);
        }
    };

    /**
     * Callback for plain repeating preview requests; a failed capture triggers the RGBA to YUV
     * fallback.
     */
    private CameraCaptureSession.CaptureCallback mDefaultCaptureCallback = new DefaultCaptureCallback();
    /**
     * After the single still capture completes, the preview session is rebuilt, and creating it
     * replaces the still capture session.
     */
    private CameraCaptureSession.CaptureCallback mHiResCompleteListener = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            createCameraPreviewSession();
        }
    };

    /**
     * Builds state only; no camera opens until openCameraAndStartPreview. The instance must be
     * constructed on a thread with a Looper, because new Handler() binds to the current thread's
     * looper, and all camera callbacks are delivered there.
     */
    public Camera2(
            CameraListenerSender cameraListenerSender,
            RenderMsgSender renderMsgSender,
            Context context,
            EditorEffectPlayer cameraEffectPlayer,
            Size size,
            HardwareClass hardwareClass,
            FrameSenderListener frameSenderListener,
            CameraFpsMode fpsMode) {
        mContext = context;
        mCameraEffectPlayer = cameraEffectPlayer;
        mHardwareClass = hardwareClass;
        mDebugInfo.hardwareClass = hardwareClass;
        // The requested size is stored rotated, so 720x1280 becomes 1280x720. A request of 360x640
        // is the one exception: it maps to 640x480 instead of 640x360.
        final Size preferredSize = new Size(size.getWidth(), size.getHeight());
        if (preferredSize.getWidth() == SIZE_CAMERA_VGA_16_9.getHeight()
                && preferredSize.getHeight() == SIZE_CAMERA_VGA_16_9.getWidth()) {
            mPreferredSize = SIZE_CAMERA_VGA_4_3;
        } else {
            mPreferredSize = new Size(size.getHeight(), size.getWidth());
        }
        Log.d(TAG, "Defined preferred size = " + mPreferredSize);

        mIsPossibleYUVBug = DeviceExKt.isXiaomi();
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        mCameraListenerSender = cameraListenerSender;
        mRendererMsgSender = renderMsgSender;
        mFrameSenderListener = frameSenderListener;
        mHandler = new Handler();
        // The listener learns up front that no camera is running.
        mCameraListenerSender.sendImageAvailable();
        mCameraListenerSender.sendCameraStatus(false);
        // Loaded here so each new instance picks up a fallback stored by an earlier one.
        sPreviewFormat = getPreferablePreviewFormat();
        logd("Camera created with preview format = " + CameraDebugUtils.decodePreviewFormat(sPreviewFormat));
        mFpsMode = fpsMode;
        // Collects per-camera capabilities for the debug report without opening any camera.
        readCameraInfo();
    }

    /**
     * Builds the preferences key from the app version code, so version 42 gives "CAMERA42", and a
     * stored YUV fallback applies only until the version changes. If the package lookup fails,
     * version 0 is used.
     */
    private String getPreviewFormatKey(Context context) {
        long versionCode;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases use the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = info.getLongVersionCode();
            } else {
                //noinspection deprecation
                versionCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            loge("Error while getting previous key", e);
            versionCode = 0;
        }
        return "CAMERA" + versionCode;
    }

    /**
     * A device check forces YUV without reading preferences. Otherwise the stored value is used,
     * defaulting to RGBA, and any value other than the two supported formats is treated as RGBA.
     */
    private int getPreferablePreviewFormat() {
        if (DeviceExKt.isSamsung()) {
            return ImageFormat.YUV_420_888;
        } else {
            final String previewFormatKey = getPreviewFormatKey(mContext);
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            int previewFormat = defaultSharedPreferences.getInt(previewFormatKey, PixelFormat.RGBA_8888);
            if (previewFormat == PixelFormat.RGBA_8888 || previewFormat == ImageFormat.YUV_420_888) {
                return previewFormat;
            } else {
                return PixelFormat.RGBA_8888;
            }
        }
    }

    /**
     * apply() writes asynchronously: the value is visible in memory at once but may not be on disk
     * yet.
     */
    private void savePreferablePreviewFormat(int previewFormat) {
        final String previewFormatKey = getPreviewFormatKey(mContext);
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putInt(previewFormatKey, previewFormat);
        edit.apply();
    }

    /**
     * Starts opening the first camera id whose LENS_FACING equals the requested facing; the result
     * arrives in mStateCallback. When a device is already open or an open is pending it leaves the
     * device alone, but it still refreshes device orientation and debug info.
     */
    private void openCamera(Facing cameraFacing) {
        logd("Open camera facing = " + cameraFacing);
        mCameraFacing = cameraFacing;
        if (cameraFacing == Facing.NONE) {
            loge("Cannot open unknown camera facing!");
            return;
        }
        if (mCameraDevice == null && !mIsCameraOpened) {

            // Try to open camera
            Exception exception = null;
            String cameraId = null;
            try {
                if (mCameraManager != null) {
                    final String[] cameraIdList = mCameraManager.getCameraIdList();
                    for (String id : cameraIdList) {
                        final CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(id);
                        final Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                        if (lensFacing != null && lensFacing == cameraFacing.getValue()) {
                            cameraId = id;
                            // Characteristics are applied before opening so the preview size is
                            // known when the session is created.
                            setupCameraCharacteristics(cameraCharacteristics);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                loge("Error while reading camera characteristics", e);
                exception = e;
            }
            if (cameraId != null) {
                // Camera accessible and it's matches facing, than open it
                try {
                    // Set before openCamera so onOpened accepts the device; it is reset if the
                    // call throws.
                    mIsCameraOpened = true;
                    logd("Open camera with id = " + cameraId);
                    mCameraManager.openCamera(cameraId, mStateCallback, mHandler);
                } catch (Exception e) {
                    loge("Could not open camera", e);
                    exception = e;
                    mIsCameraOpened = false;
                }
            }
            // if current camera is not found, exception will never generate

            mDebugInfo.currentCameraId = cameraId;
            if (exception != null) {
                // Notify client about error while opening camera!
                mCameraListenerSender.sendCameraOpenError(ERROR_OPEN_CAMERA);
            }
        }

        // Sampled on every call and later copied into each PreviewReader and photo result, so it
        // reflects the configuration at the last open call.
        Configuration configuration = mContext.getResources().getConfiguration();
        mDeviceOrientation = configuration.orientation;

        notifyDebugInfo();
    }

    @SuppressWarnings("ConstantConditions")
    private void setupCameraCharacteristics(CameraCharacteristics cameraCharacteristics) {
        // Reset first so a camera without a configuration map does not keep the previous camera's
        // photo size.
        mHDPhotoSize = SIZE_CAMERA_FHD;
        Integer aeRegionsValue = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        mSupportsAutoExposure = aeRegionsValue != null && aeRegionsValue > 0;
        Integer afRegionsValue = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        boolean supportsAFRegions = afRegionsValue != null && afRegionsValue > 0;
        int[] availableAFModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        boolean supportsAFModes = availableAFModes != null && CameraDebugUtils.containsAutoFocus(availableAFModes);
        // Autofocus counts as supported only when the camera offers at least one AF region and an
        // auto-focus mode.
        mSupportsAutoFocus = supportsAFRegions && supportsAFModes;
        mMaxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        mSensorArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        mCurrentZoom = calculateCurrentZoom(mZoomProgress);
        mCropRegion = getCropRegion(mCurrentZoom);
        mAvailableFpsRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        final StreamConfigurationMap cameraConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Without a stream map the preview falls back to HD, while orientation, mirroring and
        // photo size keep their previous or default values.
        if (cameraConfigurationMap == null) {
            // we did not get preview sizes so using our own!
            mPreviewSize = SIZE_CAMERA_HD;
            Log.w(TAG, "Cannot get camera configuration map. Preview size is = " + mPreviewSize);
        } else {
            int sensor = CameraUtils.getSensorOrientation(cameraCharacteristics);
            // Sensor orientation in degrees becomes an enum ordinal: 270 gives index 3 and 90
            // gives 1.
            int sensorIndex = sensor / 90;
            mRequireMirroring = CameraUtils.getLensFacing(cameraCharacteristics) == CameraCharacteristics.LENS_FACING_FRONT;
            mCameraOrientation = CameraOrientation.values()[sensorIndex];

            mPreviewSize = findBestPreviewSize(cameraConfigurationMap);
            Log.d(TAG, "Found the best preview size = " + mPreviewSize);

            // Keeps JPEG sizes below MAX_HI_RES_IMAGE_SIZE and takes the largest by area; if none
            // qualifies, Collections.max throws NoSuchElementException.
            final Size[] sizes = cameraConfigurationMap.getOutputSizes(HI_RES_IMAGE_FORMAT);
            List<Size> hiresSizes = new ArrayList<>();
            for (Size size : sizes) {
                if ((size.getWidth() * size.getHeight()) < MAX_HI_RES_IMAGE_SIZE) {
                    hiresSizes.add(size);
                }
            }
            mHDPhotoSize = Collections.max(hiresSizes, comparator);
        }
    }

    /**
     * Returns the preferred size when the camera can output it, else 1280x720, else 640x480
     * without checking that it is supported.
     */
    private Size findBestPreviewSize(StreamConfigurationMap cameraConfigurationMap) {
        if (CameraUtils.supportsSize(cameraConfigurationMap, mPreferredSize)) {
            Log.d(TAG, "Camera preview supports preferred size = " + mPreferredSize);
            return mPreferredSize;
        }

        Log.d(TAG, "Camera preview does not support preferred size. Fall back to HD or VGA");
        if (CameraUtils.supportsSize(cameraConfigurationMap, SIZE_CAMERA_HD)) {
            return SIZE_CAMERA_HD;
        }

        return SIZE_CAMERA_VGA_4_3;
    }


    /**
     * Closes the given device. Only if it is the current one does it report the camera as stopped
     * and clear the open state, so callbacks for an older device leave newer state alone.
     */
    private void onCameraClosedState(CameraDevice camera) {
        logd("StateCallback.onCameraClosedState " + camera);
        camera.close();
        if (mCameraDevice == camera) {
            mCameraListenerSender.sendCameraStatus(false);
            mCameraDevice = null;
            mIsCameraOpened = false;
        }
    }

    /**
     * Rebuilds the preview path: a fresh ImageReader at mPreviewSize in sPreviewFormat, a new
     * PreviewReader carrying the current orientation data, and a session with that single surface
     * whose repeating request starts once configured. mCameraDevice must be set; if it is null,
     * the exception is caught and reported as a preview configuration error.
     */
    private void createCameraPreviewSession() {
        logd("Create camera preview session");
        if (mPreviewSize == null) {
            Log.e(TAG, "Cannot create camera preview session. 'preview size' is unknown!");
            return;
        }
        if (mHardwareClass == HardwareClass.PERF_C0_NOT_SUPPORTED) {
            Log.e(TAG, "Cannot create camera preview session. Device is not supported!");
            return;
        }
        try {
            // The previous reader is closed before being replaced, so frames from the old session
            // stop.
            if (mImageReader != null) {
                mImageReader.close();
            }
            try {
                // Three buffers let the camera keep writing while one image is processed;
                // acquireLatestImage in PreviewReader drops older ones.
                mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), sPreviewFormat, 3);
            } catch (UnsupportedOperationException e) {
                sPreviewFormat = ImageFormat.YUV_420_888;
                savePreferablePreviewFormat(sPreviewFormat);
                mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), sPreviewFormat, 3);
            }
            mDebugInfo.previewFormat = CameraDebugUtils.decodePreviewFormat(sPreviewFormat);
            mDebugInfo.previewSize = mPreviewSize;

            mPreviewReader = new PreviewReader(
                    mDebugInfo,
                    mRendererMsgSender,
                    mCameraListenerSender,
                    mIsPossibleYUVBug,
                    mCameraOrientation,
                    mRequireMirroring,
                    mDeviceOrientation,
                    mSwitcher,
                    mCameraEffectPlayer,
                    mPreviewSize
            );
            // A null handler makes ImageReader deliver frames on the calling thread's looper.
            mImageReader.setOnImageAvailableListener(mPreviewReader, null);
            mCameraDevice.createCaptureSession(Collections.singletonList(mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // The device may have closed while the session was being configured.
                            if (mCameraDevice == null) {
                                return;
                            }
                            mCaptureSession = cameraCaptureSession;
                            final CaptureRequest.Builder builder = getPreviewRequestBuilder();
                            // A null builder means the device closed or request creation failed,
                            // and the session then stays idle.
                            if (builder != null) {
                                setRepeatingRequest(builder, mDefaultCaptureCallback);
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                            loge("Cannot configure preview session = " + cameraCaptureSession);
                            // Retries at most once: after switching to YUV, a second failure takes
                            // the else branch and is reported.
                            if (sPreviewFormat == PixelFormat.RGBA_8888) {
                                sPreviewFormat = ImageFormat.YUV_420_888;
                                savePreferablePreviewFormat(sPreviewFormat);
                                createCameraPreviewSession();
                            } else {
                                mCameraListenerSender.sendCameraOpenError(ERROR_CONFIGURE_PREVIEW_SESSION);
                            }
                        }
                    },
                    /* handler = */ mHandler);
        } catch (Exception e) {
            loge("Error while requesting PREVIEW session!", e);
            mCameraListenerSender.sendCameraOpenError(ERROR_CONFIGURE_PREVIEW_SESSION);
        }
        notifyDebugInfo();
    }

    /**
     * Takes one JPEG still: stops the preview, creates a JPEG reader at mHDPhotoSize, opens a
     * session with only that surface and captures once. The reader's listener decodes the JPEG
     * into a Bitmap and sends it with orientation data, then mHiResCompleteListener restores the
     * preview session. Any exception before the session callbacks, including a missing session,
     * reports an error and restores the preview if the device is still open.
     */
    @Override
    public void requestHighResPhoto() {
        try {
            mCaptureSession.stopRepeating();
            closeHiResImageReader();
            mHiResImageReader = ImageReader.newInstance(mHDPhotoSize.getWidth(), mHDPhotoSize.getHeight(),
                    HI_RES_IMAGE_FORMAT, 2);
            mHiResImageReader.setOnImageAvailableListener(reader -> {
                Trace.beginSection("CameraThreadIteration");
                Image image = null;
                try {
                    image = reader.acquireLatestImage();
                    // A JPEG image has a single plane holding the compressed bytes, which
                    // BitmapFactory decodes; a null image ends in the logged exception, and no
                    // photo is sent.
                    ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
                    byte[] imageBytes = new byte[byteBuffer.remaining()];
                    byteBuffer.get(imageBytes);
                    Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    // Rotation is 90 when the device was in landscape at the last open, otherwise
                    // 0.
                    FullImageDataParams fullImageDataParams = new FullImageDataParams(imageBitmap, mCameraOrientation, mRequireMirroring, (mDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 90 : 0);
                    mCameraListenerSender.sendHighResPhoto(fullImageDataParams);
                } catch (Exception e) {
                    loge("Error while processing the latest image!", e);
                } finally {
                    if (image != null) {
                        try {
                            image.close();
                        } catch (Exception ignore) {
                        }
                    }
                    // The reader closes itself after its one image, so each photo needs a new
                    // reader.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
                Trace.endSection();
                closeHiResImageReader();
            }, null);

            final CaptureRequest.Builder requestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The zoom crop goes into the still request only when zoom is active, so the photo
            // matches the zoomed preview.
            if (mMaxZoom != null && mMaxZoom > 1 && mSensorArraySize != null && mCropRegion != null && !mSensorArraySize.equals(mCropRegion)) {
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mCropRegion);
            }
            if (mFlashEnable) {
                // Flash on stills uses torch mode, the same as the preview.
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            requestBuilder.addTarget(mHiResImageReader.getSurface());
            // Creating this session replaces the preview session, so the preview surface gets no
            // frames until the preview session is rebuilt.
            mCameraDevice.createCaptureSession(Collections.singletonList(mHiResImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            try {
                                if (mCameraDevice == null) {
                                    return;
                                }
                                CaptureRequest request = requestBuilder.build();
                                cameraCaptureSession.capture(request, mHiResCompleteListener, mHandler);
                            } catch (CameraAccessException e) {
                                loge("Cannot access to camera while capturing!", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                            Log.e(TAG, "Failed to configure camera to take photo with cameraCaptureSession = " + cameraCaptureSession);
                            mCameraListenerSender.sendCameraOpenError(ERROR_CONFIGURE_TAKE_PHOTO);
                        }
                    },
                    /* handler = */ mHandler);
        } catch (Exception e) {
            loge("Error while requesting HI RES photo", e);
            mCameraListenerSender.sendCameraOpenError(ERROR_CONFIGURE_TAKE_PHOTO);
            if (mCameraDevice != null) {
                createCameraPreviewSession();
            }
        }
    }

    @Override
    public void takeOriginalPhoto() {
        // nothing
    }

    @Override
    public void setMakeExtCameraTexture(boolean enable) {
        // nothing
    }

    @Override
    public void onGlInit() {
        // nothing
    }

    /**
     * Close failures are logged and ignored; the field keeps the closed reader until the next
     * photo replaces it.
     */
    private void closeHiResImageReader() {
        if (mHiResImageReader != null) {
            try {
                mHiResImageReader.close();
            } catch (Exception e) {
                loge("Error while closing HI RES image readed", e);
            }
        }
    }

    /**
     * Tears down in order: requests and session, then device, then preview reader. mIsCameraOpened
     * is cleared first so a device that finishes opening later is closed in onOpened.
     */
    private void closeCamera() {
        logd("closeCamera");
        mCameraListenerSender.sendImageAvailable();
        mIsCameraOpened = false;
        // Drops every pending callback and message queued on mHandler before the objects they use
        // are closed.
        mHandler.removeCallbacksAndMessages(null);
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                loge("Error while stopping repeating session!",e);
            }
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            // Detaching the listener before closing keeps a queued frame from reaching a
            // PreviewReader over a closed reader.
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mPreviewReader = null;
            mImageReader = null;
        }
    }

    @Override
    public void stopPreviewAndCloseCamera() {
        logd("stopPreviewAndCloseCamera");
        closeCamera();
        // NONE makes openCamera refuse until a new facing is given.
        mCameraFacing = Facing.NONE;
    }

    @Override
    public void openCameraAndStartPreview(Facing cameraFacing, int zoomProgress, boolean isFlashOn) {
        logd("Open camera and start preview");
        mZoomProgress = zoomProgress;
        mCameraFacing = cameraFacing;
        mFlashEnable = isFlashOn;
        mCurrentZoom = calculateCurrentZoom(zoomProgress);
        mCropRegion = getCropRegion(mCurrentZoom);
        mMeteringRect = null;
        openCamera(mCameraFacing);
    }

    /**
     * Maps slider progress linearly from 1 to mMaxZoom: with max zoom 4 and progress at half of
     * MAX_CAMERA_ZOOM, zoom is 1 + 3 * 0.5 = 2.5. Without a max zoom the result is 1.
     */
    private float calculateCurrentZoom(int progress) {
        return mMaxZoom != null ? 1f + (mMaxZoom - 1f) * progress / FenriroCameraSdkManager.MAX_CAMERA_ZOOM : 1f;
    }

    /**
     * Only back-facing cameras react. With a live session the repeating request is rebuilt with or
     * without torch; without one the camera is closed and reopened, and the new session reads
     * mFlashEnable.
     */
    @Override
    public void setFlashEnable(boolean enable) {
        logd("setFlashEnable enable = " + enable);
        mFlashEnable = enable;
        if (mCameraFacing == Facing.BACK) {
            if (mCaptureSession != null) {
                CaptureRequest.Builder builder = getPreviewRequestBuilder();
                if (builder != null) {
                    setRepeatingRequest(builder, mDefaultCaptureCallback);
                }
            } else {
                closeCamera();
                openCamera(mCameraFacing);
            }
        }
    }

    private CaptureRequest.Builder getPreviewRequestBuilder() {
        return getPreviewRequestBuilder(null);
    }

    /**
     * A null afTrigger builds the plain continuous-AF preview request; a trigger value switches AF
     * to auto mode with that trigger.
     */
    private CaptureRequest.Builder getPreviewRequestBuilder(@Nullable Integer afTrigger) {
        return getPreviewRequestBuilderInternal(
                mCameraDevice,
                mIsCameraOpened,
                mImageReader,
                mSensorArraySize,
                mMaxZoom,
                mSupportsAutoExposure,
                mSupportsAutoFocus,
                mCropRegion,
                mMeteringRect,
                mFlashEnable,
                afTrigger,
                mAvailableFpsRange,
                mFpsMode
        );
    }

    /**
     * Static and fed every input as an argument, so the request depends only on the values passed.
     * Returns null when there is no device, no reader, the camera is not marked open, or request
     * creation fails.
     */
    private static CaptureRequest.Builder getPreviewRequestBuilderInternal(
            CameraDevice cameraDevice,
            boolean isCameraOpened,
            ImageReader imageReader,
            Rect sensorArraySize,
            Float maxZoom,
            boolean supportsAutoExposure,
            boolean supportsAutoFocus,
            Rect cropRegion,
            Rect meteringRect,
            boolean isFlashEnable,
            @Nullable Integer afTrigger,
            Range<Integer>[] availableFpsRange,
            CameraFpsMode fpsMode
    ) {
        if (cameraDevice == null || imageReader == null || !isCameraOpened) {
            return null;
        }
        try {
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Only the preview reader surface is targeted, matching the single surface the session
            // was configured with.
            builder.addTarget(imageReader.getSurface());
            // turn on auto-focus and auto-exposure
            if (afTrigger != null) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, afTrigger);
            } else {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            }
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // An fps mode other than FIXED or ADAPTIVE throws, and ADAPTIVE needs a non-empty
            // range array; neither exception is caught here.
            final Range<Integer> aeTargetFpsRange = getAETargetFpsRange(availableFpsRange, fpsMode);
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, aeTargetFpsRange);
            if (isFlashEnable) {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            // Crop is set only when zoom is possible and the crop differs from the full sensor
            // array; at zoom 1 mCropRegion is null and the full field is used.
            if (maxZoom != null && maxZoom > 1 && sensorArraySize != null && cropRegion != null && !sensorArraySize.equals(cropRegion)) {
                builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }
            // Metering regions for auto-exposure and auto-focus
            if (supportsAutoExposure && meteringRect != null) {
                builder.set(CaptureRequest.CONTROL_AE_REGIONS, getMeteringFromRect(meteringRect));
            }
            if (supportsAutoFocus && meteringRect != null) {
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, getMeteringFromRect(meteringRect));
            }
            return builder;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void applyZoom(int zoomProgress) {
        logd("applyZoom  progress = " + zoomProgress);
        mZoomProgress = zoomProgress;
        mCurrentZoom = getCurrentZoomFromProgress(zoomProgress);
        mMeteringRect = null;
        mCropRegion = getCropRegion(mCurrentZoom);
        final CaptureRequest.Builder builder = getPreviewRequestBuilder();
        if (builder != null) {
            setRepeatingRequest(builder, mDefaultCaptureCallback);
        }
    }

    @Override
    public void setAEPoint(float x, float y, int w, int h, boolean enableLock) {
        logd("setAEPoint x:y  = " + x + ":" + y + " w:h = " + w + ":" + h + " lockAE = " + enableLock);
        // Y is flipped for non-back cameras and x is always flipped: with w = 1080, x = 270 gives
        // 0.75, and on the front camera with h = 1920, y = 480 gives 0.75.
        float invertY = (mCameraFacing == Facing.BACK) ? y : (h - y);
        final float normalizedY = invertY / h;
        final float normalizedX = (w - x) / w;
        // The y fraction is passed as the horizontal position and the x fraction as the vertical
        // one.
        mMeteringRect = getAeAfRectangle(normalizedY, normalizedX, mCropRegion);
        CaptureRequest.Builder builder = getPreviewRequestBuilder();
        if (builder != null) {
            setRepeatingRequest(builder, mDefaultCaptureCallback);
        }
        CaptureRequest.Builder trigger = getPreviewRequestBuilder(CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        if (trigger != null) {
            setRepeatingRequest(trigger, new MeteringRegionsCaptureCallback());
        }
        CaptureRequest.Builder trigger2 = getPreviewRequestBuilder(CaptureRequest.CONTROL_AF_TRIGGER_START);
        if (trigger2 != null) {
            setCameraRequest(false, trigger2, mDefaultCaptureCallback);
        }
    }

    @Override
    public void setRecordingStatus(boolean isRunning) {
        // Read by MeteringRegionsCaptureCallback, which skips its timeouts while recording.
        mIsVideoRecordRunning = isRunning;
    }

    @Override
    public void setFpsMode(CameraFpsMode mode) {
        logd("setFpsMode  mode = " + mode.name());
        mFpsMode = mode;
        mMeteringRect = null;
        final CaptureRequest.Builder builder = getPreviewRequestBuilder();
        if (builder != null) {
            setRepeatingRequest(builder, mDefaultCaptureCallback);
        }
    }

    @Override
    public void release() {
        // nothing
    }

    /**
     * Builds a metering box around a point given as fractions of the crop, or of the full sensor
     * when not zoomed. The box is a tenth of the crop width wide and a tenth of the height times
     * 16/9 tall, clamped inside the crop. For a 4000x3000 crop at the origin and 0.5, 0.5: w =
     * 400, h = round(300 * 16 / 9) = 533, x = 1800, y = 1500 - 266 = 1234, giving (1800, 1234,
     * 2200, 1767). Returns null when neither rectangle is known.
     */
    private @Nullable
    Rect getAeAfRectangle(float unitX, float unitY, Rect cropRegion) {
        if (cropRegion == null) {
            cropRegion = mSensorArraySize;
        }
        if (cropRegion != null) {
            int midX = Math.round(unitX * cropRegion.width());
            int midY = Math.round(unitY * cropRegion.height());
            int w = Math.round(cropRegion.width() / 10f);

            float ratio = (float) 9 / 16;
            int h = Math.round(cropRegion.height() / 10f * (1 / ratio));
            int x = cropRegion.left + midX - w / 2;
            x = ensureConstrains(x, w, cropRegion.left, cropRegion.right);
            int y = cropRegion.top + midY - h / 2;
            y = ensureConstrains(y, h, cropRegion.top, cropRegion.bottom);
            return new Rect(x, y, x + w, y + h);
        }
        return null;
    }

    /**
     * Shifts a span of length size so it starts at or after min and ends at or before max. The
     * upper bound is applied last, so when size exceeds max - min the start lands below min.
     * Example: value 3900, size 400, range 0..4000 gives 3600.
     */
    private int ensureConstrains(int value, int size, int min, int max) {
        int newValue = value;
        if (value < min) {
            newValue = min;
        }
        if ((newValue + size) > max) {
            newValue = max - size;
        }
        return newValue;
    }

    /**
     * Same linear mapping as calculateCurrentZoom, but it returns null instead of 1 when the max
     * zoom is unknown; getCropRegion treats both as no crop.
     */
    private Float getCurrentZoomFromProgress(int progress) {
        return mMaxZoom != null ? (mMaxZoom - 1f) * progress / FenriroCameraSdkManager.MAX_CAMERA_ZOOM + 1f : null;
    }

    /**
     * Wraps the rectangle as one metering region with weight 1000, the highest the platform
     * accepts.
     */
    private static MeteringRectangle[] getMeteringFromRect(Rect rect) {
        if (rect != null) {
            return new MeteringRectangle[]{new MeteringRectangle(rect.left, rect.top, rect.width(), rect.height(), 1000)};
        } else {
            return null;
        }
    }

    private void setRepeatingRequest(CaptureRequest.Builder builder, CameraCaptureSession.CaptureCallback callback) {
        setCameraRequest(true, builder, callback);
    }

    /**
     * Does nothing without a current session. Repeating requests replace the session's previous
     * repeating request; single ones run once.
     */
    private void setCameraRequest(boolean isRepeating, CaptureRequest.Builder requestBuilder, CameraCaptureSession.CaptureCallback callback) {
        logd("Start camera request. Repeating = " + isRepeating);
        try {
            if (mCaptureSession != null) {
                CaptureRequest request = requestBuilder.build();
                if (isRepeating) {
                    mCaptureSession.setRepeatingRequest(request, callback, mHandler);
                } else {
                    mCaptureSession.capture(request, callback, mHandler);
                }
            }
        } catch (CameraAccessException e) {
            loge("Cannot access to camera", e);
        } catch (IllegalStateException e) {
            // A closed session throws IllegalStateException; dropping the reference makes later
            // requests skip until a new session is configured.
            mCaptureSession = null;
        }
    }

    /**
     * FIXED returns [30, 30]. ADAPTIVE picks the range with the highest upper bound and, among
     * ties, the lowest lower bound: from [15,15], [15,30], [30,30], [7,30] it returns [7,30].
     */
    private static Range<Integer> getAETargetFpsRange(Range<Integer>[] availableFpsRange, CameraFpsMode fpsMode) {
        Range<Integer> range;
        switch (fpsMode) {
            case FIXED:
                range = Range.create(FIXED_FRAME_RATE, FIXED_FRAME_RATE);
                break;
            case ADAPTIVE:
                range = availableFpsRange[0];
                for (Range<Integer> availableRange : availableFpsRange) {
                    if (range.getUpper() < availableRange.getUpper() ||
                            (range.getUpper().equals(availableRange.getUpper()) && range.getLower() > availableRange.getLower())) {
                        range = availableRange;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Not supported mode: " + fpsMode);
        }
        return range;
    }

    /**
     * Centers a rectangle of the sensor size divided by zoom, with zoom capped at mMaxZoom. With a
     * 4000x3000 array and zoom 2 it returns (1000, 750, 3000, 2250). Returns null at zoom 1 or
     * below, or when zoom data is missing, and requests read null as no crop.
     */
    private @Nullable
    Rect getCropRegion(@Nullable Float currentZoom) {
        if (mMaxZoom == null || mSensorArraySize == null || currentZoom == null || currentZoom <= 1.0) {
            return null;
        }
        currentZoom = Math.min(currentZoom, mMaxZoom);
        final int croppedWidth = (int) (mSensorArraySize.width() / currentZoom);
        final int croppedHeight = (int) (mSensorArraySize.height() / currentZoom);
        final int cropLeft = (mSensorArraySize.width() - croppedWidth) / 2;
        final int cropTop = (mSensorArraySize.height() - croppedHeight) / 2;
        return new Rect(cropLeft, cropTop, croppedWidth + cropLeft, croppedHeight + cropTop);
    }

    /**
     * Sends the debug info's string form to the listener; called after each open call and after
     * each preview session setup.
     */
    private void notifyDebugInfo() {
        mCameraListenerSender.sendDebugInfo(mDebugInfo.toString());
    }

    /**
     * Builds a text report of each camera id's facing, sensor orientation, FoVs, AE regions, zoom,
     * fps ranges, formats and sizes, plus the screen size, and stores it in mDebugInfo. A
     * CameraAccessException ends the report and leaves only the fields set before it.
     */
    private void readCameraInfo() {
        try {
            final String[] cameraIdList = mCameraManager.getCameraIdList();
            mDebugInfo.availableCameraArray = cameraIdList;
            mDebugInfo.supportsFront = CameraDebugUtils.supportsCameraFacing(mCameraManager, cameraIdList, Facing.FRONT);
            mDebugInfo.supportsBack = CameraDebugUtils.supportsCameraFacing(mCameraManager, cameraIdList, Facing.BACK);
            final StringBuilder builder = new StringBuilder();
            for (String cameraId : cameraIdList) {
                final String fpsMessage = CameraDebugUtils.getSupportedCameraFpsMessage(mCameraManager, cameraId);
                builder.append("\n\n camera id = [");
                builder.append(cameraId);
                builder.append(", ");
                builder.append(CameraDebugUtils.decodeFacing(CameraDebugUtils.getFacingByCameraId(mCameraManager, cameraId)));
                builder.append("]");

                final String sensorOrientation = CameraDebugUtils.getSupportedSensorOrientation(mCameraManager, cameraId);
                if (TextUtils.isEmpty(sensorOrientation)) {
                    builder.append("\n+ sensor orientation = null");
                } else {
                    builder.append("\n+ sensor orientation = ");
                    builder.append(sensorOrientation);
                }

                final String fovsMessage = CameraDebugUtils.getCameraFoVsMessage(mCameraManager, cameraId);
                if (TextUtils.isEmpty(fovsMessage)) {
                    builder.append("\n- can't get FoVs ");
                } else {
                    builder.append("\n+ FoVs = ");
                    builder.append(fovsMessage);
                }

                builder.append("\n+ Max AutoExposure Regions = ");
                builder.append(CameraDebugUtils.getSupportedMaxAERegions(mCameraManager, cameraId));
                builder.append("\n+ Max Zoom = ");
                builder.append(CameraDebugUtils.getSupportedMaxZoom(mCameraManager, cameraId));

                if (TextUtils.isEmpty(fpsMessage)) {
                    builder.append("\n- does not support fps ranges");
                } else {
                    builder.append("\n+ fps ranges = ");
                    builder.append(fpsMessage);
                }

                final String inputFormatsMessage = CameraDebugUtils.getSupportedInputFormatsMessage(mCameraManager, cameraId);
                builder.append("\n+ input formats = ");
                builder.append(inputFormatsMessage);

                final String outputFormatsMessage = CameraDebugUtils.getSupportedOutputFormatsMessage(mCameraManager, cameraId);
                builder.append("\n+ output formats = ");
                builder.append(outputFormatsMessage);

                final String outputSizesImageReader = CameraDebugUtils.getSupportedOutputSizesImageReader(mCameraManager, cameraId);
                builder.append("\n+ output size for ImageReader = ");
                builder.append(outputSizesImageReader);

                for (int format : CameraDebugUtils.getSupportedOutputFormats(mCameraManager, cameraId)) {
                    final String outputSizesByFormat = CameraDebugUtils.getSupportedOutputSizesByFormat(mCameraManager, cameraId, format);
                    builder.append("\n+ output sizes by ");
                    builder.append(CameraDebugUtils.decodeImageFormat(format));
                    builder.append(" = ");
                    builder.append(outputSizesByFormat);
                }
            }
            mDebugInfo.camerasInfo = builder.toString();
            final DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            mDebugInfo.screenSize = new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
        } catch (CameraAccessException e) {
            Log.w(TAG, "Cannot get camera info!");
        }
    }

    private static void logd(final String msg) {
    }

    private static void loge(final String msg) {
    }

    private static void loge(final String msg, final Exception e) {
    }

    /**
     * Watches repeating captures after a tap. Once AE has converged and AF is locked, focused or
     * not, the tap regions stay 3 s longer; if that never happens they stay 6 s from the first
     * capture. On timeout the metering box is cleared and the plain preview request replaces this
     * one, at most once per instance. No timeout applies while video is recording.
     */
    private class MeteringRegionsCaptureCallback extends BaseCaptureCallback {
        private static final long DEFAULT_TIME = -1;

        private long mFirstReadyTimeNs = DEFAULT_TIME;
        private long mStartTimeNs = DEFAULT_TIME;
        private boolean mRequestWasChanged;

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            logd("AERegionsCaptureCallback.onCaptureCompleted");
            final long currentTimeNS = SystemClock.elapsedRealtimeNanos();
            if (mStartTimeNs == DEFAULT_TIME) {
                mStartTimeNs = currentTimeNS;
            }
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            boolean isAeReady = aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED;
            boolean isAfReady = afState != null && (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED);
            if (isAeReady && isAfReady && mFirstReadyTimeNs == DEFAULT_TIME) {
                // Restarting the start time at first readiness makes the 6 s limit count from that
                // moment too, so the 3 s limit fires first.
                mStartTimeNs = mFirstReadyTimeNs = currentTimeNS;
            }
            boolean isAfAeTimeout = false;
            // Dont reset AE and AF while recording video!
            if (!mIsVideoRecordRunning) {
                boolean afAeReadyTimeout = mFirstReadyTimeNs != DEFAULT_TIME && (currentTimeNS - mFirstReadyTimeNs > METERING_REQUEST_WAIT_AFTER_READY_NS);
                boolean afAeStartTimeout = currentTimeNS - mStartTimeNs > METERING_REQUEST_WAIT_AFTER_START_NS;
                isAfAeTimeout = afAeReadyTimeout || afAeStartTimeout;
            }
            // The flag stops resending, since more captures complete before the replacement
            // request takes effect.
            if (isAfAeTimeout && !mRequestWasChanged) {
                mRequestWasChanged = true;
                mMeteringRect = null;
                CaptureRequest.Builder builder = getPreviewRequestBuilder();
                if (builder != null) {
                    setRepeatingRequest(builder, mDefaultCaptureCallback);
                }
            }
        }

    }

    private abstract class BaseCaptureCallback extends CameraCaptureSession.CaptureCallback {

        private int mExposureTime;
        private int mSensitivity;

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
        }

    }

    /**
     * Used for all plain preview requests; any failed capture runs the RGBA to YUV fallback, which
     * does nothing once the format is already YUV.
     */
    private class DefaultCaptureCallback extends BaseCaptureCallback {

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            mSwitcher.closeAndSwitch();
        }
    }

    /**
     * Handles each preview frame from the ImageReader. It converts the frame timestamp to the
     * System.nanoTime base, signals the renderer, optionally fixes the YUV planes natively and
     * pushes the image to the effect player, then tallies frames per second. A new instance is
     * made per preview session, so the timestamp offset and first-frame flag reset with each
     * session.
     */
    private static final class PreviewReader implements ImageReader.OnImageAvailableListener {

        private long mNanoTimeFrameTimeDelta;
        private final boolean mIsPossibleYUVBug;
        private final RenderMsgSender mRendererMsgSender;
        private final CameraDebugUtils.DebugInfo mDebugInfo;
        private final CameraListenerSender mCameraListenerSender;
        private final EditorEffectPlayer mCameraEffectPlayer;
        private final CameraOrientation mCameraOrientation;
        private final boolean mRequireMirroring;
        private final int mDeviceOrientation;
        private final ISwitchToYUVByCameraClose mSwitcher;
        private final Size mPreviewSize;
        private int mPrevSecond;
        private int mFpsCount;
        private boolean mFirstFrame = true;

        /**
         * Holds the camera's orientation, mirroring and size as they were when the session was
         * built; later changes apply only to the next session.
         */
        public PreviewReader(
                @NonNull CameraDebugUtils.DebugInfo debugInfo,
                @NonNull RenderMsgSender rendererMsgSender,
                @NonNull CameraListenerSender cameraListenerSender,
                boolean isPossibleYUVBug,
                @NonNull CameraOrientation cameraOrientation,
                boolean isMirror,
                int deviceOrientation,
                @NonNull ISwitchToYUVByCameraClose switcher,
                final @NonNull EditorEffectPlayer effectPlayer,
                final @NonNull Size previewSize
        ) {
            mDebugInfo = debugInfo;
            mRendererMsgSender = rendererMsgSender;
            mCameraListenerSender = cameraListenerSender;
            mIsPossibleYUVBug = isPossibleYUVBug;
            mCameraOrientation = cameraOrientation;
            mRequireMirroring = isMirror;
            mDeviceOrientation = deviceOrientation;
            mSwitcher = switcher;
            mCameraEffectPlayer = effectPlayer;
            mPreviewSize = previewSize;
        }

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // Both clocks are sampled before any processing, so the timestamp offset reflects
            // frame arrival rather than processing time.
            final long nanoTime = System.nanoTime();
            final long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            Trace.beginSection("CameraThreadIteration");

            pushFrame(imageReader, nanoTime, elapsedRealtimeNanos, mPreviewSize);

            Trace.endSection();
            // Second-of-minute from elapsed realtime, so 125.3 s gives 5. When it changes, the
            // count from the previous second is reported and restarted.
            int second = (int) ((SystemClock.elapsedRealtimeNanos() / TimeUnit.SECONDS.toNanos(1)) % 60);
            if (second != mPrevSecond) {
                mCameraListenerSender.sendCamFps(mFpsCount);
                mPrevSecond = second;
                mFpsCount = 0;
            }
            mFirstFrame = false;
            mFpsCount++;
        }

        private void pushFrame(final ImageReader imageReader, final long nanoTime, final long elapsedRealtimeNanos, final Size previewSize) {
            // acquireLatestImage skips older queued frames, and a null result means no frame is
            // pushed.
            try (Image image = imageReader.acquireLatestImage()) {
                if (image != null) {
                    // On this session's first frame, the image details go into the debug report
                    // and the listener learns that frames are arriving.
                    if (mFirstFrame) {
                        mDebugInfo.setImageDebugData(image);
                        mCameraListenerSender.sendDebugInfo(mDebugInfo.toString());
                        mCameraListenerSender.sendFirstFrameAcquired();
                    }

                    final long imageTimestampNanos = image.getTimestamp();
                    // Computed from the first frame and then kept. Example: image timestamp 10.000
                    // s, elapsed realtime 10.020 s, nanoTime 500 s. The 20 ms gap is within (0, 1
                    // s), so the offset is 500 - 10 + 0.02 = 490.02 s, and that frame is stamped
                    // 500.02 s. A gap outside that window is ignored, and the frame is stamped
                    // with nanoTime itself.
                    if (mNanoTimeFrameTimeDelta == 0) {
                        // Calculate delta between Image timestamp and  nanoTime()
                        long frameTimeDelta = elapsedRealtimeNanos - imageTimestampNanos;
                        long timeDelta = 0;
                        if (frameTimeDelta > 0 && frameTimeDelta < TimeUnit.SECONDS.toNanos(1)) {
                            //Got delta between timestamps
                            timeDelta = frameTimeDelta;
                        }

                        mNanoTimeFrameTimeDelta = nanoTime - imageTimestampNanos + timeDelta;
                    }

                    final long correctedImageTimestamp = imageTimestampNanos + mNanoTimeFrameTimeDelta;
                    // The renderer gets the corrected timestamp before the frame reaches the
                    // player.
                    mRendererMsgSender.sendDoFrame(correctedImageTimestamp);

                    if (mIsPossibleYUVBug) {
                        // The native routine gets the Y, U and V buffers with their row and pixel
                        // strides and runs before the player sees the image; images with fewer
                        // than three planes skip it.
                        if (image.getPlanes().length >= 3) {
                            final Image.Plane planeY = image.getPlanes()[0];
                            final Image.Plane planeU = image.getPlanes()[1];
                            final Image.Plane planeV = image.getPlanes()[2];

                            processBufferBug(
                                    image.getWidth(),
                                    image.getHeight(),
                                    planeY.getBuffer(),
                                    planeU.getBuffer(),
                                    planeV.getBuffer(),
                                    planeY.getRowStride(),
                                    planeU.getRowStride(),
                                    planeV.getRowStride(),
                                    planeY.getPixelStride(),
                                    planeU.getPixelStride(),
                                    planeV.getPixelStride()
                            );

                        }
                    }
                    // Rotation is 90 when the device was in landscape when the session was built,
                    // otherwise 0.
                    FullImageDataParams fullImageDataParams = new FullImageDataParams(image, mCameraOrientation, mRequireMirroring, (mDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 90 : 0);
                    // The image is closed as soon as this call returns. An
                    // UnsupportedOperationException anywhere in this block starts the switch to
                    // YUV and a reopen.
                    mCameraEffectPlayer.pushFrameWithNumber(fullImageDataParams, correctedImageTimestamp);
                }
            } catch (UnsupportedOperationException e) {
                //not implemented
                mSwitcher.closeAndSwitch();
            } catch (Exception e) {
                // Any other exception drops only this frame; the next image is processed normally.
                loge("Error while pushing frame", e);
            }
        }
    }

    /**
     * Implemented in the JNI library loaded by the static block; receives the frame size, the
     * three plane buffers and their row and pixel strides.
     */
    private static native void processBufferBug(
            int width,
            int height,
            ByteBuffer yBuffer,
            ByteBuffer uBuffer,
            ByteBuffer vBuffer,

            int yRowStride,
            int uvRowStride,
            int vRowStride,
            int yPixelStride,
            int uvPixelStride,
            int vPixelStride
    );

    /**
     * Compares by pixel area using long products so large sizes cannot overflow int. Sizes with
     * equal area compare as equal, such as 1600x900 and 1200x1200.
     */
    static final class PreviewSizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum(((long) lhs.getWidth() * lhs.getHeight()) -
                    ((long) rhs.getWidth() * rhs.getHeight()));
        }
    }

    /**
     * Lets the static PreviewReader ask the outer camera to switch to YUV and reopen.
     */
    private interface ISwitchToYUVByCameraClose {
        void closeAndSwitch();
    }

    /**
     * Native entry point in the library loaded by the static block; takes a frame size, source Y,
     * U and V buffers and destination buffers.
     */
    public static native void rotate420(
            int width,
            int height,
            ByteBuffer yBuffer,
            ByteBuffer uBuffer,
            ByteBuffer vBuffer,
            ByteBuffer newYBuffer,
            ByteBuffer newUBuffer,
            ByteBuffer newVBuffer
    );


    /**
     * Native entry point in the same library; takes a frame size, a row stride, an RGBA buffer and
     * two chroma buffers.
     */
    public static native void setCameraRGBA2YUVBuffer(
            int width,
            int height,
            int rowStrideInt,
            ByteBuffer rgba,
            ByteBuffer uvChannelBuffer,
            ByteBuffer vuChannelBuffer
    );

    /**
     * Native entry point in the same library; takes a frame size, a row stride, an RGBA buffer and
     * separate Y, U and V buffers.
     */
    public static native void setCameraRGBATo420(
            int width,
            int height,
            int rowStrideInt,
            ByteBuffer rgba,
            ByteBuffer yChannelBuffer,
            ByteBuffer uChannelBuffer,
            ByteBuffer vChannelBuffer
    );
}
