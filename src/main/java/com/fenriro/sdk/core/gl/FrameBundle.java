/*
 * Holds the latest camera preview frame in direct buffers and draws it with OpenGL ES 3 textures.
 * A producer thread calls pushFrameWithNumber, which copies the planes through native code into
 * either a Y buffer and an interleaved VU buffer (YUV_420_888) or one RGBA buffer, rebuilds the
 * texture matrix and raises mNewBufferData. On the GL thread, draw() creates the textures on first
 * use, re-uploads the buffers only when that flag is set, and hands the textures to a YUV or RGB
 * drawer. Copying and uploading both hold this object's lock, so an upload never reads a frame
 * that is still being copied in. release() deletes the GL objects, and the next draw() creates
 * them again.
 */
package com.fenriro.sdk.core.gl;

import android.graphics.ImageFormat;
import android.opengl.GLES30;
import android.opengl.GLES31;
import android.opengl.Matrix;

import com.fenriro.sdk.core.gl.draw.GLDrawTextureRGB;
import com.fenriro.sdk.core.gl.draw.GLDrawTextureYUVSemiPlanar;
import com.fenriro.sdk.core.params.CameraOrientation;
import com.fenriro.sdk.core.params.FullImageDataParams;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glTexParameterf;
import static android.opengl.GLES20.glTexSubImage2D;

public class FrameBundle {

    /**
     * Flip modes read by calculateCameraMatrixFlip; NO_FLIP and any unknown value leave the matrix
     * unflipped.
     */
    public static final int NO_FLIP = 0;
    public static final int FLIP_VERTICALLY = 1;
    public static final int FLIP_HORIZONTALLY = 2;
    public static final int FLIP_BOTH = 3;

    private static final int PREVIEW_SIDE_VGA_LARGE = 640;
    private static final int PREVIEW_SIDE_VGA_SMALL = 480;

    // For VGA frames, PREVIEW_SIDE_VGA_PADDING rows are skipped at the top and at the bottom.
    private static final int PREVIEW_SIDE_VGA_PADDING = 60;
    /**
     * 480 - 2 * 60 = 360, so a 640x480 frame is stored in 640x360 textures.
     */
    private static final int PREVIEW_SIDE_VGA_SMALL_PADDED = PREVIEW_SIDE_VGA_SMALL - 2 * PREVIEW_SIDE_VGA_PADDING;

    /* Center of the (0-1) texture coordinate space.
     * Rotation and flip are applied around this point.
     */
    private static final float TEXTURE_CENTER = 0.5f;

    private final int mWidth;
    private final int mHeight;
    /**
     * True only for exactly 640x480; a 480x640 frame does not qualify.
     */
    private final boolean isVgaResolution;
    private final int mFormat;

    /**
     * Only the Y and VU buffers exist for YUV_420_888, and only the RGBA buffer for other formats;
     * the unused ones stay null.
     */
    private final ByteBuffer mCameraPreviewBufferY;
    private final ByteBuffer mCameraPreviewBufferVU;
    private final ByteBuffer mCameraPreviewBufferRGBA;
    /**
     * Set after a frame is copied in and cleared as it is uploaded, so draw() only re-uploads
     * when there is new data.
     */
    private volatile boolean mNewBufferData;

    /**
     * Texture names; 0 in both slots means the textures have not been created yet. The RGBA path
     * fills only slot 0.
     */
    private final int[] mTextures = new int[2];

    private GLDrawTextureYUVSemiPlanar mTextureYUV;
    private GLDrawTextureRGB mTextureRGB;

    /**
     * Texture coordinate transform, rebuilt on each pushed frame; it starts as identity.
     */
    private final float[] mMatrixCamera = new float[16];
    private final float[] mIdentityMatrix = new float[16];
    /**
     * Holds the frame number passed to pushFrameWithNumber; volatile, so a read on another thread
     * sees the latest write.
     */
    private volatile long mTimeStamp;

    private FrameBundle(int cameraWidth, int cameraHeight, int format) {
        mWidth = cameraWidth;
        mHeight = cameraHeight;
        mFormat = format;

        isVgaResolution = cameraWidth == PREVIEW_SIDE_VGA_LARGE && cameraHeight == PREVIEW_SIDE_VGA_SMALL;

        if (format == ImageFormat.YUV_420_888) {
            mCameraPreviewBufferY = ByteBuffer.allocateDirect(cameraWidth * cameraHeight)
                    .order(ByteOrder.nativeOrder());
            // Interleaved VU at half resolution on both axes: (w/2)*(h/2) pairs of 2 bytes, i.e.
            // w*h/2 bytes, which is 153600 for 640x480.
            mCameraPreviewBufferVU = ByteBuffer.allocateDirect((cameraWidth * 2) / 2 * cameraHeight / 2)
                    .order(ByteOrder.nativeOrder());
            mCameraPreviewBufferRGBA = null;
        } else {
            mCameraPreviewBufferY = null;
            mCameraPreviewBufferVU = null;
            // Four bytes per pixel, which is 1228800 bytes for 640x480.
            mCameraPreviewBufferRGBA = ByteBuffer.allocateDirect(cameraWidth * 4 * cameraHeight)
                    .order(ByteOrder.nativeOrder());
        }

        Matrix.setIdentityM(mMatrixCamera, 0);
        Matrix.setIdentityM(mIdentityMatrix, 0);
    }

    public static FrameBundle prepare(int cameraWidth, int cameraHeight, int format) {
        return new FrameBundle(cameraWidth, cameraHeight, format);
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Runs on the GL thread. The unlocked flag check avoids taking the lock when no frame has
     * arrived. The flag is cleared inside the lock before the upload, so a frame pushed after the
     * lock is released sets the flag again and is uploaded on the next draw.
     */
    private void updateTextures() {
        if (mTextures[0] == 0 && mTextures[1] == 0) {
            makeTextures(mTextures);
        }

        if (mNewBufferData) {
            synchronized (this) {
                mNewBufferData = false;
                updateTexturesData();
            }
        }
    }

    private void updateTexturesData() {
        // VGA example: 360 rows are uploaded starting at row 60, so the offset is 60 * 640 = 38400
        // pixels.
        final int height = isVgaResolution ? PREVIEW_SIDE_VGA_SMALL_PADDED : mHeight;
        final int offset = isVgaResolution ? PREVIEW_SIDE_VGA_PADDING * PREVIEW_SIDE_VGA_LARGE : 0;
        if (mFormat == ImageFormat.YUV_420_888) {
            glBindTexture(GL_TEXTURE_2D, mTextures[0]);
            // position() moves the buffer start to the first kept row before the one-channel
            // upload.
            GLES30.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, mWidth, height, GLES31.GL_RED, GLES31.GL_UNSIGNED_BYTE, mCameraPreviewBufferY.position(offset));

            glBindTexture(GL_TEXTURE_2D, mTextures[1]);
            // Each chroma row holds width bytes (width/2 VU pairs), so offset/2 = 19200 bytes
            // skips the 30 chroma rows that match 60 luma rows.
            GLES30.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, mWidth / 2, height / 2, GLES31.GL_RG, GLES31.GL_UNSIGNED_BYTE, mCameraPreviewBufferVU.position(offset / 2));
        } else {
            glBindTexture(GL_TEXTURE_2D, mTextures[0]);
            // RGBA uses 4 bytes per pixel, so the byte offset is 4 * offset, which is 153600 for
            // VGA.
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, mWidth, height, GL_RGBA, GL_UNSIGNED_BYTE, mCameraPreviewBufferRGBA.position(4 * offset));

        }
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    public void setNewBufferData() {
        mNewBufferData = true;
    }

    public boolean isNotEqualsSizeAndFormat(int width, int height, int format) {
        return mWidth != width || mHeight != height || mFormat != format;
    }

    /**
     * Generates two textures for YUV or one for RGBA, and throws if GL returns name 0. Each
     * texture gets linear filtering and edge clamping, then single-level immutable storage sized
     * to the uploaded area (640x360 for VGA). The chroma texture is two-channel at half width and
     * half height. Needs a current GL context.
     */
    public void makeTextures(int[] textures) {
        if (mFormat == ImageFormat.YUV_420_888) {
            GLES30.glGenTextures(2, textures, 0);
            if (textures[0] == 0 || textures[1] == 0) {
                throw new RuntimeException("Error loading texture.");
            }
        } else {
            GLES30.glGenTextures(1, textures, 0);
            if (textures[0] == 0) {
                throw new RuntimeException("Error loading texture.");
            }
        }
        // In the RGBA path slot 1 is still 0, so the zero check skips it.
        for (int texture : textures) {
            if (texture != 0) {
                glBindTexture(GL_TEXTURE_2D, texture);
                GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
                GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

                glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
                glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            }
        }

        final int activeHeight = isVgaResolution ? PREVIEW_SIDE_VGA_SMALL_PADDED : mHeight;
        final int activeWidth = mWidth;

        glBindTexture(GL_TEXTURE_2D, textures[0]);
        if (mFormat == ImageFormat.YUV_420_888) {
            // Storage from glTexStorage2D cannot be resized; updateTexturesData only writes into
            // it with glTexSubImage2D.
            GLES30.glTexStorage2D(GL_TEXTURE_2D, 1, GLES31.GL_R8, activeWidth, activeHeight);

            glBindTexture(GL_TEXTURE_2D, textures[1]);
            GLES30.glTexStorage2D(GL_TEXTURE_2D, 1, GLES31.GL_RG8, activeWidth / 2, activeHeight / 2);
        } else {
            GLES30.glTexStorage2D(GL_TEXTURE_2D, 1, GLES31.GL_RGBA8, activeWidth, activeHeight);
        }

        glBindTexture(GL_TEXTURE_2D, 0);
    }

    /**
     * Call on the GL thread. It uploads any pending frame, creates the drawer for the format on
     * first use, then draws with the identity matrix and the camera texture matrix.
     */
    public void draw() {
        updateTextures();

        if (mFormat == ImageFormat.YUV_420_888) {
            if (mTextureYUV == null)
                mTextureYUV = new GLDrawTextureYUVSemiPlanar(true);

            mTextureYUV.draw(false, mTextures, mIdentityMatrix, mMatrixCamera);
        } else {
            if (mTextureRGB == null)
                mTextureRGB = new GLDrawTextureRGB(false);

            mTextureRGB.draw(true, mTextures[0], mIdentityMatrix, mMatrixCamera);
        }
    }

    /**
     * Call on the GL thread. GL ignores texture name 0, so deleting the unused slot 1 of the RGBA
     * path has no effect. Zeroing the names makes the next draw() generate new textures.
     */
    public void release() {
        GLES30.glDeleteTextures(mTextures.length, mTextures, 0);

        if (mTextureYUV != null) {
            mTextureYUV.release();
            mTextureYUV = null;
        }
        if (mTextureRGB != null) {
            mTextureRGB.release();
            mTextureRGB = null;
        }

        //Clear texture ids
        mTextures[0] = 0;
        mTextures[1] = 0;
    }

    /**
     * Every case rotates by 90 degrees and only the flip varies. Mirroring with DEG_270 flips both
     * axes, mirroring with any other orientation flips neither, and no mirroring flips
     * horizontally.
     */
    public void setupCameraParams(CameraOrientation cameraOrientation, boolean requireMirroring) {
        if (requireMirroring) {
            if (cameraOrientation == CameraOrientation.DEG_270) {
                calculateCameraMatrixFlip(mMatrixCamera, (360 - 270), FLIP_BOTH);
            } else {
                calculateCameraMatrixFlip(mMatrixCamera, (360 - 270), NO_FLIP);
            }
        } else {
            calculateCameraMatrixFlip(mMatrixCamera, (360 - 270), FLIP_HORIZONTALLY);
        }
    }

    /**
     * Producer side; it holds the same lock as the upload. The branch follows the frame's pixel
     * format, so that format should match the one given to prepare(), because only that format's
     * buffers are allocated.
     */
    public synchronized void pushFrameWithNumber(FullImageDataParams fullImageDataParams, long frameNum) {
        if (fullImageDataParams.getPixelFormat() == ImageFormat.YUV_420_888) {
            setCameraYUVBuffer(
                    fullImageDataParams.getWidth(),
                    fullImageDataParams.getHeight(),
                    (ByteBuffer) fullImageDataParams.getPlane0(),
                    (ByteBuffer) fullImageDataParams.getPlane1(),
                    (ByteBuffer) fullImageDataParams.getPlane2(),
                    fullImageDataParams.getPixelStride0(),
                    fullImageDataParams.getRowStride0(),
                    fullImageDataParams.getPixelStride1(),
                    fullImageDataParams.getRowStride1(),
                    fullImageDataParams.getPixelStride2(),
                    fullImageDataParams.getRowStride2(),
                    mCameraPreviewBufferY,
                    mCameraPreviewBufferVU);
        } else {
            setCameraRGBABuffer(
                    fullImageDataParams.getWidth(),
                    fullImageDataParams.getRowStride0(),
                    fullImageDataParams.getHeight(),
                    (ByteBuffer) fullImageDataParams.getPlane0(),
                    mCameraPreviewBufferRGBA
            );
        }


        // Rebuilt for every frame, so a change in orientation or mirroring shows on the next draw.
        setupCameraParams(fullImageDataParams.getCameraOrientation(), fullImageDataParams.isRequireMirroring());

        // Raised only after the copy and the matrix update have finished.
        setNewBufferData();
        setTimeStamp(frameNum);
    }

  /**
   * Calculates values of textureMatrix to apply it for (0-1) based coordinates
   * the flip argument is used to create mirror effect (which is required for front camera in some cases)
   * @param matrix the matrix to modify
   * @param rotationDegree rotation around center in degree
   * @param flip see FLIP_... values defined at top of class
   */
    private static void calculateCameraMatrixFlip(float[] matrix, int rotationDegree, int flip) {
        // Builds matrix = T(+0.5) * R * F * T(-0.5). A coordinate is shifted so the center sits at
        // the origin, flipped, rotated counter-clockwise, then shifted back, which leaves (0.5,
        // 0.5) fixed. Example with 90 degrees and no flip: (1, 0.5) becomes (0.5, 0), rotates to
        // (0, 0.5) and ends at (0.5, 1).
        final float[] matrixROT = new float[16];
        final float[] matrixTRS = new float[16];
        final float[] matrixTRS0 = new float[16];
        final float[] matrixTRS_ROT = new float[16];
        final float[] matrixTRS1 = new float[16];
        final float[] matrixFlip = new float[16];

        Matrix.setIdentityM(matrixFlip, 0);
        if (flip == FLIP_HORIZONTALLY) {
            Matrix.scaleM(matrixFlip, 0, -1, 1, 1);
        } else if (flip == FLIP_VERTICALLY) {
            Matrix.scaleM(matrixFlip, 0, 1, -1, 1);
        } else if (flip == FLIP_BOTH) {
            Matrix.scaleM(matrixFlip, 0, -1, -1, 1);
        }

        Matrix.setIdentityM(matrixTRS0, 0);
        Matrix.setIdentityM(matrixTRS1, 0);
        Matrix.setIdentityM(matrixROT, 0);
        Matrix.translateM(matrixTRS0, 0, TEXTURE_CENTER, TEXTURE_CENTER, 0);
        Matrix.translateM(matrixTRS1, 0, -TEXTURE_CENTER, -TEXTURE_CENTER, 0);
        Matrix.setRotateM(matrixROT, 0, rotationDegree, 0, 0, 1);

        // multiplyMM(result, lhs, rhs) computes lhs * rhs, so the rightmost matrix acts first on a
        // coordinate.
        Matrix.multiplyMM(matrixTRS_ROT, 0, matrixTRS0, 0, matrixROT, 0);
        Matrix.multiplyMM(matrixTRS, 0, matrixTRS_ROT, 0, matrixFlip, 0);
        Matrix.multiplyMM(matrix, 0, matrixTRS, 0, matrixTRS1, 0);

    }

    /**
     * Native code. pushFrameWithNumber passes the three source planes with their strides, plus
     * this bundle's Y and VU buffers.
     */
    public static native void setCameraYUVBuffer(
            int width, int height,
            ByteBuffer y, ByteBuffer u, ByteBuffer v,
            int y_pixelStride, int y_rowStride,
            int u_pixelStride, int u_rowStride,
            int v_pixelStride, int v_rowStride,
            ByteBuffer outY, ByteBuffer outVU);

    /**
     * Native code. pushFrameWithNumber passes plane 0's row stride as rowPixelSize and this
     * bundle's RGBA buffer as the target.
     */
    public static native void setCameraRGBABuffer(
            int width, int rowPixelSize, int height,
            ByteBuffer rgbaData, ByteBuffer targetRgbaData);
}
