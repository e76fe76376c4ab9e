package com.fenriro.sdk.ve.gl;

import androidx.annotation.NonNull;

import com.fenriro.sdk.core.effects.EffectRenderer;
import com.fenriro.sdk.core.effects.RenderParamsProvider;
import com.fenriro.sdk.core.effects.VisualEffectDrawable;
import com.fenriro.sdk.core.media.ReleasableObject;
import com.fenriro.sdk.ve.effects.BaseTimedEffect;

/**
 * Represents time margins and EffectRenderer for specific media sequency
 */
public class GLTimedEffect extends BaseTimedEffect implements ReleasableObject {

    private final VisualEffectDrawable mDrawable;
    private final EffectRenderer mRenderer;
    private final RenderParamsProvider mRenderParamsProvider;

    /**
     * Constructor
     *
     * @param effectDrawable       EffectDrawable object
     * @param renderer             EffectRenderer object responsible for executing the render operation
     * @param timeMarks            all time constraints for this effect
     * @param renderParamsProvider provides parameters for rendering effect
     */
    public GLTimedEffect(@NonNull VisualEffectDrawable effectDrawable, @NonNull EffectRenderer renderer,
                         @NonNull BaseTimedEffect timeMarks, @NonNull RenderParamsProvider renderParamsProvider) {
        // Only the six start and end values are taken from timeMarks. The timeMarks object itself
        // is not kept.
        super(timeMarks.getStartWindow(), timeMarks.getStartTime(), timeMarks.getStartTotal(),
                timeMarks.getEndWindow(), timeMarks.getEndTime(), timeMarks.getEndTotal());
        mDrawable = effectDrawable;
        mRenderer = renderer;
        mRenderParamsProvider = renderParamsProvider;
    }

    public VisualEffectDrawable getDrawable() {
        return mDrawable;
    }

    public int getType() {
        return mDrawable.getType();
    }

    /**
     * Nothing is released here. The drawable and renderer stay alive and are left to whoever
     * created them.
     */
    @Override
    public void release() {
    }

    /**
     * renders given texture to target texture
     *
     * @param inputTexture  input texture object
     * @param targetTexture destination texture object
     * @param timeLocalSec  local effect time in seconds
     * @param timeGlobalSec global video time in seconds
     */
    public void render(int inputTexture, int targetTexture, float timeLocalSec, float timeGlobalSec) {
        // Render params are read from the provider on every call, so a change in the provider
        // applies to the next rendered frame without rebuilding this effect.
        mRenderer.render(inputTexture, targetTexture, mRenderParamsProvider.getRenderParams(),
                timeLocalSec, timeGlobalSec);
    }

    public EffectRenderer getRenderer() {
        return mRenderer;
    }

    @Override
    public String toString() {
        return "GLTimedEffect{" +
                " renderer=" + mRenderer +
                ", drawable=" + mDrawable +
                super.toString() +
                '}';
    }
}
