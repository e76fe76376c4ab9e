package com.fenriro.android.sdk.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.util.SizeF;

final class CameraUtils {

    private CameraUtils() {
    }

    /** 0, 90, 180 or 270; 0 when the camera does not say. */
    static int getSensorOrientation(CameraCharacteristics characteristics) {
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return orientation == null ? 0 : orientation;
    }

    /** LENS_FACING_*, or -1 when the camera does not say. */
    static int getLensFacing(CameraCharacteristics characteristics) {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        return facing == null ? -1 : facing;
    }

    static boolean supportsSize(StreamConfigurationMap map, Size size) {
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null) {
            return false;
        }
        for (Size s : sizes) {
            if (s.equals(size)) {
                return true;
            }
        }
        return false;
    }

    /** The horizontal field of view in degrees from the sensor width and the first focal length; 0 if unknown. */
    static double getFov(CameraCharacteristics characteristics) {
        SizeF sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focal = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (sensor == null || focal == null || focal.length == 0 || focal[0] <= 0) {
            return 0;
        }
        return Math.toDegrees(2 * Math.atan(sensor.getWidth() / (2 * focal[0])));
    }
}
