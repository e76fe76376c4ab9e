/*
 * Pairs a parcelable UUID with the audio samples it identifies.
 */
package com.fenriro.sdk.ve.processing

import android.os.ParcelUuid
import com.fenriro.sdk.core.media.AudioSamplesHolder

data class AudioFrameParams(
    val uuid: ParcelUuid,
    val data: AudioSamplesHolder
)
