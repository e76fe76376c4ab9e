/*
 * Persists the camera's chosen audio track through SessionSerializer and mirrors it into LiveData.
 * Reading audioTrack deserializes on every access; writing serializes first, then publishes the
 * passed value.
 */
package com.fenriro.sdk.core.data

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.core.domain.SerializableCameraTrackParams

class CameraAudioTrackHolder(private val sessionSerializer: SessionSerializer) : AudioTrackHolder {

    private val _audioTrackData = MutableLiveData<TrackData?>()

    init {
        // Seeds the LiveData with the already stored track, so observers see it before any set.
        setTrackImpl(audioTrack)
    }

    override val audioTrackData: LiveData<TrackData?>
        get() = _audioTrackData

    override var audioTrack: TrackData?
        get() = sessionSerializer.deserializeCameraTrack()?.run {
            TrackData(id, title, localUri, artist, fromMs, toMs)
        }
        set(value) {
            val cached = sessionSerializer.deserializeCameraTrack()
            // A value with the stored id keeps the stored params: storing id 5 with fromMs 0, then
            // setting id 5 with fromMs 1000, keeps 0 stored while 1000 is published.
            val track = when {
                value == null -> null
                // Compare only track id.
                value.id != cached?.id -> SerializableCameraTrackParams(
                    id = value.id,
                    localUri = value.localUri,
                    title = value.title,
                    artist = value.artist,
                    fromMs = value.fromMs,
                    toMs = value.toMs
                )
                else -> cached
            }
            sessionSerializer.serializeCameraTrack(track)
            setTrackImpl(value)
        }

    private fun setTrackImpl(trackData: TrackData?) {
        // Off the main thread postValue queues the update, so LiveData may briefly hold the old
        // track.
        if (Thread.currentThread().id == Looper.getMainLooper().thread.id) {
            _audioTrackData.value = trackData
        } else {
            _audioTrackData.postValue(trackData)
        }
    }
}
