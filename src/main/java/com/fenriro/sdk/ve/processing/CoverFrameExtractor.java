/*
 * Renders one video frame, with the given visual effects applied, into a Bitmap. extractBitmap
 * makes an offscreen EGL surface current and builds an extractor, which creates a mask renderer,
 * an effects drawer and a decoder whose frame callback does the rendering. extractBitmapInternal
 * seeks to the target time and runs the decoder. The callback discards frames that fall a
 * frame-time or more before the target, draws the first acceptable one, reads it back and flips
 * it, then stops the decoder. Any failure is printed and yields null, and the GL objects are
 * released in every case.
 */
package com.fenriro.sdk.ve.processing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.ParcelUuid;
import android.util.Size;

import com.fenriro.sdk.core.Rotation;
import com.fenriro.sdk.core.domain.VideoSourceType;
import com.fenriro.sdk.core.ext.CoreTimeUtils;
import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.gl.EglCore;
import com.fenriro.sdk.core.gl.EglSurfaceBase;
import com.fenriro.sdk.core.gl.GlViewport;
import com.fenriro.sdk.core.gl.OffscreenSurface;
import com.fenriro.sdk.core.media.DurationExtractor;
import com.fenriro.sdk.core.media.ReleasableObject;
import com.fenriro.sdk.core.params.ConsistencyMode;
import com.fenriro.sdk.ve.data.VideoDrawParams;
import com.fenriro.sdk.ve.domain.TimeBundle;
import com.fenriro.sdk.ve.domain.VideoRecordRange;
import com.fenriro.sdk.ve.effects.Effects;
import com.fenriro.sdk.ve.ext.DurationHelper;
import com.fenriro.sdk.ve.media.DecodeParams;
import com.fenriro.sdk.ve.media.DecoderOutputBuffer;
import com.fenriro.sdk.ve.media.MediaDecoder;
import com.fenriro.sdk.ve.media.MediaGLUtils;
import com.fenriro.sdk.ve.media.VideoDecoder;
import com.fenriro.sdk.ve.media.VideoDecoderFactory;
import com.fenriro.sdk.ve.render.GLEffectsDrawer;
import com.fenriro.sdk.ve.render.IMaskRenderer;
import com.fenriro.sdk.ve.render.IMaskRendererFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kotlin.ranges.LongRange;

public class CoverFrameExtractor implements ReleasableObject {

    private final Size mFrameSize;
    private final IMaskRenderer mMaskRenderer;
    private final GLEffectsDrawer mDrawer;
    private final VideoDecoder mPlayer;
    /**
     * Three texture names that onVideoFormatLoaded fills through makeYUVTextures; they start at
     * zero.
     */
    private final int[] mTextures = new int[3];

    /**
     * Target timestamp in nanoseconds; it is set before seeking and read by the frame callback.
     */
    private long mFrameTimeNs;

    /**
     * Written by the frame callback; it stays null if no frame was drawn.
     */
    private Bitmap mBitmap;

    /**
     * Expects the offscreen surface's GL context to be current on this thread, as extractBitmap
     * arranges before calling it.
     */
    private CoverFrameExtractor(
            Context context,
            IMaskRendererFactory iMaskRendererFactory,
            VideoDecoderFactory videoDecoderFactory,
            Uri videoUri,
            Effects effects,
            EglSurfaceBase surface,
            final Size frameSize,
            final VideoDrawParams videoDrawParams
    ) throws Exception {
        mFrameSize = frameSize;
        BnBGLUtils.checkGlError("Prepare GL in Export Thread");
        // Shared with the drawer and given a single range built from the clip's full length at the
        // end of the constructor.
        DurationHelper durationHelper = new DurationHelper();
        mMaskRenderer = iMaskRendererFactory.createMaskRenderer(
                frameSize.getWidth(),
                frameSize.getHeight(),
                ConsistencyMode.SYNCHRONOUS
        );
        mDrawer = GLEffectsDrawer.getEffectsDrawer(
                mMaskRenderer,
                durationHelper,
                effects.getVisualStack(),
                frameSize.getWidth(),
                frameSize.getHeight(),
                true
        );

        DecoderOutputBuffer.FrameListener videoCallback = new DecoderOutputBuffer.FrameListener() {
            @Override
            public void onVideoBufferDecoded(DecodeParams info, int buffIndex, ByteBuffer frame, long presentationTimeUs, int flags) {
                final long presentationNs = CoreTimeUtils.micro2nano(presentationTimeUs);
                // Frames at or after the target are always drawn; earlier ones are drawn only when
                // less than ONE_FRAME_TIME early. For a 1000 ms target, a frame at 950 ms is
                // released and a frame at 980 ms is drawn.
                if (presentationNs < mFrameTimeNs && Math.abs(presentationNs - mFrameTimeNs) >= ONE_FRAME_TIME) {
                    mPlayer.releaseBuffer(buffIndex);
                } else {

                    // Effect timing follows the drawn frame's own presentation time, not the
                    // requested target.
                    final float durationSec = (float) CoreTimeUtils.nano2sec(presentationNs);
                    final int durationMilli = (int) CoreTimeUtils.nano2milli(presentationNs);

                    final GlViewport viewport = new GlViewport(0, 0, mFrameSize.getWidth(), mFrameSize.getHeight());
                    // Draws into the default framebuffer, which is the current offscreen surface.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    MediaGLUtils.updateTexturesData(info, mTextures, frame);
                    mDrawer.drawOnBuffers(durationSec, info, mTextures, frame,
                            new TimeBundle(0, durationMilli), viewport, 0, false
                    );
                    surface.swapBuffers();
                    // RGBA readback needs width * height * 4 bytes; 720x1280 takes 3,686,400.
                    ByteBuffer b = ByteBuffer.wrap(new byte[frameSize.getWidth() * frameSize.getHeight() * 4]);
                    GLES20.glReadPixels(0,
                            0,
                            frameSize.getWidth(),
                            frameSize.getHeight(),
                            GLES20.GL_RGBA,
                            GLES20.GL_UNSIGNED_BYTE,
                            b);

                    Bitmap bitmap = Bitmap.createBitmap(
                            frameSize.getWidth(),
                            frameSize.getHeight(),
                            Bitmap.Config.ARGB_8888
                    );
                    // Copies the raw RGBA bytes into the bitmap unchanged.
                    bitmap.copyPixelsFromBuffer(b);
                    final Matrix matrix = new Matrix();
                    // GL rows start at the bottom, so the image is flipped about its vertical
                    // centre to put the top row first.
                    matrix.postScale(1, -1, frameSize.getWidth() / 2, frameSize.getHeight() / 2); // mirror vertical bitmap

                    mBitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            frameSize.getWidth(),
                            frameSize.getHeight(),
                            matrix,
                            true
                    );
                    bitmap.recycle();
                    // Only one frame is needed, so decoding stops after it. The buffer is released
                    // in both branches so the decoder can reuse it.
                    mPlayer.requestStop();
                    mPlayer.releaseBuffer(buffIndex);
                }
            }
        };

        VideoDecoder.FormatListener videoFormatListener = new VideoDecoder.FormatListener() {

            @Override
            public void onMetaReceived(LongRange videoRange, int totalFrameCount) {
            }

            @Override
            public FormatDrawParams requestDrawParams() {
                return new FormatDrawParams(videoDrawParams, mFrameSize);
            }

            @Override
            public void onVideoFormatLoaded(DecodeParams decodeParams) {
                // Old textures are deleted before new YUV textures and storage are made to match
                // the format; GL ignores the zero names present before the first format.
                GLES30.glDeleteTextures(mTextures.length, mTextures, 0);
                BnBGLUtils.makeYUVTextures(mTextures);
                MediaGLUtils.createTextureStorage(decodeParams, mTextures);
            }

            @Override
            public void onSeekPerformed(long presentationUs) {
                // called after seek() completed
            }
        };

        mPlayer = videoDecoderFactory.getVideoDecoder(context, videoUri, new DecoderOutputBuffer(videoCallback), videoFormatListener);
        long videoLength = new DurationExtractor().extractDurationMilliSec(context, videoUri, null);
        durationHelper.setVideoRanges(Collections.singletonList(new VideoRecordRange(
                new ParcelUuid(UUID.randomUUID()), videoLength, 1f, videoUri, "video/mp4", 0, videoLength,
                Rotation.ROTATION_0, videoDrawParams, VideoSourceType.GALLERY, null, false)
        ));
    }

    /**
     * 1/30 s in integer nanoseconds, 33,333,333.
     */
    private static final long ONE_FRAME_TIME = TimeUnit.SECONDS.toNanos(1) / 30;

    private Bitmap extractBitmapInternal(long framePosition) throws Exception {
        mFrameTimeNs = framePosition;
        // The decoder seeks in microseconds. Any play result other than FINISHED becomes an
        // IOException, which extractBitmap catches and turns into null.
        mPlayer.seekTo(CoreTimeUtils.nano2micro(framePosition));
        if (mPlayer.play() != MediaDecoder.PlayResult.FINISHED) {
            throw new IOException();
        }
        mPlayer.clear();
        return mBitmap;
    }

    @Override
    public void release() {
        mMaskRenderer.release();
        mDrawer.release();
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
    }

    public static Bitmap extractBitmap(Context context,
                                       IMaskRendererFactory iMaskRendererFactory,
                                       VideoDecoderFactory videoDecoderFactory,
                                       Uri videoLocalPath,
                                       Effects effects,
                                       long framePositionMs,
                                       final Size size,
                                       final VideoDrawParams videoDrawParams) {
        // A fresh EGL context with no shared context, and a pbuffer surface of the requested size.
        EglCore eglCore = new EglCore(null, 2);
        OffscreenSurface surface = new OffscreenSurface(eglCore, size.getWidth(), size.getHeight());
        surface.makeCurrent();
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
        // Clears to transparent black, so pixels the drawer leaves untouched stay transparent in
        // the bitmap.
        GLES20.glClearColor(0, 0, 0, 0);
        BnBGLUtils.setupBlend();
        CoverFrameExtractor extractor;
        Bitmap result = null;
        try {
            extractor = new CoverFrameExtractor(
                    context,
                    iMaskRendererFactory,
                    videoDecoderFactory,
                    videoLocalPath,
                    effects,
                    surface,
                    size,
                    videoDrawParams
            );
            try {
                // The millisecond position is converted to the nanoseconds the frame callback
                // compares against.
                result = extractor.extractBitmapInternal(CoreTimeUtils.milli2nano(framePositionMs));
            } finally {
                // Runs whether or not extraction fails; if the constructor throws, there is no
                // extractor to release.
                extractor.release();
            }
        } catch (Exception e) {
            // Any failure, including the IOException from a non-finished play, is printed and
            // leaves result null.
            e.printStackTrace();
        } finally {
            // Detaches the context before releasing the surface and then the EGL core.
            eglCore.makeNothingCurrent();
            surface.release();
            eglCore.release();
        }

        return result;
    }
}
