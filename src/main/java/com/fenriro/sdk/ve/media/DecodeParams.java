/*
 * Holds the geometry of a decoded video frame: the unrotated display size, a metadata rotation
 * plus an external one, the decoder's output layout (stride, slice height, padded container size,
 * color format), and the matrices used to draw the frame into a texture. It is built from the
 * track format with semi-planar YUV assumed, and loadMediaFormat then refines it from the
 * decoder's reported output format. Changes to rotation, draw params or draw size recompute the
 * matrices, and rotation or layout changes also recompute the thumbnail scale. It converts a YUV
 * buffer into a downscaled ARGB thumbnail through a native library loaded when the class is first
 * initialised.
 */
package com.fenriro.sdk.ve.media;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.Matrix;
import android.util.Size;

import androidx.annotation.NonNull;

import com.fenriro.sdk.ve.data.VideoDrawParams;
import com.fenriro.sdk.ve.data.VideoScaleType;

import java.nio.ByteBuffer;
import java.util.Objects;

public class DecodeParams {
    static {
        // Loaded in the static initializer, so the native converter is present before any instance
        // can call it.
        System.loadLibrary("native-ve-sdk");
    }

    private static final String CROP_LEFT = "crop-left";
    private static final String CROP_RIGHT = "crop-right";
    private static final String CROP_BOTTOM = "crop-bottom";
    private static final String CROP_TOP = "crop-top";

    /**
     * Video display params without any rotation
     */
    private final int mDisplayWidth;
    private final int mDisplayHeight;
    private final Size mDisplaySize;

    /**
     * A rotation which depends on the metafile
     */
    private int mRotationInternal;

    /**
     * A rotation which doesn't depend on the metafile
     */
    private int mRotationExternal;

    /**
     * Stride and sliceHeight are used to fill in the planes of the YUV frame.
     */
    private int mStride;
    private int mSliceHeight;

    /**
     * Container width and height are a composition of stride or slice height, width or height
     * <p>
     * Columns between mWidth and mStride are padding, and so are rows between mHeight and mSliceHeight
     */
    private int mContainerWidth;
    private int mContainerHeight;

    /**
     * Starts as semi-planar YUV when built from a MediaFormat and is replaced by the decoder's
     * reported value. Drawers and the native converter branch on it.
     */
    private int mColorFormat;

    /**
     * Preset vertex matrix that shouldn't be modified. Used to draw full frame to texture
     */
    private final float[] mVertexMatrix = new float[16];

    /**
     * Preset texture matrix that shouldn't be modified. Used to draw full frame to texture
     */
    private final float[] mTextureMatrix = new float[16];

    /**
     * Counterparts of the draw matrices, computed with the fixed center-crop, full-rect params
     * instead of the caller's draw params.
     */
    private final float[] mCenteredVertexMatrix = new float[16];

    private final float[] mCenteredTextureMatrix = new float[16];

    /**
     * Fixed in the constructor from the rotation known then. Later external rotations, or a
     * rotation read in loadMediaFormat, do not update it.
     */
    private final Size mRotatedDisplaySize;

    /**
     * Byte count of a full 4:2:0 frame: luma of container width × height plus chroma at half that.
     * For example, 1280×720 gives 1_382_400.
     */
    private int mNormalDataSize;

    private VideoDrawParams mDrawParams;
    private Size mDrawSize;

    /**
     * A power of two, at least 2 once computed.
     */
    private int mThumbOptimalScaleFactor = 1;

    /**
     * Center crop over the whole unit rectangle.
     */
    private final VideoDrawParams mCenteredDrawParams = new VideoDrawParams(VideoScaleType.CenterCrop.INSTANCE, new RectF(0, 0, 1, 1));

    /**
     * Missing width or height default to 1 and rotation to 0, so the instance can still be built.
     * The color format is assumed to be semi-planar YUV until the decoder reports its own.
     */
    public DecodeParams(MediaFormat videoFormat, VideoDrawParams videoDrawParams, Size videoDrawSize) {
        this(
                videoFormat.containsKey(MediaFormat.KEY_WIDTH) ? videoFormat.getInteger(MediaFormat.KEY_WIDTH) : 1,
                videoFormat.containsKey(MediaFormat.KEY_HEIGHT) ? videoFormat.getInteger(MediaFormat.KEY_HEIGHT) : 1,
                videoFormat.containsKey(MediaFormat.KEY_ROTATION) ? videoFormat.getInteger(MediaFormat.KEY_ROTATION) : 0,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                videoDrawParams,
                videoDrawSize
        );
    }

    /**
     * Keys absent from the format keep their earlier values.
     */
    public void loadMediaFormat(MediaFormat mediaFormat) {
        if (mediaFormat.containsKey(MediaFormat.KEY_STRIDE)) {
            mStride = mediaFormat.getInteger(MediaFormat.KEY_STRIDE);
        }

        if (mediaFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) {
            mSliceHeight = mediaFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
        }

        // Stride and slice height are read first because the container size takes the larger value
        // of each pair. Width 1920 with stride 2048 gives container width 2048.
        if (mediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
            mContainerWidth = Math.max(mStride, mediaFormat.getInteger(MediaFormat.KEY_WIDTH));
        }

        if (mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
            mContainerHeight = Math.max(mSliceHeight, mediaFormat.getInteger(MediaFormat.KEY_HEIGHT));
        }

        if (mediaFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
            mColorFormat = mediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        }
        if (mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            mRotationInternal = mediaFormat.getInteger(MediaFormat.KEY_ROTATION);
        }

        // Recomputed from the padded container, so 1920×1080 with slice height 1088 needs 1920 ×
        // 1088 × 3/2 = 3_133_440 bytes.
        mNormalDataSize = mContainerWidth * mContainerHeight * 3 / 2;

        calculateDrawMatrix();
        calculateThumbOptimalScale();
    }

    public DecodeParams(int displayWidth, int displayHeight, int rotation, int colorFormat, VideoDrawParams videoDrawParams, Size videoDrawSize) {
        // Identity first, so the getters return usable matrices even when draw size is null and
        // calculateDrawMatrix returns early.
        Matrix.setIdentityM(mVertexMatrix, 0);
        Matrix.setIdentityM(mTextureMatrix, 0);
        Matrix.setIdentityM(mCenteredVertexMatrix, 0);
        Matrix.setIdentityM(mCenteredTextureMatrix, 0);


        this.mDisplayWidth = displayWidth;
        this.mDisplayHeight = displayHeight;
        this.mDisplaySize = new Size(displayWidth, displayHeight);

        this.mRotationInternal = rotation;

        // Until an output format is seen, the layout is taken as unpadded: stride equals width and
        // slice height equals height.
        this.mStride = displayWidth;
        this.mSliceHeight = displayHeight;

        this.mContainerWidth = mDisplayWidth;
        this.mContainerHeight = mDisplayHeight;

        this.mNormalDataSize = displayWidth * displayHeight * 3 / 2;
        this.mColorFormat = colorFormat;

        this.mDrawParams = videoDrawParams;
        this.mDrawSize = videoDrawSize;

        calculateDrawMatrix();
        calculateThumbOptimalScale();

        // mRotationExternal is still 0 here, so only the metadata rotation decides the swap. At 90
        // or 270, 1920×1080 becomes 1080×1920.
        boolean isSwapWidthHeight = isSwapWidthHeight(getFinalRotation());
        this.mRotatedDisplaySize = new Size(
                isSwapWidthHeight ? displayHeight : displayWidth,
                isSwapWidthHeight ? displayWidth : displayHeight
        );
    }

    /**
     * Returns a total rotation degrees based on a metafile rotation and an external rotation
     */
    public int getFinalRotation() {
        // Sum modulo 360: metadata 270 plus external 180 gives 90.
        return (mRotationInternal + mRotationExternal) % 360;
    }

    /**
     * Returns a rotation degrees based on metafile only
     */
    public int getRotationInternal() {
        return mRotationInternal;
    }

    /**
     * @param rotation must be a non-negative multiple of 90
     */
    public void applyExternalRotate(int rotation) {
        // Negatives and non-multiples of 90 throw. Values of 360 or more are accepted and wrap in
        // getFinalRotation.
        if (rotation < 0 || rotation % 90 != 0) {
            throw new RuntimeException("Wrong angle = " + rotation);
        }
        // Setting the same value skips recomputation.
        if (this.mRotationExternal != rotation) {
            this.mRotationExternal = rotation;
            calculateDrawMatrix();
            calculateThumbOptimalScale();
        }
    }


    public void setDrawParams(@NonNull VideoDrawParams videoDrawParams) {
        // Draw params affect only the matrices. The thumbnail scale depends on rotation and
        // container size alone.
        if (!videoDrawParams.equals(this.mDrawParams)) {
            this.mDrawParams = videoDrawParams;
            calculateDrawMatrix();
        }
    }

    public void setDrawSize(@NonNull Size videoDrawSize) {
        if (!videoDrawSize.equals(this.mDrawSize)) {
            this.mDrawSize = videoDrawSize;
            calculateDrawMatrix();
        }
    }

    private void calculateDrawMatrix() {
        // Nothing is computed until a draw size exists, so the matrices keep their previous
        // values, which are identity at first.
        if (mDrawSize == null) return;

        // Fits the unrotated display size to the draw size's aspect ratio. A 1080×1920 draw size
        // passes 0.5625.
        MediaMatrix.calculateAspectVertexMatrix(
                mDrawParams,
                getFinalRotation(),
                new Size(mDisplayWidth, mDisplayHeight),
                (double) mDrawSize.getWidth() / mDrawSize.getHeight(),
                mVertexMatrix
        );

        // Reset to identity so each pass starts fresh, then crop, then rotation around the center.
        Matrix.setIdentityM(mTextureMatrix, 0);

        MediaMatrix.calculateCropTextureMatrix(
                mDrawParams,
                mTextureMatrix
        );

        MediaMatrix.calculateCenterRotateTextureMatrixBasedOnCurrent(mTextureMatrix, getFinalRotation());

        MediaMatrix.calculateAspectVertexMatrix(
                mCenteredDrawParams,
                getFinalRotation(),
                new Size(mDisplayWidth, mDisplayHeight),
                (double) mDrawSize.getWidth() / mDrawSize.getHeight(),
                mCenteredVertexMatrix
        );

        Matrix.setIdentityM(mCenteredTextureMatrix, 0);

        MediaMatrix.calculateCropTextureMatrix(mCenteredDrawParams, mCenteredTextureMatrix);

        MediaMatrix.calculateCenterRotateTextureMatrixBasedOnCurrent(mCenteredTextureMatrix, getFinalRotation());
    }

    /**
     * Video display params without any rotation
     */
    public int getDisplayWidth() {
        return mDisplayWidth;
    }

    public int getDisplayHeight() {
        return mDisplayHeight;
    }

    /**
     * Video display size without any rotation
     */
    public Size getDisplaySize() {
        return mDisplaySize;
    }


    /**
     * Video display size with the metafile rotation applied
     */
    public Size getRotatedDisplaySize() {
        return mRotatedDisplaySize;
    }

    public int getContainerWidth() {
        return mContainerWidth;
    }

    public int getContainerHeight() {
        return mContainerHeight;
    }

    public int getNormalDataSize() {
        return mNormalDataSize;
    }

    public int getColorFormat() {
        return mColorFormat;
    }

    public float[] getVertexMatrix() {
        return mVertexMatrix;
    }

    public float[] getTextureMatrix() {
        return mTextureMatrix;
    }

    /**
     * Is used to adjust video to FULL-SCREEN to draw any custom surface to texture
     */
    public float[] getCenteredVertexMatrix() {
        return mCenteredVertexMatrix;
    }

    public float[] getCenteredTextureMatrix() {
        return mCenteredTextureMatrix;
    }

    /**
     * Preset draw size that is used for creating vertex matrix
     */
    public Size getDrawSize() {
        return mDrawSize;
    }

    public void calculateThumbOptimalScale() {
        // Picks the container side that becomes the height after rotation.
        int side = isSwapWidthHeight(getFinalRotation()) ? mContainerWidth : mContainerHeight;
        int factor = 1;
        // The do-while doubles at least once, so the factor is at least 2 even for small frames. A
        // side of 1088 gives 544, which is over 320, so the factor is 4, leaving 272.
        do {
            factor *= 2;
        } while ((side / factor) > 320);

        mThumbOptimalScaleFactor = factor;
    }

    public int getThumbnailOptimalScaleFactor() {
        return mThumbOptimalScaleFactor;
    }

    public int getThumbnailWidth() {
        // Uses the display size, not the container, so padding is excluded. 1920×1080 unrotated
        // with factor 4 gives a 480×270 thumbnail.
        int width = isSwapWidthHeight(getFinalRotation()) ? mDisplayHeight : mDisplayWidth;

        return width / mThumbOptimalScaleFactor;
    }

    public int getThumbnailHeight() {
        int height = isSwapWidthHeight(getFinalRotation()) ? mDisplayWidth : mDisplayHeight;

        return height / mThumbOptimalScaleFactor;
    }

    public int getRotationExternal() {
        return mRotationExternal;
    }

    public VideoDrawParams getDrawParams() {
        return mDrawParams;
    }

    /**
     * Allocates an ARGB bitmap of the thumbnail size and hands it, with the buffer, container
     * layout, final rotation and scale factor, to the native converter, then returns that bitmap.
     */
    public Bitmap createBitmapByParams(ByteBuffer bytes) {
        int scaleFactor = getThumbnailOptimalScaleFactor();
        int resultWidth = getThumbnailWidth();
        int resultHeight = getThumbnailHeight();

        @SuppressLint("InlinedApi") Bitmap resultBitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);

        convertYUV2Bitmap(
                getColorFormat(),
                getContainerWidth(),
                getContainerHeight(),
                getFinalRotation(),
                resultWidth,
                resultHeight,
                scaleFactor,
                bytes,
                resultBitmap
        );

        return resultBitmap;
    }

    private static native void convertYUV2Bitmap(int colorFormat, int containerWidth, int containerHeight, int finalRotation, int resultWidth, int resultHeight, int scaleFactor, ByteBuffer bytes, Bitmap resultBitmap);

    private static boolean isSwapWidthHeight(int rotate) {
        return (rotate == 90) || (rotate == 270);
    }

    /**
     * Covers format and layout only. External rotation, draw params, draw size and matrices are
     * ignored, so two instances that draw differently can be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DecodeParams that = (DecodeParams) o;
        return mDisplayWidth == that.mDisplayWidth &&
                mDisplayHeight == that.mDisplayHeight &&
                mContainerWidth == that.mContainerWidth &&
                mContainerHeight == that.mContainerHeight &&
                mRotationInternal == that.mRotationInternal &&
                mColorFormat == that.mColorFormat &&
                mStride == that.mStride &&
                mSliceHeight == that.mSliceHeight;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping the two consistent.
        return Objects.hash(mDisplayWidth, mDisplayHeight, mContainerWidth,
                mContainerHeight, mRotationInternal, mColorFormat, mStride, mSliceHeight);
    }
}
