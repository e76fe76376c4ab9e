/*
 * Logs and formats Camera2 diagnostics: it diffs successive capture requests, tracks auto-exposure
 * and auto-focus state transitions, turns integer camera constants (modes, states, facings,
 * formats, errors) into readable names, and reads CameraManager characteristics into short summary
 * strings. Static fields hold the last request and the last AE and AF states, so logCameraRequest,
 * logAEState and logAFState each compare a call against the one before and should be called in
 * capture order; no synchronization guards those fields. debugDrawAeAfRegion maps a
 * sensor-coordinate region into image pixels and paints its outline straight into the image
 * buffer. DebugInfo gathers device and camera facts into a multi-line report, with ImageDebugData
 * and PlaneData recording a preview image's layout.
 */
package com.fenriro.android.sdk.camera;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.math.MathUtils;

import com.fenriro.sdk.core.HardwareClass;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Static-only holder: the private constructor throws AssertionError, so no instance is ever
 * created.
 */
final class CameraDebugUtils {

    private static final String TAG = "CameraFenriro";

    /**
     * Substrings matched against a key's toString(); any request key whose name contains one of
     * them is left out of the diff in logCameraRequest.
     */
    private static final HashSet<String> excludes = new HashSet<>();

    static {
        excludes.add("android.jpeg.gpsLocation");
        excludes.add("samsung.android");
    }

    /**
     * Last request passed to logCameraRequest. It is null until the first call, so that call logs
     * only the START and END markers and then becomes the baseline.
     */
    private static CaptureRequest sSavedRequest;

    /**
     * Last non-null AE state seen by logAEState. While it is null, the next state is logged as
     * "set to" rather than "Changed from".
     */
    private static Integer sSavedAutoExposureState;
    /**
     * Last non-null AF state seen by logAFState; it follows the same rule as the AE field above.
     */
    private static Integer sSavedAutoFocusState;

    private CameraDebugUtils() {
        // not allowed
        throw new AssertionError("Constructor invokation is not allowed!");
    }

    /**
     * Logs each key whose value differs between this request and the previous one, then stores
     * this request as the new baseline. A key is logged only when both requests hold a non-null
     * value, so keys that appear in or vanish from one request produce no line.
     */
    static void logCameraRequest(final CaptureRequest currentRequest) {
        Log.d(TAG, " =============== logCameraRequest START");

        if (sSavedRequest != null) {

            // The LinkedHashSet visits keys in the current request's order, appends keys found
            // only in the saved request at the end, and visits a key held by both only once.
            final Set<CaptureRequest.Key<?>> keySet = new LinkedHashSet<>(currentRequest.getKeys()); // to keep order
            final List<CaptureRequest.Key<?>> allKeys = sSavedRequest.getKeys();
            keySet.addAll(allKeys);

            for (final CaptureRequest.Key<?> key : keySet) {

                final Object current = currentRequest.get(key);
                final Object saved = sSavedRequest.get(key);

                // Objects.equals compares arrays by reference, so two distinct MeteringRectangle[]
                // values with equal contents still get past this check; the AF region branch then
                // compares contents itself.
                if (current != null
                        && saved != null
                        && !Objects.equals(current, saved)
                        && !inExcludeList(key)) {

                    // AF and AE modes are printed as constant names, and AF regions compare only
                    // the first rectangle; every other key falls through to plain toString output.
                    if (key == CaptureRequest.CONTROL_AF_MODE) {

                        Log.d(TAG, " AutoFocus CHANGED from = " + decodeAfMode(saved)
                                + " to = " + decodeAfMode(current)
                        );

                    } else if (key == CaptureRequest.CONTROL_AE_MODE) {

                        Log.d(TAG, " AutoExposure CHANGED from = " + decodeAeMode(saved)
                                + " to = " + decodeAeMode(current)
                        );

                    } else if (key == CaptureRequest.CONTROL_AF_REGIONS) {

                        // CONTROL_AF_REGIONS values are MeteringRectangle[], so the casts hold. A
                        // change is logged only if both arrays are non-empty and their first
                        // rectangles differ, so changes limited to later rectangles or to array
                        // length print nothing.
                        final MeteringRectangle[] savedRect = (MeteringRectangle[]) saved;
                        final MeteringRectangle[] currentRect = (MeteringRectangle[]) current;

                        if (savedRect.length > 0
                                && currentRect.length > 0
                                && isMeteringRectNotEquals(savedRect[0], currentRect[0])) {

                            Log.d(TAG, " AutoFocus REGIONS CHANGED from = " + decodeMeteringRect(savedRect[0])
                                    + " to = " + decodeMeteringRect(currentRect[0])
                            );
                        }
                    } else {

                        // Values print through toString, so array-valued keys show as type and
                        // hash rather than as their contents.
                        Log.d(TAG, "CHANGED " + key + " from = " + saved + " to = " + current);
                    }
                }
            }
        }

        // Stored even when nothing changed, so the next call diffs against this request. Only the
        // reference is kept, not a copy.
        sSavedRequest = currentRequest;

        Log.d(TAG, " =============== logCameraRequest END");
    }

    /**
     * Formats as " l= … r= … t= … b= …"; the metering weight is not included.
     */
    private static String decodeMeteringRect(@NonNull MeteringRectangle r) {
        return " l= " + r.getRect().left
                + " r= " + r.getRect().right
                + " t= " + r.getRect().top
                + " b= " + r.getRect().bottom;
    }


    /**
     * Returns true when the rectangles differ or the weights differ; for example, the same
     * rectangle with weight 0 versus 1000 counts as a change.
     */
    private static boolean isMeteringRectNotEquals(
            @NonNull MeteringRectangle r0,
            @NonNull MeteringRectangle r1) {
        if (!r0.getRect().equals(r1.getRect())) {
            return true;
        }

        return r0.getMeteringWeight() != r1.getMeteringWeight();
    }

    /**
     * Unboxes the Object to int, so it needs an Integer; a null or other type would throw.
     * logCameraRequest passes only non-null values. An unmatched value comes back with its raw
     * number in brackets.
     */
    private static String decodeAfMode(final Object afMode) {

        switch ((int) afMode) {

            case CaptureRequest.CONTROL_AF_MODE_AUTO: {
                return "CONTROL_AF_MODE_AUTO";
            }
            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE: {
                return "CONTROL_AF_MODE_CONTINUOUS_PICTURE";
            }
            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO: {
                return "CONTROL_AF_MODE_CONTINUOUS_VIDEO";
            }
            case CaptureRequest.CONTROL_AF_MODE_EDOF: {
                return "CONTROL_AF_MODE_EDOF";
            }
            case CaptureRequest.CONTROL_AF_MODE_MACRO: {
                return "CONTROL_AF_MODE_MACRO";
            }
            case CaptureRequest.CONTROL_AF_MODE_OFF: {
                return "CONTROL_AF_MODE_OFF";
            }
            default: {
                return "UNKNOWN_AE_CONSTANT[" + afMode + "]";
            }
        }
    }

    /**
     * Unboxes like decodeAfMode, so the argument must be a non-null Integer; an unmatched value
     * comes back with its number in brackets.
     */
    private static String decodeAeMode(final Object aeMode) {

        switch ((int) aeMode) {
            case CaptureRequest.CONTROL_AE_MODE_ON: {
                return "CONTROL_AE_MODE_ON";
            }
            case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH: {
                return "CONTROL_AE_MODE_ON_AUTO_FLASH";
            }case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE: {
                return "CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE";
            }
            case CaptureRequest.CONTROL_AE_MODE_ON_EXTERNAL_FLASH: {
                return "CONTROL_AE_MODE_ON_EXTERNAL_FLASH";
            }
            case CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH: {
                return "CONTROL_AE_MODE_ON_ALWAYS_FLASH";
            }
            case CaptureRequest.CONTROL_AE_MODE_OFF: {
                return "CONTROL_AE_MODE_OFF";
            }
            default: {
                return "UNKNOWN_AF_CONSTANT[" + aeMode + "]";
            }
        }
    }

    /**
     * Substring test on the key's string form, checked against each entry of excludes; the first
     * match wins.
     */
    private static boolean inExcludeList(CaptureRequest.Key<?> key) {
        for (String exclude : excludes) {
            if (key.toString().contains(exclude)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null state is ignored and leaves the saved state unchanged. The first non-null state logs
     * "set to", and later states log only when they differ. For example, INACTIVE, null, INACTIVE,
     * SEARCHING logs "set to INACTIVE" and then one change to SEARCHING.
     */
    static void logAEState(Integer aeState) {
        if (aeState != null) {
            if (sSavedAutoExposureState != null) {
                if (!aeState.equals(sSavedAutoExposureState)) {
                    Log.d(TAG, " AutoExposure State Changed from = " + decodeAeState(sSavedAutoExposureState)
                            + " to = " + decodeAeState(aeState)
                    );
                }
            } else {
                Log.d(TAG, " AutoExposure State set to = " + decodeAeState(aeState));
            }
            sSavedAutoExposureState = aeState;
        }
    }

    /**
     * Same rules as logAEState, applied to the AF state and its own saved field.
     */
    static void logAFState(Integer afState) {
        if (afState != null) {
            if (sSavedAutoFocusState != null) {
                if (!afState.equals(sSavedAutoFocusState)) {
                    Log.d(TAG, " AutoFocus State Changed from = " + decodeAfState(sSavedAutoFocusState)
                            + " to = " + decodeAfState(afState)
                    );
                }
            } else {
                Log.d(TAG, " AutoFocus State set to = " + decodeAfState(afState));
            }
            sSavedAutoFocusState = afState;
        }
    }

    /**
     * The switch unboxes the Integer, so a null argument would throw; logAEState calls it only
     * with non-null values. Unmatched values print as "CONTROL_AE_STATE[n]".
     */
    private static String decodeAeState(Integer aeState) {

        switch (aeState) {
            case CaptureResult.CONTROL_AE_STATE_LOCKED: {
                return "CONTROL_AE_STATE_LOCKED";
            }
            case CaptureResult.CONTROL_AE_STATE_CONVERGED: {
                return "CONTROL_AE_STATE_CONVERGED";
            }
            case CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED: {
                return "CONTROL_AE_STATE_FLASH_REQUIRED";
            }
            case CaptureResult.CONTROL_AE_STATE_INACTIVE: {
                return "CONTROL_AE_STATE_INACTIVE";
            }
            case CaptureResult.CONTROL_AE_STATE_PRECAPTURE: {
                return "CONTROL_AE_STATE_PRECAPTURE";
            }
            case CaptureResult.CONTROL_AE_STATE_SEARCHING: {
                return "CONTROL_AE_STATE_SEARCHING";
            }
            default: {
                return "CONTROL_AE_STATE[" + aeState + "]";
            }
        }
    }

    /**
     * Package-visible AF state name lookup. The switch unboxes, so callers must pass a non-null
     * value; unmatched values print as "CONTROL_AF_STATE[n]".
     */
    static String decodeAfState(Integer afState) {
        switch (afState) {
            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN: {
                return "CONTROL_AF_STATE_ACTIVE_SCAN";
            }
            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED: {
                return "CONTROL_AF_STATE_FOCUSED_LOCKED";
            }
            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED: {
                return "CONTROL_AF_STATE_NOT_FOCUSED_LOCKED";
            }
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED: {
                return "CONTROL_AF_STATE_PASSIVE_FOCUSED";
            }
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN: {
                return "CONTROL_AF_STATE_PASSIVE_SCAN";
            }
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED: {
                return "CONTROL_AF_STATE_PASSIVE_UNFOCUSED";
            }
            case CaptureResult.CONTROL_AF_STATE_INACTIVE: {
                return "CONTROL_AF_STATE_INACTIVE";
            }
            default: {
                return "CONTROL_AF_STATE[" + afState + "]";
            }
        }
    }

    /**
     * Scales region from crop coordinates to image pixels, clamps it to the image, and draws a
     * one-pixel rectangle outline into plane 0 of the image. The image is changed in place. Only
     * YUV_420_888 and RGBA_8888 images are drawn; any other format returns after the mapping
     * without writing anything.
     */
    static void debugDrawAeAfRegion(
            Image image,
            Rect region,
            Rect crop,
            Rect active) {

        // A missing region or active array skips drawing, while a missing crop falls back to
        // active below. The image itself must be non-null.
        if (region == null || active == null) return;

        final Image.Plane plane = image.getPlanes()[0];

        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();

        // use in view
        if (crop == null) {
            // With no crop, the region is mapped relative to the full active array.
            crop = active;
        }

        // region crop
        final float leftF = (float) (region.left - crop.left) / (float) crop.width();
        // The offset from the crop edge divided by the crop size gives a fraction, which is then
        // scaled to the image. For example, crop.left 500, crop width 3000, region.left 1250 gives
        // leftF 0.25, so left is 320 on a 1280-wide image. A zero-size crop gives infinite or NaN
        // fractions, which Math.round turns into extreme ints or 0 before clamping.
        final int left = Math.round(imageWidth * leftF);
        final float rightF = (float) (region.right - crop.left) / (float) crop.width();
        final int right = Math.round(imageWidth * rightF);
        final float topF = (float) (region.top - crop.top) / (float) crop.height();
        final int top = Math.round(imageHeight * topF);
        final float bottomF = (float) (region.bottom - crop.top) / (float) crop.height();
        final int bottom = Math.round(imageHeight * bottomF);

        // check bounds
        final int clampLeft = MathUtils.clamp(left, 0, imageWidth - 1);
        // Clamping to [0, size-1] keeps each edge on the pixel grid. A region partly outside the
        // crop is drawn along the image border, and one fully outside collapses onto a border row
        // or column.
        final int clampRight = MathUtils.clamp(right, 0, imageWidth - 1);
        final int clampTop = MathUtils.clamp(top, 0, imageHeight - 1);
        final int clampBottom = MathUtils.clamp(bottom, 0, imageHeight - 1);

        // One byte per pixel is addressed as row * rowStride + column, and 255 is written into
        // plane 0 only.
        if (image.getFormat() == ImageFormat.YUV_420_888) {

            // Plane 0 of YUV_420_888 is the luma plane, so writing 255 makes the outline show as
            // white in the luma channel.
            final ByteBuffer buffer = plane.getBuffer();
            final int rowStride = plane.getRowStride();

            // Vertical edges at clampLeft and clampRight for rows clampTop up to clampBottom - 1.
            // Calling position through Buffer ties the call to the Buffer method rather than a
            // ByteBuffer override. The buffer is rewound afterwards so later readers start at byte
            // 0.
            for (int currentRow = clampTop; currentRow < clampBottom; currentRow++) {
                final int rowOffset = currentRow * rowStride;
                ((Buffer) buffer).position(rowOffset + clampLeft);
                buffer.put((byte) 255);
                ((Buffer) buffer).position(rowOffset + clampRight);
                buffer.put((byte) 255);
            }

            // Horizontal edges at clampTop and clampBottom for columns clampLeft up to clampRight
            // - 1. With the vertical edges, these cover the outline except for the bottom-right
            // corner pixel.
            for (int currentColumn = clampLeft; currentColumn < clampRight; currentColumn++) {
                ((Buffer) buffer).position((clampTop * rowStride) + currentColumn);
                buffer.put((byte) 255);
                ((Buffer) buffer).position((clampBottom * rowStride) + currentColumn);
                buffer.put((byte) 255);
            }

            ((Buffer) buffer).rewind();

        } else if (image.getFormat() == PixelFormat.RGBA_8888) {

            // One int per pixel, addressed as row * imageWidth + column, through an int view of
            // plane 0's buffer.
            final IntBuffer pixelStride = plane.getBuffer().asIntBuffer();

            // Rows are addressed with imageWidth as the pitch in ints, so this indexing lines up
            // with the pixels only when plane 0's row stride equals imageWidth × 4 bytes.
            // Color.BLUE is written in the int buffer's byte order.
            for (int currentRow = clampTop; currentRow < clampBottom; currentRow++) {
                final int rowOffset = currentRow * imageWidth;
                ((Buffer) pixelStride).position(rowOffset + clampLeft);
                pixelStride.put(Color.BLUE);
                ((Buffer) pixelStride).position(rowOffset + clampRight);
                pixelStride.put(Color.BLUE);
            }

            // Horizontal edges in RGBA, bounded the same way as in the YUV branch.
            for (int currentColumn = clampLeft; currentColumn < clampRight; currentColumn++) {
                ((Buffer) pixelStride).position((clampTop * imageWidth) + currentColumn);
                pixelStride.put(Color.BLUE);
                ((Buffer) pixelStride).position((clampBottom * imageWidth) + currentColumn);
                pixelStride.put(Color.BLUE);
            }

            ((Buffer) pixelStride).rewind();
        }
    }

    /**
     * A null or unmatched value returns "UNKNOWN_FACING = " followed by the value, for example
     * "UNKNOWN_FACING = null".
     */
    static String decodeFacing(Integer facing) {
        if (facing != null) {
            if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return "LENS_FACING_FRONT";
            } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                return "LENS_FACING_BACK";
            } else if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                return "LENS_FACING_EXTERNAL";
            }
        }
        return "UNKNOWN_FACING = " + facing;
    }

    /**
     * Logs the edges of a Rect or RectF, or the width and height of a Size. Any other type, or
     * null, logs nothing.
     */
    static void printSize(String msg, Object size) {
        if (size instanceof Rect) {
            Rect r = (Rect) size;

            Log.d(TAG, msg
                    + " l:r = " + r.left + "," + r.right
                    + " t:b " + r.top + "," + r.bottom);
        } else if (size instanceof Size) {
            Size s = (Size) size;

            Log.d(TAG, msg
                    + " w:h = " + s.getWidth() + "," + s.getHeight());
        } else if (size instanceof RectF) {
            RectF r = (RectF) size;

            Log.d(TAG, msg
                    + " l:r = " + r.left + "," + r.right
                    + " t:b " + r.top + "," + r.bottom);
        }
    }

    /**
     * Logs one line per focal length of every camera; a camera without a focal length list gets a
     * single "FOCAL = NULL" line. CameraUtils.getFov is evaluated on each line with the same
     * characteristics, and any access failure from the manager propagates.
     */
    static void printBasicCamerasInfo(CameraManager cameraManager) throws CameraAccessException {

        Log.d(TAG, " Cameras Info START --------------------------- ");

        for (String cameraId : cameraManager.getCameraIdList()) {
            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            final Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            final float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

            if (focalLengths != null) {
                for (float focalLength : focalLengths) {
                    Log.d(TAG, "ID = " + cameraId
                            + " FACING = " + decodeFacing(lensFacing)
                            + " FOCAL = " + focalLength
                            + " fov = " + CameraUtils.getFov(characteristics)
                    );
                }

            } else {
                Log.d(TAG, "ID = " + cameraId
                        + " FACING = " + decodeFacing(lensFacing)
                        + " FOCAL = NULL"
                        + " fov = " + CameraUtils.getFov(characteristics)
                );
            }
        }

        Log.d(TAG, " Cameras Info END   --------------------------- ");
    }

    public static String decodePreviewFormat(int imageFormat) {
        switch (imageFormat) {
            case ImageFormat.YUV_420_888: {
                return "ImageFormat.YUV_420_888";
            }
            case PixelFormat.RGBA_8888: {
                return "PixelFormatType.RGBA_8888";
            }
            default: {
                return "UnknownFormat[" + imageFormat + "]";
            }
        }
    }

    public static String decodeError(int error) {
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE: {
                return "CameraDevice.StateCallback.ERROR_CAMERA_SERVICE";
            }
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE: {
                return "CameraDevice.StateCallback.ERROR_CAMERA_DEVICE";
            }
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED: {
                return "CameraDevice.StateCallback.ERROR_CAMERA_DISABLED";
            }
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE: {
                return "ERROR_CAMERA_IN_USE";
            }
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE: {
                return "ERROR_MAX_CAMERAS_IN_USE";
            }
            default: {
                return "UnknownError[" + error + "]";
            }
        }
    }

    /**
     * Stops at the first id whose LENS_FACING equals cameraFacing.getValue(). Ids with no facing
     * are skipped, and an empty ids array returns false.
     */
    static boolean supportsCameraFacing(@NonNull final CameraManager cameraManager,
                                        @NonNull final String[] ids,
                                        @NonNull final Facing cameraFacing) throws CameraAccessException {

        boolean supports = false;

        for (String id : ids) {

            final Integer facing = getFacingByCameraId(cameraManager, id);

            if (facing != null && facing == cameraFacing.getValue()) {
                supports = true;
                break;
            }
        }

        return supports;
    }

    @Nullable
    static Integer getFacingByCameraId(@NonNull final CameraManager cameraManager,
                                       @NonNull final String id) throws CameraAccessException {

        // Returns null when the camera does not report LENS_FACING.
        return cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
    }

    @Nullable
    static String getSupportedCameraFpsMessage(@NonNull final CameraManager cameraManager,
                                               @NonNull final String cameraId) throws CameraAccessException {

        // Each Range prints as "[lower, upper]", so the result reads like "[[15, 30], [30, 30]]";
        // null is returned when the key is absent.
        final Range<Integer>[] fpsRanges =
                cameraManager.getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        return fpsRanges == null ? null : Arrays.toString(fpsRanges);
    }

    @Nullable
    static String getSupportedSensorOrientation(@NonNull final CameraManager cameraManager,
                                                @NonNull final String cameraId) throws CameraAccessException {

        final Integer orientation = cameraManager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SENSOR_ORIENTATION);

        // Returns the orientation in degrees as text, or null when it is not reported.
        return orientation != null ? orientation.toString() : null;
    }

    @NonNull
    static String getSupportedInputFormatsMessage(@NonNull final CameraManager cameraManager,
                                                  @NonNull final String cameraId) throws CameraAccessException {

        // Depends on the camera reporting SCALER_STREAM_CONFIGURATION_MAP, since the map is
        // dereferenced without a null check; the same holds for every getConfigurationMap caller.
        return decodeFormatsList(getConfigurationMap(cameraManager, cameraId).getInputFormats());
    }

    @NonNull
    private static String decodeFormatsList(@NonNull final int[] formats) {

        final StringBuilder formatsBuilder = new StringBuilder();
        String separator = "";

        for (final Integer format : formats) {
            formatsBuilder.append(separator);
            formatsBuilder.append(decodeImageFormat(format));
            separator = ", ";
        }

        return formatsBuilder.toString();
    }

    @NonNull
    static int[] getSupportedInputFormats(@NonNull final CameraManager cameraManager,
                                          @NonNull final String cameraId) throws CameraAccessException {

        // Raw input format codes, which callers can pass to decodeImageFormat.
        return getConfigurationMap(cameraManager, cameraId).getInputFormats();
    }

    @NonNull
    static String getSupportedOutputFormatsMessage(@NonNull final CameraManager cameraManager,
                                                   @NonNull final String cameraId) throws CameraAccessException {

        return decodeFormatsList(getConfigurationMap(cameraManager, cameraId).getOutputFormats());
    }


    @NonNull
    static int[] getSupportedOutputFormats(@NonNull final CameraManager cameraManager,
                                           @NonNull final String cameraId) throws CameraAccessException {

        // Raw output format codes, for example as the format argument of
        // getSupportedOutputSizesByFormat.
        return getConfigurationMap(cameraManager, cameraId).getOutputFormats();
    }

    /**
     * ImageFormat and PixelFormat constants share one switch, which only compiles because every
     * case label has a distinct value. Unmatched formats return "UNKNOWN[0x" + lowercase hex +
     * "]".
     */
    @NonNull
    static String decodeImageFormat(final int format) {
        switch (format) {

            case ImageFormat.FLEX_RGB_888: {
                return "Image.FLEX_RGB_888";
            }
            case ImageFormat.FLEX_RGBA_8888: {
                return "Image.FLEX_RGBA_8888";
            }
            case ImageFormat.NV16: {
                return "Image.NV16";
            }
            case ImageFormat.JPEG: {
                return "Image.JPEG";
            }
            case ImageFormat.NV21: {
                return "Image.NV21";
            }
            case ImageFormat.PRIVATE: {
                return "Image.PRIVATE";
            }
            case ImageFormat.RAW_SENSOR: {
                return "Image.RAW_SENSOR";
            }
            case ImageFormat.RAW10: {
                return "Image.RAW10";
            }
            case ImageFormat.RAW12: {
                return "Image.RAW12";
            }
            case ImageFormat.RAW_PRIVATE: {
                return "Image.RAW_PRIVATE";
            }
            // ImageFormat.RAW_DEPTH, hidden in the SDK
            case 4098: {
                return "Image.RAW_DEPTH";
            }
            case ImageFormat.YUV_420_888: {
                return "Image.YUV_420_888";
            }
            case ImageFormat.YUV_422_888: {
                return "Image.YUV_422_888";
            }
            case ImageFormat.YUV_444_888: {
                return "Image.YUV_444_888";
            }
            case ImageFormat.YUY2: {
                return "Image.YUY2";
            }
            case ImageFormat.YV12: {
                return "Image.YV12";
            }
            case ImageFormat.Y8: {
                return "Image.Y8";
            }
            // ImageFormat.Y16, hidden in the SDK
            case 540422489: {
                return "Image.Y16";
            }
            case ImageFormat.HEIC: {
                return "Image.HEIC";
            }
            case ImageFormat.DEPTH16: {
                return "Image.DEPTH16";
            }
            case ImageFormat.DEPTH_POINT_CLOUD: {
                return "Image.DEPTH_POINT_CLOUD";
            }
            case ImageFormat.DEPTH_JPEG: {
                return "Image.DEPTH_JPEG";
            }
            case PixelFormat.RGB_565: {
                return "Pixel.RGB_565";
            }
            case PixelFormat.RGB_888: {
                return "Pixel.RGB_888";
            }
            case PixelFormat.RGBA_8888: {
                return "Pixel.RGBA_8888";
            }
            case PixelFormat.RGBX_8888: {
                return "Pixel.RGBX_8888";
            }
            // deprecated from PixelFormat
            case 7: {
                return "Pixel.RGBA_4444";
            }
            //deprecated from PixelFormat
            case 6: {
                return "Pixel.RGBA_5551";
            }
            case 8: {
                return "Pixel.A_8";
            }
            case 9: {
                return "Pixel.L_8";
            }
            case 10: {
                return "Pixel.LA_88";
            }
            case 11: {
                return "Pixel.RGB_332";
            }
            default: {
                return "UNKNOWN[0x" + Integer.toHexString(format) + "]";
            }
        }
    }

    /**
     * Horizontal field of view in degrees for each available focal length.
     */
    @NonNull
    static String getCameraFoVsMessage(@NonNull final CameraManager cameraManager,
                                       @NonNull final String cameraId) throws CameraAccessException {

        final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
        final float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        final SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        final StringBuilder sb = new StringBuilder();

        if (sensorSize != null && focalLengths != null && focalLengths.length > 0) {
            String separator = "";

            for (float focalLength : focalLengths) {
                // FoV = 2·atan(sensorWidth / (2·focal)) in degrees, using sensor width only. For
                // example, a width of 6.0 mm at a focal length of 4.0 mm gives 2·36.87 = "73.74".
                // Locale.ENGLISH fixes the decimal point, and a missing sensor size or focal list
                // returns "".
                sb.append(separator)
                        .append(String.format(Locale.ENGLISH,"%.2f",
                                Math.toDegrees(2.0 * Math.atan(0.5f * sensorSize.getWidth() / focalLength))));
                separator = ", ";
            }
        }

        return sb.toString();
    }

    @NonNull
    static String getSupportedOutputSizesImageReader(@NonNull final CameraManager cameraManager,
                                                     @NonNull final String cameraId) throws CameraAccessException {

        // Summarizes the sizes ImageReader can receive, in the tinyPrintSizes format.
        return tinyPrintSizes(getConfigurationMap(cameraManager, cameraId).getOutputSizes(ImageReader.class));
    }

    static int getSupportedMaxAERegions(@NonNull final CameraManager cameraManager,
                                        @NonNull final String cameraId) throws CameraAccessException {

        final Integer result = cameraManager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);

        // Returns 0 when the camera does not report CONTROL_MAX_REGIONS_AE, which callers can
        // treat the same as no AE regions supported.
        return result != null ? result : 0;
    }

    static float getSupportedMaxZoom(@NonNull final CameraManager cameraManager,
                                     @NonNull final String cameraId) throws CameraAccessException {

        final Float result = cameraManager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        // Returns 1.0f, meaning no digital zoom, when the camera does not report the key.
        return result != null ? result : 1.0f;

    }

    @NonNull
    static String getSupportedOutputSizesByFormat(@NonNull final CameraManager cameraManager,
                                                  @NonNull final String cameraId,
                                                  final int format) throws CameraAccessException {

        // Summarizes the output sizes for one format; a format the map has no sizes for gives "[
        // ]" if getOutputSizes returns null or empty.
        return tinyPrintSizes(getConfigurationMap(cameraManager, cameraId).getOutputSizes(format));
    }

    @NonNull
    private static String tinyPrintSizes(@Nullable final Size[] sizes) {
        // Max and min come from Camera2.comparator, and the three presence checks use Size.equals
        // on width and height. A null or empty array gives "[ ]"; otherwise the output looks like
        // "[ Max=4000x3000, Min=176x144, VGA(640x480)=true, HD(1280x720)=true,
        // FHD(1920x1080)=false ]".
        if (sizes != null && sizes.length > 0) {

            final List<Size> list = Arrays.asList(sizes);
            final Size maxSize = Collections.max(list, Camera2.comparator);
            final Size minSize = Collections.min(list, Camera2.comparator);
            final boolean vgaAvailable = list.contains(new Size(640, 480));
            final boolean hdAvailable = list.contains(new Size(1280, 720));
            final boolean fullHdAvailable = list.contains(new Size(1920, 1080));

            return "[ Max=" + maxSize + ", Min=" + minSize
                    + ", VGA(640x480)=" + vgaAvailable
                    + ", HD(1280x720)=" + hdAvailable
                    + ", FHD(1920x1080)=" + fullHdAvailable + " ]";
        }
        else {
            return "[ ]";
        }
    }

    @NonNull
    private static StreamConfigurationMap getConfigurationMap(@NonNull final CameraManager cameraManager,
                                                              @NonNull final String cameraId) throws CameraAccessException {

        // Every configuration-map query goes through here, so each caller fetches the
        // characteristics again.
        return cameraManager.getCameraCharacteristics(cameraId).get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    /**
     * Returns true only for CONTROL_AF_MODE_AUTO; continuous or macro modes alone give false, and
     * an empty array gives false.
     */
    public static boolean containsAutoFocus(@NonNull int[] afModes) {

        for (final int afMode : afModes) {
            if (afMode == CameraMetadata.CONTROL_AF_MODE_AUTO) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies one plane's strides and buffer capacity at construction, so toString later never
     * touches the plane.
     */
    private static class PlaneData {
        private int rowStride;
        private int pixelStride;
        private Integer dataSize;

        private PlaneData(Image.Plane plane) {
            rowStride = plane.getRowStride();
            pixelStride = plane.getPixelStride();
            // Uses capacity rather than remaining, so the value does not depend on the buffer's
            // current position; it is null when there is no buffer.
            dataSize = (plane.getBuffer() != null) ? plane.getBuffer().capacity() : null;
        }

        @Override
        public String toString() {
            return "Plane{"
                    + "size=" + dataSize
                    + ", rowS=" + rowStride
                    + ", pixelS=" + pixelStride + '}';
        }
    }

    /**
     * Records the image format and per-plane layout as plain values without keeping the Image, so
     * it can still be printed after the image is closed.
     */
    private static class ImageDebugData {
        final int mImageFormat;
        final Integer mPlanesNum;
        final List<PlaneData> mPlanes;

        public ImageDebugData(Image image) {
            mPlanes = new ArrayList<>();
            mImageFormat = image.getFormat();
            // A null planes array leaves mPlanes empty and sets mPlanesNum to null, which prints
            // as "planesNum=null".
            mPlanesNum = (image.getPlanes() != null) ? image.getPlanes().length : null;
            final Image.Plane[] planes = image.getPlanes();
            if (planes != null) {
                for (Image.Plane plane : planes) {
                    mPlanes.add(new PlaneData(plane));
                }
            }
        }

        @Override
        public String toString() {
            return "ImageData{"
                    + " format=" + decodeImageFormat(mImageFormat)
                    + ", planesNum=" + mPlanesNum
                    + ", planes=" + mPlanes + "}";
        }
    }

    /**
     * Mutable report filled in field by field by callers. The defaults make toString print the
     * "undefined" or "no …" lines for anything not set.
     */
    static class DebugInfo {

        boolean supportsFront = false;
        boolean supportsBack = false;
        String[] availableCameraArray = {};
        String previewFormat = "";
        ImageDebugData imageDebugData;
        String camerasInfo = "";
        String currentCameraId = "";
        Size screenSize = null;
        Size previewSize = null;
        HardwareClass hardwareClass = null;

        /**
         * Snapshots the image's layout at call time; the image must be non-null.
         */
        public void setImageDebugData(Image image) {
            imageDebugData = new ImageDebugData(image);
        }

        @Override
        public String toString() {
            // The Build fields describe the running device and are read each time the report is
            // built.
            StringBuilder sb = new StringBuilder("information" + "\n");
            sb.append("Hardware.BOARD = ").append(Build.BOARD).append("\n");
            sb.append("Hardware.HARDWARE = ").append(Build.HARDWARE).append("\n");
            sb.append("Hardware.DEVICE = ").append(Build.DEVICE).append("\n");
            sb.append("Hardware.MODEL = ").append(Build.MODEL).append("\n");
            sb.append("Hardware.MANUFACTURER = ").append(Build.MANUFACTURER).append("\n");
            sb.append("Hardware.BRAND = ").append(Build.BRAND).append("\n");

            sb.append("HardwareClass = ").append(hardwareClass).append("\n");

            sb.append("\n");

            sb.append("Camera information").append("\n");

            // The id list, count and facing flags are printed only when at least one camera id is
            // present.
            if (availableCameraArray.length > 0) {
                sb.append("\n+ number of available camera = ").append(availableCameraArray.length);
                sb.append("\n+ available camera ids = ").append(Arrays.toString(availableCameraArray));
                sb.append("\n+ supports front camera = ").append(supportsFront);
                sb.append("\n+ supports back camera = ").append(supportsBack);
            } else {
                sb.append("\n- no available camera!").append(availableCameraArray.length);
            }

            sb.append("\n");

            // TextUtils.isEmpty treats null and "" alike, so a cleared field prints the
            // "undefined" line.
            if (TextUtils.isEmpty(previewFormat)) {
                sb.append("\n- preview format is undefined");
            } else {
                sb.append("\n+ preview format = ").append(previewFormat);
            }

            if (imageDebugData != null) {
                sb.append("\n+ Preview image = ").append(imageDebugData);
            } else {
                sb.append("\n- Preview image = null");
            }

            if (TextUtils.isEmpty(currentCameraId)) {
                sb.append("\n- no opened camera");
            } else {
                sb.append("\n+ opened camera id = [")
                        .append(currentCameraId)
                        .append("]");
            }

            if (screenSize == null) {
                sb.append("\n- screen resolution is undefined");
            } else {
                sb.append("\n+ screen resolution = ").append(screenSize);
            }

            if (previewSize == null) {
                sb.append("\n- preview size is undefined");
            } else {
                sb.append("\n+ preview resolution = ").append(previewSize);
            }

            if (TextUtils.isEmpty(camerasInfo)) {
                sb.append("\n- no available camera info");
            } else {
                // Appended verbatim with no leading newline, so camerasInfo should carry its own
                // line breaks.
                sb.append(camerasInfo);
            }

            return sb.toString();
        }
    }
}
