package com.fenriro.sdk.core.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.ext.getFilePath

import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Music provider for hosts without the audio browser: the system picker chooses an audio file,
 * which becomes the track.
 */
class SimpleMusicTrackProvider : ContentFeatureProvider<TrackData, Fragment> {

    // Each host's picker, registered while the host is created and dropped with it.
    private val pickers = HashMap<Fragment, ActivityResultLauncher<Intent>>()
    private var pending: ((TrackData?) -> Unit)? = null

    override fun init(hostComponent: WeakReference<Fragment>) {
        val fragment = hostComponent.get() ?: return
        pickers[fragment] = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // The track validator takes files: a picked content address becomes the file that the ContentResolver names.
            val uri = result.data?.data?.takeIf { result.resultCode == Activity.RESULT_OK }
                ?.let { picked -> picked.getFilePath(fragment.requireContext())?.let { Uri.fromFile(File(it)) } ?: picked }
            pending?.also { pending = null }?.invoke(uri?.let { TrackData(UUID.randomUUID(), it.lastPathSegment.orEmpty(), it) })
        }
        fragment.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                pickers.remove(fragment)
                pending = null
            }
        })
    }

    override fun requestContent(context: Context, extras: Bundle?): ContentFeatureProvider.Result<TrackData> =
        ContentFeatureProvider.Result.RequestUi(
            Intent(Intent.ACTION_GET_CONTENT).setType(AUDIO_MIME_TYPE).addCategory(Intent.CATEGORY_OPENABLE)
        )

    /**
     * Starts the system picker with the request intent for the host; the picked audio reaches the
     * block later, a cancelled pick (no uri) gives null.
     */
    override fun handleResult(
        hostComponent: WeakReference<Fragment>,
        intent: Intent?,
        block: (TrackData?) -> Unit
    ) {
        val picker = hostComponent.get()?.let { pickers[it] }
        if (picker == null || intent == null) return block(null)
        pending = block
        picker.launch(intent)
    }

    private companion object {
        const val AUDIO_MIME_TYPE = "audio/*"
    }
}
