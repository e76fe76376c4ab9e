/*
 * Provides the music library as a content feature for a host fragment. requestContent only asks
 * the host to open UI, passing the caller's extras along in an intent. handleResult later reads
 * the track parameters back from that intent's extras and opens the library bottom sheet with
 * them. The fragment is held through a WeakReference, so each step first checks that it still
 * exists. The license is checked before any UI is shown.
 */
package com.fenriro.sdk.audiobrowser.domain

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryArgs
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryBottomSheet
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.domain.ProvideTrackContract
import com.fenriro.sdk.core.ui.ActiveAudioTrackObserver
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.ext.showTopToast
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import java.lang.ref.WeakReference

class MusicLibraryProvider : ContentFeatureProvider<TrackData, Fragment> {
    override fun init(reference: WeakReference<Fragment>) {
        super.init(reference)
    }

    override fun requestContent(context: Context, extras: Bundle?): ContentFeatureProvider.Result<TrackData> {
        val intent = Intent()
        intent.putExtras(extras)
        return ContentFeatureProvider.Result.RequestUi(intent)
    }

    override fun handleResult(
        hostComponent: WeakReference<Fragment>, intent: Intent?, block: (TrackData?) -> Unit
    ) {
        // When the license lacks music library support, only a toast is shown, and only while the
        // fragment and its context still exist. No sheet opens.
        if (!FenriroLicenseManager.license.supportsMusicLibrary) {
            hostComponent.get()?.context?.apply {
                showTopToast(getString(R.string.not_supported_audio_browser))
            }
            return
        }
        // Nothing happens if the intent, its extras or the decoded params are missing, or if the
        // fragment has already been released.
        intent?.extras?.let { ProvideTrackContract.obtainParams(it) }?.also { params ->
            hostComponent.get()?.also { fragment ->
                val args = MusicLibraryArgs(
                    observeActiveAudioTrack = fragment is ActiveAudioTrackObserver,
                    lastTrack = params.lastProvidedTrackData,
                    trackType = params.type,
                    minTrackDurationMs = params.minDuration,
                    videoDurationMs = params.videoDuration
                )

                // The sheet is added through the host's child fragment manager, so it belongs to
                // the host fragment rather than the activity.
                MusicLibraryBottomSheet.newInstance(args).apply {
                    show(
                        fragment.childFragmentManager,
                        "MusicLibraryBottomSheet"
                    )
                }
            }
        }
    }
}
