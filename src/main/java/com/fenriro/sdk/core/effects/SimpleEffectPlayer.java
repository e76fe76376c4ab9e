/*
 * Shows camera frames without applying any effect. Pushed frames go into a ring of four
 * FrameBundle slots, and draw renders the slot filled just before the current write slot into this
 * player's own framebuffer at the preferred size. That picture is then copied, letterboxed, into
 * whichever framebuffer was bound before the call. surfaceCreated must run on the GL thread before
 * draw or captureBlit, because it creates the render buffer and texture drawer both use;
 * surfaceDestroyed frees them and every slot. processImage separately turns one YUV_420_888 or
 * RGBA_8888 image into packed ARGB ints written in rotated order.
 */
package com.fenriro.sdk.core.effects;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Size;
import android.view.View;

import com.fenriro.sdk.core.EditorEffectPlayer;
import com.fenriro.sdk.core.EditorInputManager;
import com.fenriro.sdk.core.OnEffectActivatedListener;
import com.fenriro.sdk.core.gl.FrameBundle;
import com.fenriro.sdk.core.gl.GlViewport;
import com.fenriro.sdk.core.gl.RenderBuffer;
import com.fenriro.sdk.core.gl.draw.GLDrawTextureRGB;
import com.fenriro.sdk.core.params.CameraOrientation;
import com.fenriro.sdk.core.params.ConsistencyMode;
import com.fenriro.sdk.core.params.FullImageDataParams;
import com.fenriro.sdk.core.params.PixelFormatType;
import com.fenriro.sdk.core.params.ProcessImageParams;
import com.fenriro.sdk.core.params.TextOnMaskInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class SimpleEffectPlayer implements EditorEffectPlayer {

    /**
     * Each mapping sends source pixel (x, y) of a w-by-h image to an index in an output h pixels
     * wide and w rows tall, so source column x becomes output row x (or w-1-x). Example with w=4,
     * h=2: mRotateBack puts (0,0) at 1 and (0,1) at 0, and mRotateFront90 puts (1,1) at 3.
     */
    final IRotate mRotateBack = (w, h, x, y) -> x * h + (h - 1 - y);
    final IRotate mRotateFront270 = (w, h, x, y) -> (w - 1 - x) * h + (h - 1 - y);
    final IRotate mRotateFront90 = (w, h, x, y) -> h * x + y;
    private static final String TAG = "SimpleEffectPlayer";

    private GlViewport mScreenViewport;
    private final float[] mIdentityMatrix = new float[16];
    /**
     * Receives the framebuffer bound when draw starts, so draw can bind it again after rendering
     * offscreen.
     */
    private final int[] mExternalFrameBuffer = new int[1];
    private RenderBuffer mRenderBuffer;
    private GLDrawTextureRGB mTextureRGB;
    /**
     * Slot the next pushed frame is written into; draw reads the slot one before it.
     */
    private int mIndexCamera;
    private Size mPreferredSize;
    /**
     * Ring of frame slots; a slot stays null until a frame is pushed while it is the write slot.
     */
    private final FrameBundle[] mFrameBundles = new FrameBundle[4];

    static {
        System.loadLibrary("native-core-sdk");
    }

    public SimpleEffectPlayer(final Size aEffectSize) {
        mPreferredSize = aEffectSize;
        mScreenViewport = new GlViewport(aEffectSize);
        Matrix.setIdentityM(mIdentityMatrix, 0);
    }

    /**
     * Reuses the write slot's bundle unless width, height or format changed, in which case the old
     * bundle is released and a new one prepared in its place.
     */
    public synchronized FrameBundle getFrameBundle(int width, int height, int pixelFormat) {
        FrameBundle b = mFrameBundles[mIndexCamera];
        if(b == null) {
            b = FrameBundle.prepare(width, height, pixelFormat);
            mFrameBundles[mIndexCamera] = b;
        } else if(b.isNotEqualsSizeAndFormat(width, height, pixelFormat)) {
            b.release();
            b = FrameBundle.prepare(width, height, pixelFormat);
            mFrameBundles[mIndexCamera] = b;
        }
        return b;
    }

    /**
     * Steps back one slot with wraparound, so write slot 0 gives slot 3. The result is null until
     * a frame has landed there.
     */
    public synchronized FrameBundle getDrawBuffer() {
        int index = mIndexCamera - 1;
        if(index < 0) {
            index = mFrameBundles.length - 1;
        }
        return mFrameBundles[index];
    }

    /**
     * Advances the write slot through 0 to 3 and back to 0.
     */
    public synchronized void switchBuffers() {
        mIndexCamera++;
        if (mIndexCamera >= mFrameBundles.length) {
            mIndexCamera = 0;
        }
    }

    @Override
    public void surfaceCreated(int width, int height) {
        mTextureRGB = new GLDrawTextureRGB(false);
        // The offscreen target is sized to the preferred effect size, not to the surface.
        mRenderBuffer = RenderBuffer.prepareFrameBuffer(mPreferredSize.getWidth(), mPreferredSize.getHeight());
    }

    @Override
    public void surfaceChanged(int width, int height) {
        // Width that keeps the preferred aspect ratio at full surface height, centred by offset.
        // Example: preferred 720x1280 on a 1200x1920 surface gives vw 1080 and offset 60. A
        // narrower surface gives a negative offset.
        int vw = (int) ((float) mPreferredSize.getWidth() / mPreferredSize.getHeight() * height);
        int offset = (width - vw) / 2;
        mScreenViewport.set(offset, 0, vw, height);
    }

    @Override
    public void surfaceDestroyed() {
        if (mTextureRGB != null) {
            mTextureRGB.release();
            mTextureRGB = null;
        }
        if (mRenderBuffer != null) {
            mRenderBuffer.release();
            mRenderBuffer = null;
        }

        for (int i = 0; i < mFrameBundles.length; ++i) {
            if(mFrameBundles[i] != null) {
                mFrameBundles[i].release();
            }
            // Clearing every slot makes getFrameBundle prepare fresh bundles after the surface is
            // created again.
            mFrameBundles[i] = null;
        }
    }

    @Override
    public long draw() {
        FrameBundle bundle = getDrawBuffer();
        if(bundle != null) {
            // Saving the caller's binding lets the second pass draw into the caller's target
            // instead of framebuffer 0.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mExternalFrameBuffer, 0);
            // Depth test is off for both passes and switched on afterwards whatever its earlier
            // state.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);

            // use own fbo
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mRenderBuffer.getFrameBufferId());
            GLES20.glViewport(0, 0, mPreferredSize.getWidth(), mPreferredSize.getHeight());
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            bundle.draw();

            // use external fbo
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mExternalFrameBuffer[0]);
            mScreenViewport.setGLViewport();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Identity matrices draw the offscreen texture unchanged into the letterboxed
            // viewport.
            mTextureRGB.draw(true, mRenderBuffer.getTextureId(), mIdentityMatrix, mIdentityMatrix);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            // Gives the drawn frame's timestamp; -1 means no frame was available in the draw slot.
            return bundle.getTimeStamp();
        }
        return -1;
    }

    @Override
    public void captureBlit(int dstWidth, int dstHeight) {
        if(mPreferredSize == null) {
            return;
        }
        // Copies the offscreen image to the default framebuffer 0 with linear scaling to the given
        // size; this needs GLES 3.0 and a render buffer from surfaceCreated.
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, mRenderBuffer.getFrameBufferId());
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0);
        GLES30.glBlitFramebuffer(0, 0, mPreferredSize.getWidth(), mPreferredSize.getHeight(), 0, 0, dstWidth, dstHeight, GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
    }

    @Override
    public ByteBuffer processImage(FullImageDataParams imageData,
                                   PixelFormatType pixelFormatType,
                                   ProcessImageParams processImageParams) {
        if (imageData.getPixelFormat() == ImageFormat.YUV_420_888) {
            final int width = imageData.getWidth();
            final int height = imageData.getHeight();
            final ByteBuffer planeY = (ByteBuffer) imageData.getPlane0();
            final int rowStrideY = imageData.getRowStride0();
            final ByteBuffer planeU = (ByteBuffer) imageData.getPlane1();
            final int rowStrideU = imageData.getRowStride1();
            final int pixelStrideU = imageData.getPixelStride1();
            final ByteBuffer planeV = (ByteBuffer) imageData.getPlane2();
            final int rowStrideV = imageData.getRowStride2();
            final int pixelStrideV = imageData.getPixelStride2();

            int u, v, y;
            int r, g, b;
            // Four bytes per pixel, written as ints in native byte order.
            ByteBuffer buffer = ByteBuffer.allocate(width * 4 * height);
            IntBuffer x = buffer.order(ByteOrder.nativeOrder()).asIntBuffer();
            IRotate rotate = getRotate(imageData);
            for (int j = 0; j < height; j++) {
                int pY = rowStrideY * j;
                // Chroma rows are half height, so rows j and j+1 share one U and V row.
                int pU_y = rowStrideU * (j >> 1);
                int pV_y = rowStrideV * (j >> 1);

                for (int i = 0; i < width; i++) {
                    // chroma planes are subsampled by 2 in both directions
                    u = (planeU.get(pU_y + pixelStrideU * (i >> 1)) & 0xff);

                    v = (planeV.get(pV_y + pixelStrideV * (i >> 1)) & 0xff);

                    y = (planeY.get(pY + i) & 0xff);

                    // Limited-range BT.601 conversion. Example: y=16, u=v=128 gives black, and
                    // y=235 gives about 254 on each channel before clamping.
                    y = Math.max(y - 16, 0);

                    r = (int) (1.164f * y + 1.596f * (v - 128));
                    g = (int) (1.164f * y - 0.813f * (v - 128) - 0.391f * (u - 128));
                    b = (int) (1.164f * y + 2.018f * (u - 128));

                    r = (r < 0) ? 0 : Math.min(r, 255);
                    g = (g < 0) ? 0 : Math.min(g, 255);
                    b = (b < 0) ? 0 : Math.min(b, 255);

                    // Alpha is always opaque; red, green and blue follow in the lower three bytes.
                    int c = 0xFF000000 | r << 16 | g << 8 | b;
                    // An absolute put at the rotated index fills the output out of scan order.
                    x.put(rotate.getIndex(width, height, i, j), c);
                }
            }
            return buffer;
        } else if (imageData.getPixelFormat() == PixelFormat.RGBA_8888) {
            final int width = imageData.getWidth();
            final int height = imageData.getHeight();
            ByteBuffer buffer = (ByteBuffer) imageData.getPlane0();
            ((Buffer) buffer).rewind();
            IntBuffer srcPixels = buffer.order(ByteOrder.nativeOrder()).asIntBuffer();

            final int rowStrideY = imageData.getRowStride0();
            int pY;
            int c = 0;

            ByteBuffer out = ByteBuffer.allocate(width * 4 * height);
            IntBuffer outPixels = out.order(ByteOrder.nativeOrder()).asIntBuffer();
            IRotate rotate = getRotate(imageData);

            for (int j = 0; j < height; j++) {
                // Row stride is in bytes and is divided by 4 to count in ints; for example a
                // stride of 2880 becomes 720.
                pY = rowStrideY * j / 4;
                for (int i = 0; i < width; i++) {
                    c = srcPixels.get(pY + i);
                    outPixels.put(rotate.getIndex(width, height, i, j), c);
                }
            }
            return out;
        }
        // Any other pixel format gives null.
        return null;
    }

    /**
     * Camera orientation only matters for mirrored images; every image that is not mirrored uses
     * mRotateBack.
     */
    private IRotate getRotate(FullImageDataParams imageData) {
        if (imageData.isRequireMirroring()) {
            if (imageData.getCameraOrientation() == CameraOrientation.DEG_90) {
                return mRotateFront90;
            } else {
                return mRotateFront270;
            }
        }
        return mRotateBack;
    }

    @Override
    public void pushFrameWithNumber(FullImageDataParams imageData, long num) {
        // The frame fills the current write slot, then the slot advances, so draw's previous slot
        // is this frame.
        getFrameBundle(imageData.getWidth(), imageData.getHeight(), imageData.getPixelFormat())
                .pushFrameWithNumber(imageData, num);

        switchBuffers();
    }

    @Override
    public void setEffectSize(int width, int height) {
        // not supported
    }

    @Override
    public void playbackPause() {
        // not supported
    }

    @Override
    public void playbackPlay() {
        // not supported
    }

    @Override
    public void playbackStop() {
        // not supported
    }

    @Override
    public void pushFrame(FullImageDataParams imageData) {
        // not supported
    }

    @Override
    public ByteBuffer readPixels(int format, int type) {
        // not supported
        return null;
    }

    @Override
    public void loadEffect(String path) {
        // not supported effect
    }

    @Override
    public void loadEffectAsync(String path, OnEffectActivatedListener aListener) {
        // not supported effect
    }

    @Override
    public void unloadEffect() {
        // not supported effect
    }

    @Override
    public void unloadEffectAsync() {
        // not supported effect
    }

    @Override
    public void invokeAction(String action) {
        // not supported effect actions
    }

    @Override
    public void setTextOnMask(TextOnMaskInfo textOnMaskInfo) {
        // not supported
    }

    @Override
    public void destroy() {
        // do nothing
    }

    @Override
    public ArEffectInfo getArEffectInfo(String path) {
        // Returns a new default ArEffectInfo whatever path is given.
        return new ArEffectInfo();
    }

    @Override
    public void setExternalCameraTexture(int id, int width, int height) {
        // do nothing
    }

    @Override
    public void setUseExtCamTex(boolean useExtCamTex) {
        // do nothing
    }

    @Override
    public EditorInputManager getInputManager() {
        // No input manager exists, so callers get null.
        return null;
    }

    @Override
    public void setRenderConsistencyMode(ConsistencyMode mode) {
    }

    @Override
    public View.OnTouchListener getOnTouchListener() {
        // Touch handling is absent; callers get null.
        return null;
    }

    private interface IRotate {
        /**
         * Returns the int index in the output buffer for source pixel (x, y) of a w-by-h image.
         */
        int getIndex(int w, int h, int x, int y);
    }

}
