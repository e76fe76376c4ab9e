package com.fenriro.sdk.core.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.fenriro.sdk.core.data.TrackData

import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Music provider for hosts without the audio browser: the system picker chooses an audio file,
 * which becomes the track.
 */
class SimpleMusicTrackProvider : ContentFeatureProvider<TrackData, Fragment> {

    override fun requestContent(context: Context, extras: Bundle?): ContentFeatureProvider.Result<TrackData> =
        ContentFeatureProvider.Result.RequestUi(
            Intent(Intent.ACTION_GET_CONTENT).setType(AUDIO_MIME_TYPE).addCategory(Intent.CATEGORY_OPENABLE)
        )

    /**
     * A result without a uri (the picker was cancelled) gives null.
     */
    override fun handleResult(
        hostComponent: WeakReference<Fragment>,
        intent: Intent?,
        block: (TrackData?) -> Unit
    ) {
        val uri = intent?.data
        block(uri?.let { TrackData(UUID.randomUUID(), it.lastPathSegment.orEmpty(), it) })
    }

    private companion object {
        const val AUDIO_MIME_TYPE = "audio/*"
    }
}
