/*
 * Describes one image frame as a uniform set of fields for downstream processing, whatever its
 * source: a camera Image with three planes or one, plane buffers supplied directly, an ARGB_8888
 * Bitmap copied into a direct buffer, or a single-buffer video frame. Every constructor fills the
 * same width, height, plane, row-stride, pixel-stride and format fields plus the orientation and
 * mirroring hints, and tags the result with a Type. Unused planes are null with strides of zero.
 * There are no setters, so values stay as the constructor left them.
 */
package com.fenriro.sdk.core.params;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FullImageDataParams {
    /**
     * Fixed by the constructor used: PUSH_FRAME for the Image and raw-buffer constructors,
     * HQ_PHOTO for the Bitmap one, PLAY_VIDEO for the single-buffer one.
     */
    private final Type type;
    private int width;
    private int height;
    private CameraOrientation cameraOrientation;
    private boolean requireMirroring;
    private int faceOrientation;
    /**
     * Copied from Image.getFormat() or taken from the caller; the Bitmap and video constructors
     * both set 1.
     */
    private int pixelFormat;

    /**
     * Buffers taken from an Image are that Image's own plane buffers, so the Image has to stay
     * open while consumers read them.
     */
    private Buffer plane0;
    private Buffer plane1;
    private Buffer plane2;

    /**
     * Bytes from the start of one row to the start of the next; this can exceed width times pixel
     * stride when rows are padded.
     */
    private int rowStride0;
    private int rowStride1;
    private int rowStride2;

    /**
     * Bytes between neighbouring pixels within a row of the matching plane.
     */
    private int pixelStride0;
    private int pixelStride1;
    private int pixelStride2;

    private Bitmap image;

    public FullImageDataParams(Image image, CameraOrientation cameraOrientation, boolean requireMirroring, int faceOrientation) {
        this.type = Type.PUSH_FRAME;

        Image.Plane[] imagePlanes = image.getPlanes();
        // Only the first three planes are read. With two planes, or a null array, neither branch
        // runs, so width, height, orientation and format stay at 0, null or false while type is
        // still PUSH_FRAME.
        if (imagePlanes != null && imagePlanes.length >= 3) {
            width = image.getWidth();
            height = image.getHeight();
            this.cameraOrientation = cameraOrientation;
            this.faceOrientation = faceOrientation;
            this.requireMirroring = requireMirroring;

            plane0 = imagePlanes[0].getBuffer();
            plane1 = imagePlanes[1].getBuffer();
            plane2 = imagePlanes[2].getBuffer();

            rowStride0 = imagePlanes[0].getRowStride();
            rowStride1 = imagePlanes[1].getRowStride();
            rowStride2 = imagePlanes[2].getRowStride();

            pixelStride0 = imagePlanes[0].getPixelStride();
            pixelStride1 = imagePlanes[1].getPixelStride();
            pixelStride2 = imagePlanes[2].getPixelStride();

            pixelFormat = image.getFormat();
        }

        // A single-plane Image fills only plane 0 and zeroes the strides of the absent planes.
        if (imagePlanes != null && imagePlanes.length == 1) {
            width = image.getWidth();
            height = image.getHeight();
            this.cameraOrientation = cameraOrientation;
            this.faceOrientation = faceOrientation;
            this.requireMirroring = requireMirroring;

            plane0 = imagePlanes[0].getBuffer();
            plane1 = null;
            plane2 = null;

            rowStride0 = imagePlanes[0].getRowStride();
            rowStride1 = 0;
            rowStride2 = 0;

            pixelStride0 = imagePlanes[0].getPixelStride();
            pixelStride1 = 0;
            pixelStride2 = 0;

            pixelFormat = image.getFormat();
        }
    }

    /**
     * Stores every argument as given without checking plane count, strides or buffer sizes against
     * width and height.
     */
    public FullImageDataParams(int width, int height,
                               Buffer plane0, Buffer plane1, Buffer plane2,
                               int rowStride0, int rowStride1, int rowStride2,
                               int pixelStride0, int pixelStride1, int pixelStride2,
                               CameraOrientation cameraOrientation, boolean requireMirroring, int faceOrientation, int pixelFormat)
    {
        this.type = Type.PUSH_FRAME;

        this.width = width;
        this.height = height;
        this.plane0 = plane0;
        this.plane1 = plane1;
        this.plane2 = plane2;
        this.rowStride0 = rowStride0;
        this.rowStride1 = rowStride1;
        this.rowStride2 = rowStride2;
        this.pixelStride0 = pixelStride0;
        this.pixelStride1 = pixelStride1;
        this.pixelStride2 = pixelStride2;
        this.pixelFormat = pixelFormat;

        this.cameraOrientation = cameraOrientation;
        this.requireMirroring = requireMirroring;
        this.faceOrientation = faceOrientation;
    }

    public FullImageDataParams(Bitmap image, CameraOrientation cameraOrientation, boolean requireMirroring, int faceOrientation) {
        Bitmap.Config desiredPixelFormat = Bitmap.Config.ARGB_8888;
        // Other configs are rejected before any field other than type's default is assigned, so no
        // half-built instance escapes.
        if (image.getConfig() != desiredPixelFormat) {
            throw new RuntimeException("Only ARGB_8888 Bitmap's supported!");
        }

        this.type = Type.HQ_PHOTO;
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
        this.cameraOrientation = cameraOrientation;
        this.faceOrientation = faceOrientation;
        this.requireMirroring = requireMirroring;

        int bytesPerPixel = 4;
        // Sized by getRowBytes() rather than width times 4 so any row padding fits. For example,
        // height 100 with 400 row bytes gives 40,000 bytes. The same row byte count becomes
        // rowStride0.
        ByteBuffer buf = ByteBuffer.allocateDirect(image.getRowBytes() * height);
        image.copyPixelsToBuffer(buf);
        plane0 = buf;
        plane1 = null;
        plane2 = null;

        rowStride0 = image.getRowBytes();
        rowStride1 = 0;
        rowStride2 = 0;

        pixelStride0 = bytesPerPixel;
        pixelStride1 = 0;
        pixelStride2 = 0;

        // Set to 1 here, as in the video constructor, because both produce a single
        // 4-byte-per-pixel plane.
        pixelFormat = 1;
    }

    /**
     * The caller's buffer becomes plane 0 unchanged. Pixel stride is fixed at 4, so the data must
     * hold 4 bytes per pixel, with rowStride bytes per row.
     */
    public FullImageDataParams(Buffer image, int width, int height, int rowStride,
                               CameraOrientation cameraOrientation, boolean requireMirroring, int faceOrientation) {
        this.type = Type.PLAY_VIDEO;

        this.width = width;
        this.height = height;
        this.cameraOrientation = cameraOrientation;
        this.faceOrientation = faceOrientation;
        this.requireMirroring = requireMirroring;
        this.plane0 = image;
        this.plane1 = null;
        this.plane2 = null;

        this.rowStride0 = rowStride;
        rowStride1 = 0;
        rowStride2 = 0;

        int bytesPerPixel = 4;
        pixelStride0 = bytesPerPixel;
        pixelStride1 = 0;
        pixelStride2 = 0;

        pixelFormat = 1;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public CameraOrientation getCameraOrientation() {
        return cameraOrientation;
    }

    public boolean isRequireMirroring() {
        return requireMirroring;
    }

    public int getFaceOrientation() {
        return faceOrientation;
    }

    public int getPixelFormat() {
        return pixelFormat;
    }

    public Buffer getPlane0() {
        return plane0;
    }

    public Buffer getPlane1() {
        return plane1;
    }

    public Buffer getPlane2() {
        return plane2;
    }

    public int getRowStride0() {
        return rowStride0;
    }

    public int getRowStride1() {
        return rowStride1;
    }

    public int getRowStride2() {
        return rowStride2;
    }

    public int getPixelStride0() {
        return pixelStride0;
    }

    public int getPixelStride1() {
        return pixelStride1;
    }

    public int getPixelStride2() {
        return pixelStride2;
    }

    public Bitmap getImage() {
        return image;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        PUSH_FRAME,
        PLAY_VIDEO,
        HQ_PHOTO
    }
}
