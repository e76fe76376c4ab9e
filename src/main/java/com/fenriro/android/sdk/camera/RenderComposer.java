/*
 * Composes frames from picture-in-picture sources into a single render target with GLES20.
 * setupSources wraps each source in a PiPSourceBundle, which holds its vertex quad, mask texture,
 * last draw data and a change flag. In composeDraw, the DEFAULT_2 composition draws only the
 * camera source through draw. Every other composition updates all sources, rebuilds masks and
 * quads when a frame size changed, and draws each listed source in order with blending, in pixel
 * coordinates mapped by an orthographic matrix. Lifecycle calls such as prepareToPlay, play, stop,
 * seekTo and release are forwarded to every source, and the GL work needs a current context.
 */
package com.fenriro.android.sdk.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.shapes.Shape;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenriro.sdk.core.encoding.AudioDataSender;
import com.fenriro.sdk.core.encoding.AudioEncodeSourceParams;
import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.gl.draw.GLTextureUniDraw;
import com.fenriro.sdk.core.media.ReleasableObject;
import com.fenriro.sdk.core.pip.PictureInPictureDrawData;
import com.fenriro.sdk.core.pip.PictureInPictureSource;
import com.fenriro.sdk.core.pip.params.PiPParamsComposition;
import com.fenriro.sdk.core.pip.params.PiPParamsSource;
import com.fenriro.sdk.core.pip.params.PiPParamsSourceDrawData;
import com.fenriro.sdk.core.pip.params.PiPParamsSourceType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RenderComposer implements ReleasableObject {
    /**
     * Full screen quad vertex coordinates. Format: x,y,z
     */
    private final static float[] FULL_SCREEN_RECT = {
            -1, -1, 0,
            1, -1, 0,
            -1, 1, 0,
            1, 1, 0
    };
    /**
     * Orthographic projection mapping x 0..width and y 0..height to clip space, so rects written
     * by rectToVertexBuffer are in render pixels.
     */
    private final float[] mScreenMatrix = new float[16];
    private final Size mRenderSize;
    // resources
    private final GLTextureUniDraw mTextureDrawer;
    private final List<PiPSourceBundle> mPictureSources = new ArrayList<>();
    /**
     * DEFAULT_2 selects the single camera draw path in composeDraw.
     */
    private PiPParamsComposition mComposition = PiPParamsComposition.DEFAULT_2;
    /**
     * Makes repeated play calls no-ops until stop clears it.
     */
    private boolean mIsPlaying = false;

    public RenderComposer(@NonNull Size renderSize) {
        mRenderSize = renderSize;
        mTextureDrawer = new GLTextureUniDraw();

        Matrix.orthoM(mScreenMatrix, 0, 0, renderSize.getWidth(), 0, renderSize.getHeight(), -1, 1);
    }

    /**
     * Recomputes masks and quads at once, which issues GL calls and throws via getSourceByType if
     * a composition entry's type has no matching source.
     */
    public void setComposition(PiPParamsComposition composition) {
        mComposition = composition;
        onSizeOrCompositionChange(composition);
    }

    /**
     * Only sources present at call time are initialized.
     */
    public void init() {
        mTextureDrawer.glInit();
        for (PiPSourceBundle source : mPictureSources) {
            source.source.init();
        }
    }

    public void setupSources(@NonNull PictureInPictureSource... sources) {
        mPictureSources.clear();
        for (PictureInPictureSource source : sources) {
            mPictureSources.add(new PiPSourceBundle(source));
        }
    }

    public final List<AudioEncodeSourceParams> getAudioEncodeParams() {
        final List<AudioEncodeSourceParams> res = new ArrayList<>();

        // Entries are paired by index up to the smaller count; with 3 composition params and 2
        // sources, only the first 2 params are read.
        final int size = Math.min(mPictureSources.size(), mComposition.getParams().size());
        for (int i = 0; i < size; i++) {
            final PiPParamsSource params = mComposition.getParams().get(i);
            // Looked up by type rather than by index, and throws if no source has that type.
            final PiPSourceBundle bundle = getSourceByType(params.getType());
            final AudioEncodeSourceParams encodeParams = bundle.source.getAudioEncodeParams();
            if (encodeParams != null) {
                res.add(encodeParams);
            }
        }

        return res;
    }

    public void prepareToPlay() {
        for (PiPSourceBundle source : mPictureSources) {
            source.source.prepareToPlay();
        }
    }

    public boolean isReadyToPlay() {
        for (PiPSourceBundle source : mPictureSources) {
            if (!source.source.isReadyToPlay()) {
                return false;
            }
        }

        return true;
    }

    /**
     * The timeBase is passed to every source; a second call before stop does nothing.
     */
    public void play(AudioDataSender audioDataSender, long timeBase) {
        if (mIsPlaying) {
            return;
        }
        mIsPlaying = true;
        for (PiPSourceBundle source : mPictureSources) {
            source.source.play(audioDataSender, timeBase);
        }
    }

    public void stop() {
        mIsPlaying = false;
        for (PiPSourceBundle source : mPictureSources) {
            source.source.stop();
        }
    }

    public void seekTo(long timeMs) {
        for (PiPSourceBundle source : mPictureSources) {
            source.source.seekTo(timeMs);
        }
    }

    @Override
    public void release() {
        // The list is cleared below, so later lifecycle calls iterate nothing until setupSources
        // runs again.
        mTextureDrawer.release();

        for (PiPSourceBundle source : mPictureSources) {
            source.source.release();
            BnBGLUtils.deleteTextures(source.maskTexture);
        }

        mPictureSources.clear();
    }

    /**
     * For each paired entry, computes the source's rect and shape from the render size and the
     * source's last frame size. It then rebuilds the mask texture and vertex quad.
     */
    private void onSizeOrCompositionChange(PiPParamsComposition c) {
        final int size = Math.min(mPictureSources.size(), c.getParams().size());
        for (int i = 0; i < size; i++) {
            final PiPParamsSource params = c.getParams().get(i);
            final PiPSourceBundle bundle = getSourceByType(params.getType());
            final PictureInPictureDrawData drawData = bundle.drawData;

            final PiPParamsSourceDrawData paramsDrawData;
            if (drawData != null) {
                final Size sourceSize = new Size(drawData.getWidth(), drawData.getHeight());
                paramsDrawData = params.getDrawData().invoke(mRenderSize, sourceSize);
            } else {
                paramsDrawData = null;
            }

            // With no draw data, the bundle is flagged so detectSizeChange retries the computation
            // on the next composeDraw, once a frame has arrived.
            if (paramsDrawData == null) {
                bundle.isDrawDataChange = true;
            }

            createMaskFromShape(bundle, paramsDrawData);
            rectToVertexBuffer(bundle.vertexBuffer, paramsDrawData);
        }
    }

    public void composeDraw(long timeNs) {
        if (mComposition.equals(PiPParamsComposition.DEFAULT_2)) {
            final PiPSourceBundle bundle = getSourceByType(PiPParamsSourceType.CAMERA);
            // In DEFAULT_2, the camera source must exist and its update must return data;
            // otherwise this throws.
            Objects.requireNonNull(bundle);

            final PictureInPictureDrawData drawData =
                    bundle.source.update(timeNs);
            Objects.requireNonNull(drawData);
            // Uses draw, not drawRect, so no per-source rect or screen matrix applies here.
            mTextureDrawer.draw(drawData.isTextureExternal(), false,
                    drawData.getTextureId(), bundle.maskTexture, null);
            bundle.source.onUpdateFinished();
        } else {
            for (PiPSourceBundle source : mPictureSources) {
                final PictureInPictureDrawData drawData = source.source.update(timeNs);
                source.setupDrawData(drawData);
            }
            // Runs only after every source was updated, so one flagged source triggers a single
            // recompute for all of them.
            detectSizeChange();

            // Blending lets later entries composite over earlier ones, so the order of the
            // composition params is the draw order. Depth test and culling are disabled so every
            // quad draws regardless of depth or winding.
            BnBGLUtils.setupBlend();
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            for (int i = 0; i < mComposition.getParams().size(); i++) {
                final PiPParamsSource params = mComposition.getParams().get(i);
                final PiPSourceBundle source = getSourceByType(params.getType());
                // A source with no frame yet is skipped, but onUpdateFinished is still called for
                // it.
                if (source.drawData != null) {
                    mTextureDrawer.drawRect(
                            source.vertexBuffer,
                            mScreenMatrix,
                            source.drawData.getTextureMatrix(),
                            source.drawData.isTextureExternal(),
                            source.drawData.isFlipVertical(),
                            source.drawData.getTextureId(),
                            source.maskTexture
                    );
                }
                source.source.onUpdateFinished();
            }

            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    private void detectSizeChange() {
        boolean needMaskRegenerate = false;
        for (PiPSourceBundle source : mPictureSources) {
            if (source.isDrawDataChange) {
                needMaskRegenerate = true;
            }

            // Every flag is cleared each pass, including those of sources that were not flagged.
            source.isDrawDataChange = false;
        }

        // check if need change mask size
        if (needMaskRegenerate) {
            onSizeOrCompositionChange(mComposition);
        }
    }

    private PiPSourceBundle getSourceByType(PiPParamsSourceType type) {
        for (PiPSourceBundle source : mPictureSources) {
            if (source.source.getType() == type) {
                return source;
            }
        }

        // Reached when no source has the requested type.
        throw new RuntimeException(" Source not found ");
    }

    private static void createMaskFromShape(
            @NonNull PiPSourceBundle bundle,
            @Nullable PiPParamsSourceDrawData paramsDrawData
    ) {
        final Rect r;
        final Shape shape;
        if (paramsDrawData != null) {
            r = paramsDrawData.getRect();
            shape = paramsDrawData.getShape();
        } else {
            r = null;
            shape = null;
        }

        // A mask is built only for a non-empty rect with a shape; otherwise an existing texture is
        // deleted and maskTexture becomes 0.
        if (r != null && shape != null && r.width() > 0 && r.height() > 0) {
            // 1-byte per pixel bitmap, target texture will be GL_LUMINANCE
            // dimensions are rounded to a multiple of 4 to match the default unpack alignment
            final int width = r.width() % 4 == 0 ? r.width() : Math.round(r.width() / 4f) * 4;
            final int height = r.height() % 4 == 0 ? r.height() : Math.round(r.height() / 4f) * 4;

            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            final Canvas canvas = new Canvas(bitmap);

            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);

            shape.resize(width, height);
            shape.draw(canvas, paint);

            // ALPHA_8 stores one byte per pixel, so width * height bytes hold the whole bitmap.
            final ByteBuffer textureData = ByteBuffer.allocateDirect(width * height);
            bitmap.copyPixelsToBuffer(textureData);

            bitmap.recycle();

            // The texture object is created once and then re-uploaded on each change.
            if (bundle.maskTexture == 0) {
                bundle.maskTexture = BnBGLUtils.createTextureObject();
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bundle.maskTexture);
            // rewind resets the position that copyPixelsToBuffer advanced, so the upload reads
            // from the first byte.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height,
                    0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, textureData.rewind());
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        } else {
            if (bundle.maskTexture > 0) {
                BnBGLUtils.deleteTextures(bundle.maskTexture);
                bundle.maskTexture = 0;
            }
        }
    }

    /**
     * Writes the rect corners in the same order as FULL_SCREEN_RECT: left-bottom, right-bottom,
     * left-top, right-top, each with z 0, in pixels. With null params, all 12 floats become zero,
     * a quad with no area.
     */
    private void rectToVertexBuffer(FloatBuffer buf, @Nullable PiPParamsSourceDrawData paramsDrawData) {
        final Rect r;
        if (paramsDrawData != null) {
            r = paramsDrawData.getRect();

            buf.rewind();
            buf.put(r.left);
            buf.put(r.bottom);
            buf.put(0);
            buf.put(r.right);
            buf.put(r.bottom);
            buf.put(0);
            buf.put(r.left);
            buf.put(r.top);
            buf.put(0);
            buf.put(r.right);
            buf.put(r.top);
            buf.put(0);
            // Rewound so the drawer reads the quad from its first vertex.
            buf.rewind();
        } else {
            // 12 floats, matching the buffer capacity set in PiPSourceBundle.
            final int count = FULL_SCREEN_RECT.length;
            buf.rewind();
            for (int i = 0; i < count; i++) {
                buf.put(0);
            }
            buf.rewind();
        }
    }

    /**
     * Per-source GL state plus the last frame it produced.
     */
    private static class PiPSourceBundle {
        private final FloatBuffer vertexBuffer;
        private final PictureInPictureSource source;
        /**
         * 0 means no mask texture exists.
         */
        private int maskTexture;
        private PictureInPictureDrawData drawData;
        private boolean isDrawDataChange;

        public PiPSourceBundle(@NonNull PictureInPictureSource source) {
            this.source = source;
            // 12 floats of 4 bytes each, in native order as GL expects.
            final ByteBuffer bb = ByteBuffer.allocateDirect(FULL_SCREEN_RECT.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            // This initial content is overwritten by rectToVertexBuffer once a composition change
            // is computed.
            vertexBuffer.put(FULL_SCREEN_RECT).rewind();
        }

        /**
         * Flags a change when the new data is null, when it is the first data, or when its size
         * differs, for example 1280x720 becoming 720x1280. An equal size leaves the flag as it
         * was; detectSizeChange clears it.
         */
        public void setupDrawData(PictureInPictureDrawData drawData) {
            if (drawData == null) {
                isDrawDataChange = true;
            } else if (this.drawData == null) {
                isDrawDataChange = true;
            } else {
                if (drawData.getWidth() != this.drawData.getWidth()
                        || drawData.getHeight() != this.drawData.getHeight()) {

                    isDrawDataChange = true;
                }
            }

            this.drawData = drawData;
        }
    }
}
