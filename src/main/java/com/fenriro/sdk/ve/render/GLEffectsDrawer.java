/*
 * Renders one video frame through a chain of timed visual effects in offscreen framebuffers, then
 * draws the result onto a framebuffer the caller chooses. Each of the three draw entry points
 * first puts the source frame (an RGB texture, an external texture, or YUV data) into buffer 0.
 * When a type-4 effect is active, the frame goes through the mask renderer on the way. Each entry
 * point then calls drawInternal, which picks the effects active for the TimeBundle and chains them
 * through buffers 1..n. drawInternal then blends the overlay types and copies the last buffer to
 * renderTo. Effect renderers are cached by cache key and reused across setEffects calls; the mask
 * renderer sits in the same cache under a fixed key and is never released by this class.
 */
package com.fenriro.sdk.ve.render;

import android.opengl.GLES20;
import android.util.Log;
import android.util.Size;

import com.fenriro.sdk.core.Intensive;
import com.fenriro.sdk.core.effects.EffectRenderer;
import com.fenriro.sdk.core.effects.VisualEffectDrawable;
import com.fenriro.sdk.core.effects.VisualMaskEffectDrawable;
import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.gl.GlViewport;
import com.fenriro.sdk.core.gl.RenderBuffer;
import com.fenriro.sdk.core.gl.draw.GLDrawTextureRGB;
import com.fenriro.sdk.core.gl.draw.GLDrawTextureYUV;
import com.fenriro.sdk.core.media.ReleasableObject;
import com.fenriro.sdk.ve.domain.TimeBundle;
import com.fenriro.sdk.ve.effects.BaseTimedEffect;
import com.fenriro.sdk.ve.effects.VisualTimedEffect;
import com.fenriro.sdk.ve.gl.GLTimedEffect;
import com.fenriro.sdk.ve.gl.GlDrawVideoFrame;
import com.fenriro.sdk.ve.media.DecodeParams;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GLEffectsDrawer implements ReleasableObject {

    private static final String TAG = "GLEffectsDrawer";
    private static final String MASK_SHADER_KEY = "MASK_SHADER_KEY";

    /**
     * Maps each drawable cache key to its renderer; the MASK_SHADER_KEY entry holds the mask
     * renderer passed to the constructor, which may be null.
     */
    private final Map<String, EffectRenderer> mShaderCache = new HashMap<>();
    /**
     * Index 0 holds the source frame and index n holds the output of the n-th chained effect; all
     * are mWidth x mHeight and are added on demand by getBufferByPos, never removed before
     * release.
     */
    private final List<RenderBuffer> mBuffers = new ArrayList<>();
    private final List<GLTimedEffect> mDrawEffects;
    private final GLDrawTextureRGB mDefaultDrawer;
    /**
     * Both lists are rebuilt at the start of every drawInternal call.
     */
    private final List<GLTimedEffect> mCurrentTimeEffects = new ArrayList<>();
    private final List<GLTimedEffect> mCurrentDrawEffects = new ArrayList<>();
    /**
     * Turns a (window, in-window position) pair into one timeline position so effect elapsed time
     * can be measured across windows.
     */
    private final TotalPositionProvider mPositionHelper;
    private final GlDrawVideoFrame mExternalVideoFrameDrawer;
    private final GlDrawVideoFrame mDefaultVideoFrameDrawer;
    private final GLDrawTextureYUV mYUVDrawer;
    private final IMaskRenderer mSDKRenderer;
    private final int mWidth;
    private final int mHeight;
    /**
     * Framebuffers keyed by Size, used for mask renderer output and YUV conversion; one is created
     * per distinct size and kept until release.
     */
    private final Map<Size, RenderBuffer> mSDKBuffers;
    private ErrorListener mErrorListener;
    /**
     * When false, drawInternal skips overlay effects of types 2, 7 and 10.
     */
    private boolean mDrawObjects;

    /**
     * setEffects runs last because it needs mWidth, mHeight and the cache entry for the mask
     * renderer to already be set.
     */
    private GLEffectsDrawer(TotalPositionProvider control,
                            List<VisualTimedEffect> drawEffects,
                            int width,
                            int height,
                            IMaskRenderer sdkRenderer,
                            boolean drawObjects) {
        mPositionHelper = control;
        mDrawEffects = new ArrayList<>();
        mWidth = width;
        mHeight = height;
        mBuffers.add(RenderBuffer.prepareFrameBuffer(width, height));
        mSDKBuffers = new HashMap<>();
        mDefaultDrawer = new GLDrawTextureRGB(false);
        mExternalVideoFrameDrawer = new GlDrawVideoFrame(true, width, height);
        mDefaultVideoFrameDrawer = new GlDrawVideoFrame(false, width, height);
        mYUVDrawer = new GLDrawTextureYUV();
        mSDKRenderer = sdkRenderer;
        // Keeping the mask renderer under this key makes clearCache and release skip it.
        mShaderCache.put(MASK_SHADER_KEY, sdkRenderer);

        mDrawObjects = drawObjects;
        // A null list leaves the drawer with no effects until setEffects is called.
        if (drawEffects != null) {
            setEffects(drawEffects);
        }
    }

    public static GLEffectsDrawer getEffectsDrawer(IMaskRenderer sdkRenderer,
                                                   TotalPositionProvider control,
                                                   List<VisualTimedEffect> drawEffects,
                                                   int width,
                                                   int height,
                                                   boolean drawObjects) {
        return new GLEffectsDrawer(control, drawEffects, width, height, sdkRenderer, drawObjects);
    }

    /**
     * Passes no mask renderer and disables overlay objects; the position provider accepts only
     * window 0 and returns the position unchanged, e.g. (0, 1500) gives 1500.
     */
    public static GLEffectsDrawer getEffectsDrawerForSlideShow(List<VisualTimedEffect> drawEffects,
                                                               int width,
                                                               int height) {
        return new GLEffectsDrawer((window, position) -> {
            if (window != 0) {
                throw new InvalidParameterException("window should be equal 0");
            }
            return position;
        }, drawEffects, width, height, null, false);
    }

    public void setErrorListener(ErrorListener listener) {
        mErrorListener = listener;
    }

    public void setEnableDrawObjects(boolean drawObjects) {
        mDrawObjects = drawObjects;
    }

    /**
     * Affects only the first type-0 effect in list order; its renderer must implement Intensive or
     * the cast throws ClassCastException.
     */
    public void setLutIntensity(float intensity) {
        for (GLTimedEffect effect : mDrawEffects) {
            if (effect.getType() == 0) {
                ((Intensive) effect.getRenderer()).setIntensity(intensity);
                break;
            }
        }
    }

    /**
     * Releases cached renderers the new list no longer uses, then wraps each effect with its
     * cached or newly created renderer. Effects sharing a cache key share one renderer. Effects
     * whose renderer cannot be created are left out of mDrawEffects.
     */
    public void setEffects(List<VisualTimedEffect> effects) {
        mDrawEffects.clear();
        clearCache(effects);
        for (VisualTimedEffect effect : effects) {
            VisualEffectDrawable effectDrawer = effect.getDrawable();
            String cacheKey = effectDrawer.getCacheKey();
            EffectRenderer shader = mShaderCache.get(cacheKey);
            if (shader == null) {
                try {
                    shader = effectDrawer.createEffectRenderer(new Size(mWidth, mHeight));
                    mShaderCache.put(cacheKey, shader);
                } catch (IllegalArgumentException e) {
                    // The listener gets the failing effect's UUID; either way shader stays null
                    // and the effect is skipped.
                    if (mErrorListener != null) {
                        mErrorListener.onError(effect.provideUuid());
                    } else {
                        Log.e(TAG, "Error while create effect renderer", e);
                        shader = null;
                    }
                } catch (IllegalStateException e) {
                    // Only logged; the effect is skipped without notifying the listener.
                    Log.e(TAG, "Cannot create effect renderer", e);
                }
            }

            if (shader != null) {
                mDrawEffects.add(new GLTimedEffect(effectDrawer, shader, effect, effectDrawer.getRenderParamsProvider()));
            }
        }
    }

    /**
     * Unloads only the mask effect; GL objects stay allocated until release.
     */
    public void onSurfaceDestroyed() {
        if (mSDKRenderer != null) {
            mSDKRenderer.unloadEffect();
        }
    }

    public void drawTexture(float globalTimeSec,
                            int textureId,
                            TimeBundle timeBundle,
                            GlViewport viewport,
                            float[] pMatrix,
                            float[] mvMatrix,
                            int renderTo,
                            boolean flipRender) {

        // Draws the texture into buffer 0 at full size with the given matrices, so drawInternal
        // always starts from buffer 0.
        RenderBuffer zeroBuffer = mBuffers.get(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, zeroBuffer.getFrameBufferId());
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mDefaultDrawer.draw(true, textureId, pMatrix, mvMatrix);
        drawInternal(globalTimeSec, timeBundle, viewport, zeroBuffer, renderTo, flipRender);
    }

    public void drawExternalTexture(float globalTimeSec,
                                    int textureId,
                                    TimeBundle timeBundle,
                                    GlViewport viewport,
                                    DecodeParams decodeParams,
                                    int renderTo,
                                    boolean flipRender) {
        GLTimedEffect currentMask = null;
        // Scans from the end, so when several type-4 effects are active the last one in the list
        // is used.
        for (int count = mDrawEffects.size() - 1; count >= 0; count--) {
            GLTimedEffect currentEffect = mDrawEffects.get(count);
            if (currentEffect.isIncludesIn(timeBundle) && currentEffect.getType() == 4) {
                currentMask = currentEffect;
                break;
            }
        }

        RenderBuffer outputBuffer = mBuffers.get(0);
        if (currentMask != null) {
            mSDKRenderer.applyEffect((VisualMaskEffectDrawable) currentMask.getDrawable());
            // The mask renderer output lands in a buffer sized by the renderer, then is redrawn
            // into buffer 0 at output size.
            RenderBuffer buffer = renderMask(globalTimeSec, textureId, currentMask, decodeParams, timeBundle);
            mDefaultVideoFrameDrawer.draw(buffer.getTextureId(), outputBuffer.getFrameBufferId(), false, decodeParams);
        } else {
            mExternalVideoFrameDrawer.draw(textureId, outputBuffer.getFrameBufferId(), true, decodeParams);
        }

        drawInternal(globalTimeSec, timeBundle, viewport, outputBuffer, renderTo, flipRender);
    }

    /**
     * With an active mask, only the ByteBuffer is used and is handed to the mask renderer; without
     * one, only the textures are used, drawn as YUV into a display-size buffer and then copied
     * into buffer 0.
     */
    public void drawOnBuffers(float globalTimeSec,
                              DecodeParams decodeParams,
                              int[] textures,
                              ByteBuffer buffer,
                              TimeBundle timeBundle,
                              GlViewport viewport,
                              int renderTo,
                              boolean flipRender) {
        GLTimedEffect currentMask = null;
        for (int count = mDrawEffects.size() - 1; count >= 0; count--) {
            GLTimedEffect currentEffect = mDrawEffects.get(count);
            if (currentEffect.isIncludesIn(timeBundle) && currentEffect.getType() == 4) {
                currentMask = currentEffect;
                break;
            }
        }

        RenderBuffer outputBuffer = mBuffers.get(0);

        if (currentMask != null) {
            mSDKRenderer.applyEffect((VisualMaskEffectDrawable) currentMask.getDrawable());
            mSDKRenderer.setYUVPicture(buffer, decodeParams);

            RenderBuffer current = getSdkBufferForCurrentFrame();
            // Elapsed time in seconds, e.g. an effect starting at 2000 and a frame at 3500 gives
            // 1.5.
            float shiftFromStart = getTimeFromStart(currentMask, timeBundle) / 1000f;

            // Input texture 0 is passed because the mask renderer already has its picture from
            // setYUVPicture.
            currentMask.render(0, current.getFrameBufferId(), shiftFromStart, globalTimeSec);
            mDefaultVideoFrameDrawer.draw(current.getTextureId(), outputBuffer.getFrameBufferId(), false, decodeParams);
        } else {
            RenderBuffer current = getRenderBufferFor(decodeParams.getDisplaySize());
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, current.getFrameBufferId());
            GLES20.glViewport(0, 0, decodeParams.getDisplayWidth(), decodeParams.getDisplayHeight());
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            mYUVDrawer.draw(decodeParams.getColorFormat(), false, textures, BnBGLUtils.getIdentityMatrix(), BnBGLUtils.getIdentityMatrix());
            mDefaultVideoFrameDrawer.draw(current.getTextureId(), outputBuffer.getFrameBufferId(), true, decodeParams);
        }

        drawInternal(globalTimeSec, timeBundle, viewport, outputBuffer, renderTo, flipRender);
    }

    public void setEffectLoadingListener(OnEffectLoadingListener listener) {
        if (mSDKRenderer != null) {
            mSDKRenderer.setEffectLoadingListener(listener);
        }
    }

    /**
     * Feeds the external texture to the mask renderer and renders into the buffer for its draw
     * size. If setExtTexturePicture returns false, it renders anyway and then calls itself again,
     * repeating until the picture is accepted; every attempt reuses the same buffer.
     */
    private RenderBuffer renderMask(final float globalTimeSec,
                                    final int inTextureId,
                                    final GLTimedEffect currentMask,
                                    DecodeParams decodeParams,
                                    TimeBundle timeBundle) {
        boolean skipRender = !mSDKRenderer.setExtTexturePicture(inTextureId, decodeParams);

        RenderBuffer current = getSdkBufferForCurrentFrame();
        float shiftFromStart = getTimeFromStart(currentMask, timeBundle) / 1000f;

        currentMask.render(0, current.getFrameBufferId(), shiftFromStart, globalTimeSec);
        BnBGLUtils.checkGlErrorNoException("DRAW");

        if (skipRender) {
            return renderMask(globalTimeSec, inTextureId, currentMask, decodeParams, timeBundle);
        } else {
            return current;
        }
    }

    /**
     * Reads from input and finishes by drawing onto renderTo; the input buffer is never written
     * because chained effects start at index 1.
     */
    private void drawInternal(float globalTimeSec, TimeBundle timeBundle, GlViewport viewport, RenderBuffer input, int renderTo, boolean flipRender) {
        mCurrentTimeEffects.clear();
        mCurrentDrawEffects.clear();
        // collect the effects active at the current time
        for (int count = 0; count < mDrawEffects.size(); count++) {
            GLTimedEffect currentEffect = mDrawEffects.get(count);
            if (currentEffect.isIncludesIn(timeBundle)) {
                mCurrentTimeEffects.add(currentEffect);
            }
        }

        RenderBuffer itBuffer = input;
        int currentBufferId = 0;

        // With no active effects, itBuffer stays the input and the frame is copied unchanged.
        if (mCurrentTimeEffects.size() > 0) {
            // keep only the last effect of types 1, 0 and 9; keep all effects of types 6 and 8
            boolean isMutant = false;
            boolean isFilter = false;
            boolean isHsl = false;
            // Walking backwards while inserting at the front keeps list order, e.g. active [type 1
            // A, type 6 B, type 1 C] becomes [C], then [B, C], and A is dropped because a type 1
            // was already taken.
            for (int objectCount = mCurrentTimeEffects.size() - 1; objectCount >= 0; objectCount--) {
                GLTimedEffect effect = mCurrentTimeEffects.get(objectCount);
                if (effect.getType() == 1 && !isFilter) {
                    mCurrentDrawEffects.add(0, effect);
                    isFilter = true;
                }
                if (effect.getType() == 0 && !isMutant) {
                    mCurrentDrawEffects.add(0, effect);
                    isMutant = true;
                }
                if (effect.getType() == 9 && !isHsl) {
                    mCurrentDrawEffects.add(0, effect);
                    isHsl = true;
                }

                if (effect.getType() == 6) {
                    mCurrentDrawEffects.add(0, effect);
                }

                if (effect.getType() == 8) {
                    mCurrentDrawEffects.add(0, effect);
                }
            }


            // Each effect reads the previous buffer's texture and writes the next buffer, e.g. two
            // effects go 0 to 1 to 2 and itBuffer ends at buffer 2.
            for (int objectCount = 0; objectCount < mCurrentDrawEffects.size(); objectCount++) {
                GLTimedEffect effect = mCurrentDrawEffects.get(objectCount);
                RenderBuffer output = getBufferByPos(currentBufferId + 1);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, output.getFrameBufferId());
                GLES20.glClear((GLES20.GL_COLOR_BUFFER_BIT));

                int msecFromStartTime = getTimeFromStart(effect, timeBundle);
                effect.render(itBuffer.getTextureId(), output.getFrameBufferId(), msecFromStartTime / 1000f, globalTimeSec);

                currentBufferId++;
                itBuffer = output;
            }

            // Overlay effects come from the full active list, not the filtered chain, and are
            // drawn in list order with blending on; type 5 is always drawn, types 2, 7 and 10 only
            // when mDrawObjects is set.
            GLES20.glEnable(GLES20.GL_BLEND);
            for (int objectCount = 0; objectCount < mCurrentTimeEffects.size(); objectCount++) {
                GLTimedEffect effect = mCurrentTimeEffects.get(objectCount);
                if ((mDrawObjects && (effect.getType() == 2 || effect.getType() == 7 || effect.getType() == 10))
                        || effect.getType() == 5) {
                    effect.render(0, 0, 0, globalTimeSec);
                }
            }
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // Copies the last chain output, or the input when nothing was chained, into the caller's
        // framebuffer and viewport.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTo);
        viewport.setGLViewport();
        GLES20.glClear((GLES20.GL_COLOR_BUFFER_BIT));
        BnBGLUtils.checkGlErrorNoException("DRAW INTERNAL CLEAR");
        mDefaultDrawer.draw(flipRender, itBuffer.getTextureId());
    }

    /**
     * Returns elapsed time on the total timeline, clamped to 0 so a frame before the effect start
     * gives 0, e.g. start 2000 and current 1800 gives 0.
     */
    private int getTimeFromStart(BaseTimedEffect timedEffect, TimeBundle currentPosition) {
        int msecStartTime = mPositionHelper.getTotalPositionFromWindowPosition(timedEffect.getStartWindow(), timedEffect.getStartTime());
        int msecCurrentTime = mPositionHelper.getTotalPositionFromWindowPosition(currentPosition.getWindow(), currentPosition.getTime());
        return Math.max(msecCurrentTime - msecStartTime, 0);
    }

    /**
     * Grows the list until pos is valid, e.g. size 1 and pos 3 creates three new buffers.
     */
    private RenderBuffer getBufferByPos(int pos) {
        while (mBuffers.size() <= pos) {
            mBuffers.add(RenderBuffer.prepareFrameBuffer(mWidth, mHeight));
        }
        return mBuffers.get(pos);
    }

    /**
     * Uses the mask renderer's current draw size, so a size change creates a new buffer instead of
     * resizing the old one.
     */
    private RenderBuffer getSdkBufferForCurrentFrame() {
        return getRenderBufferFor(mSDKRenderer.getDrawSize());
    }

    /**
     * android.util.Size compares by width and height, so equal sizes share one buffer.
     */
    private RenderBuffer getRenderBufferFor(final Size size) {
        if (!mSDKBuffers.containsKey(size)) {
            mSDKBuffers.put(size, RenderBuffer.prepareFrameBuffer(size));
        }
        return mSDKBuffers.get(size);
    }

    /**
     * Releases cached renderers except the mask renderer, every framebuffer and all drawers; the
     * collections are not emptied.
     */
    @Override
    public void release() {
        mErrorListener = null;
        //release all GL resources
        for (Map.Entry<String, EffectRenderer> entry : mShaderCache.entrySet()) {
            if (!entry.getKey().equals(MASK_SHADER_KEY)) {
                entry.getValue().release();
            }
        }

        for (RenderBuffer buffer : mBuffers) {
            buffer.release();
        }

        mExternalVideoFrameDrawer.release();
        mDefaultVideoFrameDrawer.release();
        mYUVDrawer.release();
        mDefaultDrawer.release();

        for (RenderBuffer buffer : mSDKBuffers.values()) {
            buffer.release();
        }
    }

    /**
     * Keys are collected first and removed after the loop because removing from the map while
     * iterating its entrySet would throw ConcurrentModificationException.
     */
    private void clearCache(List<VisualTimedEffect> effects) {
        Set<String> currentEffects = new HashSet<>();
        for (VisualTimedEffect effect : effects) {
            currentEffects.add(effect.getDrawable().getCacheKey());
        }

        Set<String> toRemove = new HashSet<>();
        for (Map.Entry<String, EffectRenderer> entry : mShaderCache.entrySet()) {
            String key = entry.getKey();
            EffectRenderer renderer = entry.getValue();
            if (!key.equals(MASK_SHADER_KEY) && !currentEffects.contains(key)) {
                toRemove.add(key);
                renderer.release();
            }
        }

        for (String key : toRemove) {
            mShaderCache.remove(key);
        }
    }

    /**
     * Returns a position on a single timeline that getTimeFromStart subtracts and callers divide
     * by 1000 to get seconds.
     */
    public interface TotalPositionProvider {
        int getTotalPositionFromWindowPosition(int window, int positionInWindow);
    }

    /**
     * Receives the UUID of an effect whose renderer creation threw IllegalArgumentException.
     */
    public interface ErrorListener {
        void onError(UUID uuid);
    }
}
