package com.fenriro.sdk.ve.media;

import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.Size;

import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.ve.data.VideoDrawParams;
import com.fenriro.sdk.ve.data.VideoScaleType;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Factory for matrices used transform an aspectRatio/scale/crop of the media source.
 */
public final class MediaMatrix {

    /**
     * Shared by every caller and never written after static init. Treat them as read-only, since
     * they are only passed as multiplyMM inputs.
     */
    private static final float[] TRANSLATE_POSITIVE_MATRIX = BnBGLUtils.getNewIdentityMatrix();
    private static final float[] TRANSLATE_NEGATIVE_MATRIX = BnBGLUtils.getNewIdentityMatrix();

    static {
        Matrix.translateM(TRANSLATE_POSITIVE_MATRIX, 0, 0.5f, 0.5f, 0f);
        Matrix.translateM(TRANSLATE_NEGATIVE_MATRIX, 0, -0.5f, -0.5f, 0f);
    }

    private MediaMatrix() {
        // empty
    }

    /**
     * Use this method to get a transform matrix to keep <b>aspectRatio</b> <b>scaleType</b>
     * <b>cropRect</b> the original MediaSource.
     *
     * @param drawParams      {@link  VideoDrawParams}
     * @param rotationDegrees rotation of original videoSize
     * @param videoSize       original {@link Size}
     * @param aspect          current output aspectRatio
     * @param result          updated matrix
     */
    public static void calculateAspectVertexMatrix(
            final VideoDrawParams drawParams,
            final int rotationDegrees,
            final Size videoSize,
            final double aspect,
            final float[] result) {
        final RectF crop = drawParams.getNormalizedCropRect();

        double cropWidth = videoSize.getWidth() * crop.width();
        double cropHeight = videoSize.getHeight() * crop.height();
        boolean isRotated = rotationDegrees == 90 || rotationDegrees == 270;
        // Ratio of the crop as displayed, because 90 and 270 degrees swap the axes. A full
        // 1920x1080 crop rotated 90 gives 1080/1920 = 0.5625.
        double cropRatio = (isRotated ? cropHeight : cropWidth) / (isRotated ? cropWidth : cropHeight);
        boolean isCenterCrop = drawParams.getScaleType() instanceof VideoScaleType.CenterCrop;
        double scaleX, scaleY;
        // CenterCrop stretches the short axis so the output is filled and overflows. Other scale
        // types shrink one axis to fit. With cropRatio 1.778 and aspect 1, CenterCrop gives scaleX
        // 1.778, and fit gives scaleY 0.5625.
        if ((isCenterCrop && aspect < cropRatio) || (!isCenterCrop && aspect > cropRatio)) {
            scaleX = cropRatio / aspect;
            scaleY = 1;
        } else {
            scaleX = 1;
            scaleY = aspect / cropRatio;
        }

        Matrix.setIdentityM(result, 0);
        Matrix.scaleM(result, 0, (float) scaleX, (float) scaleY, 1.0f);
    }

    /**
     * Use this method to get a transform matrix to apply a <b>cropRect</b> of the original MediaSource.
     *
     * @param drawParams    {@link  VideoDrawParams}
     * @param result        updated matrix
     */
    public static void calculateCropTextureMatrix(
            final VideoDrawParams drawParams,
            final float[] result) {
        final RectF crop = drawParams.getNormalizedCropRect();

        // This is applied on top of the caller's matrix, not reset first. Crop rects measure y
        // downward and texture y runs upward, hence 1 - bottom: a crop spanning 0.25 to 0.75
        // starts at y 0.25.
        Matrix.translateM(result, 0, crop.left, 1.0f - crop.bottom, 0.0f);
        Matrix.scaleM(result, 0, crop.width(), crop.height(), 1.0f);
    }

    /**
     * Use this method to get a rotation transform matrix (rotating texture around center point)
     *
     * @param result  updated matrix
     * @param degrees rotation of the original video
     */
    public static void calculateCenterRotateTextureMatrix(final float[] result, final int degrees) {
        // result = T(+0.5) * R * T(-0.5), which rotates about the texture center (0.5, 0.5)
        // instead of the origin. The angle is negated.
        float[] rotateMatrix = new float[16];
        float[] m1 = new float[16];
        Matrix.setIdentityM(rotateMatrix, 0);
        Matrix.setRotateM(rotateMatrix, 0, -degrees, 0.0f, 0.0f, 1.0f);
        Matrix.multiplyMM(m1, 0, TRANSLATE_POSITIVE_MATRIX, 0, rotateMatrix, 0);
        Matrix.multiplyMM(result, 0, m1, 0, TRANSLATE_NEGATIVE_MATRIX, 0);
    }

    /**
     * Use this method to rotate texture around center point (true "GL" rotation)
     *
     * @param matrix  matrix to change
     * @param degrees angle to rotate the matrix
     */
    public static void calculateCenterRotateTextureMatrixBasedOnCurrent(final float[] matrix,
                                                                        final int degrees) {
        float[] rotateMatrix = BnBGLUtils.getNewIdentityMatrix();
        float[] m1 = BnBGLUtils.getNewIdentityMatrix();
        float[] m2 = BnBGLUtils.getNewIdentityMatrix();
        Matrix.setRotateM(rotateMatrix, 0, -degrees, 0.0f, 0.0f, 1.0f);

        Matrix.multiplyMM(m1, 0, TRANSLATE_POSITIVE_MATRIX, 0, rotateMatrix, 0);
        Matrix.multiplyMM(m2, 0, m1, 0, TRANSLATE_NEGATIVE_MATRIX, 0);

        // Pre-multiplies, so the center rotation applies after the transform already in matrix.
        Matrix.multiplyMM(matrix, 0, m2, 0, matrix, 0);
    }

    /**
     * Use this method to get a rotation transform matrix (rotating texture around [0;0] point)
     *
     * @param dstW      destination width
     * @param dstH      destination height
     * @param cropRight container width
     * @param cropLeft  container height
     * @param result    updated matrix
     * @param degrees   rotation of the original video
     */
    public static void calculateAffineRotateTextureMatrix(final int degrees,
                                                          final int dstW,
                                                          final int dstH,
                                                          final int cropRight,
                                                          final int cropLeft,
                                                          final float[] result) {
        // Float division, so a zero divisor gives infinity rather than an exception.
        final float u_r = ((float) (dstW)) / cropRight;
        final float v_b = ((float) (dstH)) / cropLeft;

        // The columns of A are the points (0,0), (0,1) and (1,1) in homogeneous form, and the
        // columns of B are where they land. T = B * A^-1 is the affine map that does this. A is
        // constant and invertible.
        double[][] A = {
                {0, 0, 1},
                {0, 1, 1},
                {1, 1, 1}
        };

        double[][] B = {
                {0, 0, 1},
                {0, 1, 1}
        };

        // Any angle other than 0, 90, 180 or 270 keeps the default B, which maps each point to
        // itself and so gives an identity transform with no scaling. At 0 degrees, (1,1) goes to
        // (u_r, v_b), which is pure scaling.
        if (degrees == 0) {
            B = new double[][]{
                    {0, 0, u_r},
                    {0, v_b, v_b}
            };
        } else if (degrees == 90) {
            B = new double[][]{
                    {0, u_r, u_r},
                    {v_b, v_b, 0}
            };
        } else if (degrees == 180) {
            B = new double[][]{
                    {u_r, u_r, 0},
                    {v_b, 0, 0}
            };
        } else if (degrees == 270) {
            B = new double[][]{
                    {u_r, 0, 0},
                    {0, 0, v_b}
            };
        }

        RealMatrix tA = MatrixUtils.createRealMatrix(A);
        RealMatrix tB = MatrixUtils.createRealMatrix(B);


        LUDecomposition ld = new LUDecomposition(tA);
        RealMatrix tAinv = ld.getSolver().getInverse();

        RealMatrix t = tB.multiply(tAinv);
        // Row-major 4x4 with the affine translation in the last column. After transposing into
        // android.opengl.Matrix column-major order, it sits in elements 12 and 13.
        final float[] gl_t = new float[]{
                (float) t.getEntry(0, 0), (float) t.getEntry(0, 1), 0.0f, (float) t.getEntry(0, 2),
                (float) t.getEntry(1, 0), (float) t.getEntry(1, 1), 0.0f, (float) t.getEntry(1, 2),
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f,

        };
        // transpose for Android (also can be used Matrix.transposeM on t matrix)
        Matrix.transposeM(result, 0, gl_t, 0);
    }
}
