package com.fenriro.sdk.ve.flow.provider

import android.content.Context
import com.fenriro.sdk.core.gl.EglCore
import com.fenriro.sdk.core.pip.PictureInPictureProvider
import com.fenriro.sdk.core.pip.PictureInPictureSource
import com.fenriro.sdk.playback.internal.avplayer.audio.AVPlayerAudioOutputType
import com.fenriro.sdk.playback.pip.AVPlayerPiPSource

/**
 * Plays the camera's picture-in-picture video with the playback SDK's player on its own thread,
 * drawing into the camera's shared GL context.
 */
class PlayerPictureInPictureProvider(
    private val audioOutputType: AVPlayerAudioOutputType
) : PictureInPictureProvider {

    override fun providePictureInPictureVideoSource(
        context: Context,
        sharedEglCore: EglCore
    ): PictureInPictureSource? = AVPlayerPiPSource(context, audioOutputType, sharedEglCore).startAndGetHandler()
}
