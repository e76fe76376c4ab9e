package com.fenriro.sdk.core.encoding;

import android.os.ParcelUuid;

import com.fenriro.sdk.core.media.AudioSamplesHolder;

/**
 * Receiver of audio samples, tagged with the uuid of their source.
 */
public interface AudioDataSender {

    /**
     * Sends audio data.
     * @param uuid uuid of the audio source which obtained audio data
     * @param audioSamplesHolder samples to send
     */
    void sendAudioData(ParcelUuid uuid, AudioSamplesHolder audioSamplesHolder);
}
