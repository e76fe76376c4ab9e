/*
 * Stand-in for the native face-AR effect player's frame description (com.fenriro.sdk.types),
 * which can't be had: a frame as one 4-byte RGBA plane, as three YUV 4:2:0 planes, or as an
 * ARGB_8888 bitmap, with its orientation. argbAt reads one pixel for EffectPlayer.processImage.
 */
package com.fenriro.sdk.types;

import android.graphics.Bitmap;
import android.util.Size;

import com.fenriro.sdk.effect_player.CameraOrientation;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class FullImageData {
    private final Size size;
    private final ByteBuffer[] planes;
    private final int[] rowStrides;
    private final int[] pixelStrides;
    private final Bitmap bitmap;
    private final Orientation orientation;

    public FullImageData(Buffer rgbaPlane, Size size, int rowStride, Orientation orientation) {
        this(size, new ByteBuffer[]{(ByteBuffer) rgbaPlane}, new int[]{rowStride}, new int[]{4}, null, orientation);
    }

    public FullImageData(Size size, Buffer y, Buffer u, Buffer v,
                         int yRowStride, int uRowStride, int vRowStride,
                         int yPixelStride, int uPixelStride, int vPixelStride,
                         Orientation orientation) {
        this(size, new ByteBuffer[]{(ByteBuffer) y, (ByteBuffer) u, (ByteBuffer) v},
                new int[]{yRowStride, uRowStride, vRowStride},
                new int[]{yPixelStride, uPixelStride, vPixelStride}, null, orientation);
    }

    public FullImageData(Bitmap bitmap, Orientation orientation) {
        this(new Size(bitmap.getWidth(), bitmap.getHeight()), null, null, null, bitmap, orientation);
    }

    private FullImageData(Size size, ByteBuffer[] planes, int[] rowStrides, int[] pixelStrides,
                          Bitmap bitmap, Orientation orientation) {
        this.size = size;
        this.planes = planes;
        this.rowStrides = rowStrides;
        this.pixelStrides = pixelStrides;
        this.bitmap = bitmap;
        this.orientation = orientation;
    }

    public Size getSize() {
        return size;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    /** The pixel at (x, y) as 0xAARRGGBB. */
    public int argbAt(int x, int y) {
        if (bitmap != null) {
            return bitmap.getPixel(x, y);
        }
        if (planes.length == 1) {
            final int i = y * rowStrides[0] + x * 4;
            final ByteBuffer p = planes[0];
            return (p.get(i + 3) & 0xff) << 24 | (p.get(i) & 0xff) << 16 | (p.get(i + 1) & 0xff) << 8 | (p.get(i + 2) & 0xff);
        }
        final int luma = planes[0].get(y * rowStrides[0] + x * pixelStrides[0]) & 0xff;
        final int u = (planes[1].get((y / 2) * rowStrides[1] + (x / 2) * pixelStrides[1]) & 0xff) - 128;
        final int v = (planes[2].get((y / 2) * rowStrides[2] + (x / 2) * pixelStrides[2]) & 0xff) - 128;
        final int r = clamp(luma + (int) (1.402f * v));
        final int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
        final int b = clamp(luma + (int) (1.772f * u));
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    private static int clamp(int c) {
        return Math.max(0, Math.min(255, c));
    }

    public static final class Orientation {
        public final CameraOrientation cameraOrientation;
        public final boolean requireMirroring;
        public final int faceOrientation;

        public Orientation(CameraOrientation cameraOrientation, boolean requireMirroring, int faceOrientation) {
            this.cameraOrientation = cameraOrientation;
            this.requireMirroring = requireMirroring;
            this.faceOrientation = faceOrientation;
        }
    }
}
