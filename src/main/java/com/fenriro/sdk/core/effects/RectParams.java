/*
 * Holds a quadrilateral as four corner points and exposes them as a direct, native-order
 * FloatBuffer for rendering. The eight coordinates are stored in mVertexes in the order left-top,
 * right-top, left-bottom, right-bottom, each as x then y, and are copied into the buffer whenever
 * they change. The int, PointF and no-argument constructors all delegate to the float one. set
 * rewrites the array and buffer in place, so every getRenderParams call returns the same buffer
 * object.
 */
package com.fenriro.sdk.core.effects;

import android.graphics.PointF;

import com.fenriro.sdk.core.Copyable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RectParams implements RenderParamsProvider, Copyable<RectParams> {
    /**
     * Holds the same eight floats as mVertexes, 32 bytes, and is rewound to position 0 after every
     * write.
     */
    private final FloatBuffer mFloatBuffer;
    private final float[] mVertexes = new float[8];

    public RectParams(float xLeftTop, float yLeftTop,
                      float xRightTop, float yRightTop,
                      float xLeftBottom, float yLeftBottom,
                      float xRightBottom, float yRightBottom) {
        final int currentIndex = 0;
        mVertexes[currentIndex] = xLeftTop;
        mVertexes[currentIndex + 1] = yLeftTop;
        mVertexes[currentIndex + 2] = xRightTop;
        mVertexes[currentIndex + 3] = yRightTop;
        mVertexes[currentIndex + 4] = xLeftBottom;
        mVertexes[currentIndex + 5] = yLeftBottom;
        mVertexes[currentIndex + 6] = xRightBottom;
        mVertexes[currentIndex + 7] = yRightBottom;

        // 8 floats at 4 bytes each give 32 bytes. A direct buffer in native order can be handed to
        // GL without conversion.
        mFloatBuffer = ByteBuffer.allocateDirect(mVertexes.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mFloatBuffer.put(mVertexes)).rewind();
    }

    public RectParams(int xLeftTop, int yLeftTop,
                      int xRightTop, int yRightTop,
                      int xLeftBottom, int yLeftBottom,
                      int xRightBottom, int yRightBottom) {
        this((float) xLeftTop, (float) yLeftTop,
                (float) xRightTop, (float) yRightTop,
                (float) xLeftBottom, (float) yLeftBottom,
                (float) xRightBottom, (float) yRightBottom);
    }

    /**
     * Create params from points
     *
     * @param leftTop left top point
     * @param rightTop right top point
     * @param leftBottom left bottom point
     * @param rightBottom right bottom point
     */
    public RectParams(PointF leftTop, PointF rightTop, PointF leftBottom, PointF rightBottom) {
        // A null point throws NullPointerException when its fields are read.
        this(leftTop.x, leftTop.y, rightTop.x, rightTop.y, leftBottom.x, leftBottom.y, rightBottom.x, rightBottom.y);
    }

    public RectParams() {
        // With all eight coordinates zero, the quad collapses to a single point at the origin.
        this(0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Casts each int to float and defers to the float overload.
     */
    public void set(int xLeftTop, int yLeftTop,
                    int xRightTop, int yRightTop,
                    int xLeftBottom, int yLeftBottom,
                    int xRightBottom, int yRightBottom) {
        set((float) xLeftTop, (float) yLeftTop,
                (float) xRightTop, (float) yRightTop,
                (float) xLeftBottom, (float) yLeftBottom,
                (float) xRightBottom, (float) yRightBottom);
    }

    public void set(float xLeftTop, float yLeftTop,
                    float xRightTop, float yRightTop,
                    float xLeftBottom, float yLeftBottom,
                    float xRightBottom, float yRightBottom) {
        // Uses the same layout as the constructor: even indices hold x and odd indices hold y.
        final int currentIndex = 0;
        mVertexes[currentIndex] = xLeftTop;
        mVertexes[currentIndex + 1] = yLeftTop;
        mVertexes[currentIndex + 2] = xRightTop;
        mVertexes[currentIndex + 3] = yRightTop;
        mVertexes[currentIndex + 4] = xLeftBottom;
        mVertexes[currentIndex + 5] = yLeftBottom;
        mVertexes[currentIndex + 6] = xRightBottom;
        mVertexes[currentIndex + 7] = yRightBottom;

        // getRenderParams synchronizes on the same object, so it waits while the buffer is being
        // filled and rewound. The array itself is written before the lock is taken.
        synchronized (this) {
            // Synchronize with getRenderParams
            ((Buffer) mFloatBuffer.put(mVertexes)).rewind();
        }
    }

    @Override
    public synchronized FloatBuffer getRenderParams() {
        return mFloatBuffer;
    }

    @Override
    public RectParams createCopy() {
        // Builds the copy from the array rather than the buffer, so the copy gets its own buffer
        // and later set calls on either object do not affect the other.
        return new RectParams(mVertexes[0], mVertexes[1],
                mVertexes[2], mVertexes[3], mVertexes[4],
                mVertexes[5], mVertexes[6], mVertexes[7]);
    }
}
