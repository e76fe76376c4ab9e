package com.fenriro.sdk.ve.render;

import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenriro.sdk.core.effects.EffectRenderer;
import com.fenriro.sdk.core.effects.VisualMaskEffectDrawable;
import com.fenriro.sdk.ve.media.DecodeParams;

import java.nio.ByteBuffer;

/**
 * Draws an AR mask effect over video frames given as YUV bytes or as an external texture; it renders
 * as an effect renderer.
 */
public interface IMaskRenderer extends EffectRenderer {
    boolean setExtTexturePicture(int textureId, @NonNull DecodeParams pictureParams);

    void setYUVPicture(@NonNull ByteBuffer yuvImage, @NonNull DecodeParams pictureParams);

    void applyEffect(@NonNull VisualMaskEffectDrawable maskEffectDrawable);

    void unloadEffect();

    Size getDrawSize();

    void setDrawResolution(int drawResolution);

    void setEffectLoadingListener(@Nullable OnEffectLoadingListener listener);
}
