/*
 * Presents a single camera texture as a picture-in-picture source. The draw data is built once in
 * the constructor from the texture id, an identity matrix and the given size. update hands back
 * that same object every frame. The playback and lifecycle methods do nothing, the source always
 * reports itself ready, it supplies no audio parameters, and it identifies itself as a CAMERA
 * source.
 */
package com.fenriro.android.sdk.camera;

import android.util.Size;

import com.fenriro.sdk.core.encoding.AudioDataSender;
import com.fenriro.sdk.core.encoding.AudioEncodeSourceParams;
import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.pip.PictureInPictureDrawData;
import com.fenriro.sdk.core.pip.PictureInPictureSource;
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams;
import com.fenriro.sdk.core.pip.params.PiPParamsSourceType;

import java.util.List;

public class CameraPiPSource implements PictureInPictureSource
{
    private final PictureInPictureDrawData mDrawData;

    public CameraPiPSource(int textureID, Size size)
    {
        mDrawData = new PictureInPictureDrawData(textureID, false, true, BnBGLUtils.getIdentityMatrix(), size.getWidth(), size.getHeight());
    }

    @Override
    public void input(List<PictureInPictureSourceParams> files)
    {
    }

    @Override
    public boolean isReadyToPlay()
    {
        return true;
    }

    @Override
    public void prepareToPlay()
    {

    }

    @Override
    public AudioEncodeSourceParams getAudioEncodeParams()
    {
        // Returning null means this source supplies no audio encoding parameters.
        return null;
    }

    @Override
    public void stop()
    {

    }

    @Override
    public void play(AudioDataSender audioDataSender, long timeBaseNs)
    {

    }

    @Override
    public void seekTo(long timeMs)
    {

    }

    @Override
    public void release()
    {

    }

    @Override
    public PictureInPictureDrawData update(long timeUs)
    {
        // timeUs is ignored; each call returns the same instance, so the texture id and size fixed
        // at construction never change.
        return mDrawData;
    }

    @Override
    public void onUpdateFinished()
    {

    }

    @Override
    public void init()
    {

    }

    @Override
    public PiPParamsSourceType getType()
    {
        return PiPParamsSourceType.CAMERA;
    }
}
