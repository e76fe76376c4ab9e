/*
 * Feeds decoded video frames to an EditorEffectPlayer and draws the resulting mask into a caller's
 * framebuffer. Frames arrive either as a GL texture, which is drawn at a small push size and
 * converted to YUV planes, or as a YUV byte buffer, which is wrapped as plane slices without
 * copying. Either path stores a FullImageDataParams that the later render call pushes before
 * drawing. Each incoming frame also recomputes the draw size and rotation, and rebuilds the
 * rotated framebuffer and resizes the player only when they change. Effect loads are tracked by
 * URI string so that loading-start and loaded callbacks reach the listener.
 */
package com.fenriro.sdk.ve.render;

import android.media.MediaCodecInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenriro.sdk.core.AspectRatio;
import com.fenriro.sdk.core.EditorEffectPlayer;
import com.fenriro.sdk.core.MediaSizeResolver;
import com.fenriro.sdk.core.VideoResolution;
import com.fenriro.sdk.core.effects.VisualMaskEffectDrawable;
import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.gl.RenderBuffer;
import com.fenriro.sdk.core.gl.draw.GLDrawTextureRGB;
import com.fenriro.sdk.core.params.CameraOrientation;
import com.fenriro.sdk.core.params.ConsistencyMode;
import com.fenriro.sdk.core.params.FullImageDataParams;
import com.fenriro.sdk.ve.media.DecodeParams;
import com.fenriro.sdk.ve.media.MediaMatrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link IMaskRenderer} implementation that renders a mask effect on decoded video frames.
 */
public class MaskOnVideoRenderer implements IMaskRenderer {

    private static final String TAG = "MaskOnVideoRenderer";
    /**
     * Aspect used only for the initial draw size, before any frame reports its own dimensions.
     */
    private static final AspectRatio DEFAULT_ASPECT = new AspectRatio(0.5625);

    @NonNull
    private final MediaSizeResolver mSizeResolver;

    /**
     * Rotation matrix used when the mask is drawn back from the rotated buffer, recomputed
     * whenever rotation or size changes.
     */
    private final float[] mTextureMatrix = new float[16];
    private final GLDrawTextureRGB mTextureDrawer = new GLDrawTextureRGB(false);

    // We use EditorEffectPlayer to render masks for frame
    private EditorEffectPlayer mPlayer;

    private int mRotation = 0;
    private int mDrawResolution; // max draw resolution for mask renderer

    // Draw size of mask frame without taking into account rotation
    @NonNull
    private Size mDrawSize;
    // Draw size with rotation applied (width and height swapped for 90 and 270 degrees)
    @NonNull
    private Size mRotatedDrawSize;
    /**
     * Offscreen target the player draws into when rotation is non-zero; recreated in
     * updateRenderTransformation on each size or rotation change.
     */
    private RenderBuffer mRotatedRenderBuffer;
    private final ConsistencyMode mConsistencyMode;

    // External texture currently passed to EffectPlayer and its size
    private int mEffectPlayerExtTex = 0;
    /**
     * Last texture and size handed to setExternalCameraTexture, compared on each frame so the
     * player is only re-bound on a change.
     */
    private int mEffectPlayerExtTexWidth = 0, mEffectPlayerExtTexHeight = 0;
    private boolean mUseEffectPlayerTex = false;

    // Render a RGBA frame to SDK push data, we can use RenderBuffer for that
    private RenderBuffer mPushRenderBuffer;
    /**
     * Direct buffer holding the converted YUV frame; mPlaneY, mPlaneU and mPlaneV are views into
     * it, so all four are replaced together.
     */
    private ByteBuffer mSDKPushData;
    private ByteBuffer mPlaneY, mPlaneU, mPlaneV;

    /**
     * Frame data built by the set*Picture methods and consumed by render; render does nothing
     * while it is null.
     */
    private FullImageDataParams mFullImageData;
    private Size mSdkPushSize;
    private GLDrawTextureRGB mDrawExt;
    private YUVConverter mYuvConverter;

    /**
     * Counts frames since the external texture or its size last changed, and drives the readiness
     * result of setExtTexturePicture.
     */
    private long mPassedTexFrames = 0;

    /**
     * URI strings whose load finished, added in sendEffectLoaded; used to decide whether a
     * loading-start notification is needed.
     */
    private final Set<String> mLoadedEffects = new HashSet<>();
    private Uri mUri;
    private OnEffectLoadingListener mEffectLoadingListener = null;

    /**
     * Creates a MaskOnVideoRenderer with initial draw size.
     *
     * @param effectPlayer    Use it to render a mask effect
     * @param sizeResolver    {@link MediaSizeResolver} instance
     * @param drawResolution  initial draw resolution.
     * @param consistencyMode {@link ConsistencyMode} value. Render mode.
     */
    public MaskOnVideoRenderer(@NonNull final EditorEffectPlayer effectPlayer,
                               @NonNull final MediaSizeResolver sizeResolver,
                               final int drawResolution,
                               @NonNull final ConsistencyMode consistencyMode) {
        mDrawResolution = drawResolution;
        mSizeResolver = sizeResolver;

        mDrawSize = sizeResolver.resolveSize(drawResolution, DEFAULT_ASPECT);
        mRotatedDrawSize = mDrawSize;
        mRotatedRenderBuffer = RenderBuffer.prepareFrameBuffer(mDrawSize);

        mConsistencyMode = consistencyMode;

        // Failures are only logged, and mPlayer is assigned before any call that can throw, so
        // later methods still see a non-null player after a failed setup.
        try {
            mPlayer = effectPlayer;
            mPlayer.setRenderConsistencyMode(mConsistencyMode);
            mPlayer.surfaceCreated(mDrawSize.getWidth(), mDrawSize.getHeight());
            mPlayer.setEffectSize(mDrawSize.getWidth(), mDrawSize.getHeight());
        } catch (Exception e) {
            Log.e(TAG, "Error while creating EffectPlayer. Size = " + mDrawSize.toString(), e);
        }

        BnBGLUtils.checkGlError("Mask Renderer Create");
    }

    /**
     * Order matters: initializeTexIfNeeded must run first because it creates mDrawExt,
     * mPushRenderBuffer, mYuvConverter and the push buffers used below.
     */
    @Override
    public boolean setExtTexturePicture(int textureId, @NonNull DecodeParams pictureParams) {
        initializeTexIfNeeded(textureId, pictureParams.getDisplayWidth(), pictureParams.getDisplayHeight());
        setUseExtEffectPlayerTex(true);

        updateRenderTransformation(pictureParams.getDisplayWidth(),
                pictureParams.getDisplayHeight(),
                pictureParams.getRotationInternal());

        // Render the external texture into the push render buffer, then convert it to YUV
        // so it can be pushed to EffectPlayer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mPushRenderBuffer.getFrameBufferId());
        // The viewport uses the push size, not the display size, so the frame is scaled down into
        // the small push buffer.
        GLES20.glViewport(0, 0, mSdkPushSize.getWidth(), mSdkPushSize.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mDrawExt.draw(textureId);

        // Convert our render buffer to push data which will be sent back to EffectPlayer
        ((Buffer) mSDKPushData).rewind();
        mYuvConverter.convert(
                mPushRenderBuffer.getTextureId(),
                mSDKPushData,
                BnBGLUtils.getIdentityMatrix(),
                BnBGLUtils.getIdentityMatrix());

        ((Buffer) mSDKPushData).rewind();

        // Rounds the width up to a multiple of 8, e.g. 322 becomes 328, matching the row stride
        // used when the push buffer was allocated.
        int align = (mSdkPushSize.getWidth() + 7) & ~7;

        CameraOrientation cameraOrientation = getOrientation(pictureParams);
        // Y, U and V all get the aligned width as row stride and pixel stride 1, which matches the
        // separate-plane layout set up in initializeTexIfNeeded.
        mFullImageData = new FullImageDataParams(mSdkPushSize.getWidth(),
                mSdkPushSize.getHeight(),
                mPlaneY, mPlaneU, mPlaneV,
                align, align, align,
                1, 1, 1,
                cameraOrientation,
                /*frontCamera=*/false,
                /*rawColorBufferType=*/0,
                35 // pixel format of the pushed frame
        );

        // After a texture or size change the counter restarts at 0, so the first frame yields 1
        // and returns false, and the second yields 2 and returns true.
        ++mPassedTexFrames;

        // Report ready only after the first frame for the current texture
        return mPassedTexFrames > 1;
    }

    @Override
    public void setYUVPicture(@NonNull ByteBuffer yuvImage, @NonNull DecodeParams pictureParams) {
        // Switches the player back to pushed buffers so it stops sampling the external texture.
        setUseExtEffectPlayerTex(false);

        updateRenderTransformation(pictureParams.getDisplayWidth(),
                pictureParams.getDisplayHeight(),
                pictureParams.getRotationInternal());

        // Offset of the chroma data is the full luma size of the container, which can exceed the
        // display size, e.g. 1920x1088 gives 2088960.
        int uvPos = pictureParams.getContainerWidth() * pictureParams.getContainerHeight();
        CameraOrientation cameraOrientation = getOrientation(pictureParams);
        // Planar case: U is a quarter-size plane at uvPos and V follows it, e.g. at 2088960 +
        // 522240 = 2611200 for a 1920x1088 container.
        if (pictureParams.getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            ((Buffer) yuvImage).position(uvPos);
            ByteBuffer bufU = yuvImage.slice();

            ((Buffer) yuvImage).position(uvPos + uvPos / 4);
            ByteBuffer bufV = yuvImage.slice();
            ((Buffer) yuvImage).rewind();

            mFullImageData = new FullImageDataParams(pictureParams.getDisplayWidth(),
                    pictureParams.getDisplayHeight(),
                    yuvImage,
                    bufU, bufV,
                    pictureParams.getContainerWidth(), pictureParams.getContainerWidth() / 2, pictureParams.getContainerWidth() / 2,
                    1, 1, 1,
                    cameraOrientation,
                    /*frontCamera=*/false,
                    /*rawColorBufferType=*/0,
                    35
            );
        } else {
            ((Buffer) yuvImage).position(uvPos);
            // Slices share content with yuvImage, so the caller's buffer must stay unchanged until
            // render has pushed this frame.
            ByteBuffer bufU = yuvImage.slice();

            ++uvPos;  // Add +1 as we have NV12 format (U is the first element of the second plane and V is the second element of the second plane)
            ((Buffer) yuvImage).position(uvPos);
            ByteBuffer bufV = yuvImage.slice();
            ((Buffer) yuvImage).rewind();

            mFullImageData = new FullImageDataParams(pictureParams.getDisplayWidth(),
                    pictureParams.getDisplayHeight(),
                    yuvImage,
                    bufU, bufV,
                    pictureParams.getContainerWidth(), pictureParams.getContainerWidth(), pictureParams.getContainerWidth(),
                    1, 2, 2,  // For NV12 format, U and V pixel strides are 2 (U-byte V-byte interleaved in one plane)
                    cameraOrientation,
                    /*frontCamera=*/false,
                    /*rawColorBufferType=*/0,
                    35
            );
        }
    }

    /**
     * Ignores null URIs and the URI already applied, so repeated calls with the same effect do not
     * reload it.
     */
    @Override
    public void applyEffect(@NonNull VisualMaskEffectDrawable maskEffectDrawable) {
        final Uri maskEffectUri = maskEffectDrawable.getEffectUri();

        if (maskEffectUri != null && !maskEffectUri.equals(mUri)) {
            String uriString = maskEffectUri.toString();

            if (mPlayer != null) {
                // In SYNCHRONOUS mode the effect is loaded in place, otherwise asynchronously
                if (mConsistencyMode == ConsistencyMode.SYNCHRONOUS) {
                    // In this branch loading completes within loadEffect, so the loaded callback
                    // is sent right after it; an already-loaded effect is reloaded silently.
                    if (!mLoadedEffects.contains(uriString)) {
                        sendEffectLoadingStart(uriString);
                        mPlayer.loadEffect(uriString);
                        sendEffectLoaded(uriString);
                    } else {
                        mPlayer.loadEffect(uriString);
                    }
                } else {
                    // Notify loading start only for effects that were not loaded yet
                    if (!mLoadedEffects.contains(uriString)) {
                        sendEffectLoadingStart(uriString);
                    }
                    // The loaded notification and the addition to mLoadedEffects happen in the
                    // player's callback, not here.
                    mPlayer.loadEffectAsync(uriString, this::sendEffectLoaded);
                }

                mPlayer.invokeAction("hideInteractive()");
                mPlayer.invokeAction("stopMusic()");

                mPlayer.playbackPlay();
                // mUri is only updated when a player exists, so without a player every call
                // retries the load.
                mUri = maskEffectUri;
            }
        }
    }

    @Override
    public void unloadEffect() {
        if (mPlayer != null) {
            mPlayer.unloadEffect();
            // Resetting to Uri.EMPTY lets a later applyEffect with the previous URI load it again.
            mUri = Uri.EMPTY;
        }
    }

    @NonNull
    @Override
    public Size getDrawSize() {
        return mDrawSize;
    }

    /**
     * The new value takes effect on the next frame, when updateRenderTransformation recomputes the
     * draw size.
     */
    @Override
    public void setDrawResolution(int drawResolution) {
        mDrawResolution = drawResolution;
    }

    @Override
    public void setEffectLoadingListener(@Nullable OnEffectLoadingListener listener) {
        mEffectLoadingListener = listener;
    }

    /**
     * With rotation 0 the player draws straight into the caller's framebuffer; otherwise it draws
     * into mRotatedRenderBuffer and the result is rotated back into the caller's framebuffer at
     * the unrotated size.
     */
    @Override
    public void render(int textureId, int renderFramebufferId, FloatBuffer vertexCoordsBuffer,
                       float timeFrameMs, float timeAccumMs) {
        if (mPlayer != null && mFullImageData != null) {
            // The same frame data is pushed on every render call until a set*Picture method
            // replaces it.
            mPlayer.pushFrame(mFullImageData);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mRotation == 0 ? renderFramebufferId : mRotatedRenderBuffer.getFrameBufferId());
            GLES20.glViewport(0, 0, mRotatedDrawSize.getWidth(), mRotatedDrawSize.getHeight());
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // draw is called repeatedly until it returns a value other than -1.
            while (mPlayer.draw() == -1L)
                ;
            // After rendering a mask it's important to clear blending and set up it again
            GLES20.glDisable(GLES20.GL_BLEND);
            BnBGLUtils.setupBlend();
            if (mRotation != 0) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderFramebufferId);
                GLES20.glViewport(0, 0, mDrawSize.getWidth(), mDrawSize.getHeight());
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // mTextureMatrix was built from 360 minus the rotation, e.g. 270 for a 90 degree
                // frame, which turns the rotated mask back upright.
                mTextureDrawer.draw(true, mRotatedRenderBuffer.getTextureId(), BnBGLUtils.getIdentityMatrix(), mTextureMatrix);
            }
        }
    }

    @Override
    public void release() {
        // mUri stays null until the first applyEffect or unloadEffect, so playback is stopped only
        // once either has run.
        if (mUri != null && (mPlayer != null)) {
            mPlayer.playbackStop();
        }

        if (mPlayer != null) {
            mPlayer.surfaceDestroyed();
            mPlayer.destroy();
            mPlayer = null;
        }

        if (mDrawExt != null) {
            mDrawExt.release();
        }

        if (mPushRenderBuffer != null) {
            mPushRenderBuffer.release();
        }

        if (mYuvConverter != null) {
            mYuvConverter.release();
            mYuvConverter = null;
        }

        if (mRotatedRenderBuffer != null) {
            mRotatedRenderBuffer.release();
        }

        // Clearing the set makes the next loads of any effect send loading-start notifications
        // again.
        mLoadedEffects.clear();
        mEffectLoadingListener = null;
    }

    /**
     * Builds the texture-to-YUV path lazily and rebuilds it only when the push size derived from
     * the display aspect changes.
     */
    private void initializeTexIfNeeded(final int textureId, final int displayWidth, final int displayHeight) {
        if (mDrawExt == null) {
            mDrawExt = new GLDrawTextureRGB(true);
        }

        // Push size comes from a fixed VGA240 resolution and the frame's aspect, independent of
        // the mask draw size.
        final Size sdkPushSize = mSizeResolver.resolveSize(VideoResolution.Exact.VGA240,
                new AspectRatio((double) displayWidth / displayHeight));

        if (mPushRenderBuffer == null || !sdkPushSize.equals(mSdkPushSize)) {
            mSdkPushSize = sdkPushSize;

            if (mPushRenderBuffer != null) {
                mPushRenderBuffer.release();
            }
            mPushRenderBuffer = RenderBuffer.prepareFrameBuffer(mSdkPushSize.getWidth(), mSdkPushSize.getHeight(), false);

            if (mYuvConverter != null) {
                mYuvConverter.release();
            }
            mYuvConverter = new YUVConverter(mSdkPushSize.getWidth(), mSdkPushSize.getHeight());

            final int width = mSdkPushSize.getWidth();
            final int height = mSdkPushSize.getHeight();
            int align = (width + 7) & ~7;
            // Room for a Y plane of aligned width times height plus half that again for chroma,
            // e.g. 320x240 gives 320*240*3/2 = 115200 bytes.
            mSDKPushData = ByteBuffer.allocateDirect(align * 3 * height / 2);

            int yLen = width * height;
            // U starts after the aligned luma area, not after width*height, so padding columns are
            // skipped.
            int uPos = align * height;
            int uvLen = yLen / 4;

            mPlaneY = getBufferSlice(mSDKPushData, 0, yLen);
            mPlaneU = getBufferSlice(mSDKPushData, uPos, uvLen);
            // For width 320 this places V 160 bytes after the start of U.
            mPlaneV = getBufferSlice(mSDKPushData, uPos + (width / 8 * 4), uvLen); // Align 4
        }

        // Re-binding resets mPassedTexFrames, so setExtTexturePicture reports not ready for the
        // first frame of a new texture or size.
        boolean sizeChanged = displayWidth != mEffectPlayerExtTexWidth || displayHeight != mEffectPlayerExtTexHeight;
        if (mPlayer != null && (textureId != mEffectPlayerExtTex || sizeChanged)) {
            mEffectPlayerExtTex = textureId;
            mPassedTexFrames = 0;
            mEffectPlayerExtTexWidth = displayWidth;
            mEffectPlayerExtTexHeight = displayHeight;
            mPlayer.setExternalCameraTexture(mEffectPlayerExtTex, mEffectPlayerExtTexWidth, mEffectPlayerExtTexHeight);
        }
    }

    /**
     * Calls the player only when the mode flips; if the player is null the flag is left unchanged,
     * so the switch is attempted again later.
     */
    private void setUseExtEffectPlayerTex(final boolean useExt) {
        if (mUseEffectPlayerTex != useExt && mPlayer != null) {
            mPlayer.setUseExtCamTex(useExt);
            mUseEffectPlayerTex = useExt;
        }
    }

    /**
     * Returns a view from start with limit length; the source is rewound so its position stays at
     * 0 for later slicing.
     */
    private ByteBuffer getBufferSlice(final ByteBuffer buffer, final int start, final int length) {
        ((Buffer) buffer).position(start);
        final ByteBuffer sliceBuf = buffer.slice();
        ((Buffer) buffer).rewind();
        ((Buffer) sliceBuf).limit(length);
        return sliceBuf;
    }

    /**
     * Any value other than 90, 180 or 270, including 360 or negatives, maps to DEG_0.
     */
    private CameraOrientation getOrientation(@NonNull final DecodeParams pictureParams) {
        switch (pictureParams.getRotationInternal()) {
            case 90:
                return CameraOrientation.DEG_90;
            case 180:
                return CameraOrientation.DEG_180;
            case 270:
                return CameraOrientation.DEG_270;
            default:
                return CameraOrientation.DEG_0;
        }
    }

    /**
     * Recomputes the draw size from the frame and the current draw resolution, and swaps width and
     * height for 90 and 270 degrees.
     */
    private void updateRenderTransformation(int originalImageWidth, int originalImageHeight, int rotation) {
        if (mPlayer == null) {
            return;
        }

        // The resolution is capped by the frame's shorter side, e.g. draw resolution 720 on a
        // 1920x1080 frame gives min(720, 1080) = 720, and on a 640x360 frame gives 360.
        int maxHeightScale = Math.min(mDrawResolution, Math.min(originalImageWidth, originalImageHeight));
        Size drawSize = mSizeResolver.resolveSize(maxHeightScale, new AspectRatio((double) originalImageWidth / (double) originalImageHeight));
        Size rotatedDrawSize;

        // If frame is rotated 90 or 270 degrees we need to swap target width and height
        if (rotation != 90 && rotation != 270) {
            rotatedDrawSize = drawSize;
        } else {
            rotatedDrawSize = new Size(drawSize.getHeight(), drawSize.getWidth());
        }

        // Rebuilding the framebuffer and resizing the player happen only on a real change, so
        // steady playback avoids reallocating GL resources every frame.
        if (rotation != mRotation || !rotatedDrawSize.equals(mRotatedDrawSize) || !drawSize.equals(mDrawSize)) {
            mDrawSize = drawSize;
            mRotatedDrawSize = rotatedDrawSize;

            mRotation = rotation;

            mRotatedRenderBuffer.release();

            mRotatedRenderBuffer = RenderBuffer.prepareFrameBuffer(mRotatedDrawSize);

            MediaMatrix.calculateCenterRotateTextureMatrix(mTextureMatrix, 360 - mRotation);

            // The player is sized to the rotated dimensions because render draws into a target of
            // that size.
            mPlayer.surfaceChanged(mRotatedDrawSize.getWidth(), mRotatedDrawSize.getHeight());
            mPlayer.setEffectSize(mRotatedDrawSize.getWidth(), mRotatedDrawSize.getHeight());
        }
    }

    private void sendEffectLoadingStart(@NonNull String path) {
        if (mEffectLoadingListener != null) {
            mEffectLoadingListener.onEffectLoadingStart(path);
        }
    }

    /**
     * Runs after synchronous loads and as the async load callback, so it is the single place where
     * effects are marked as loaded.
     */
    private void sendEffectLoaded(@NonNull String path) {
        mLoadedEffects.add(path);

        if (mEffectLoadingListener != null) {
            mEffectLoadingListener.onEffectLoaded(path);
        }
    }
}
